package app.setid;

import com.google.android.gms.common.d_2;

/**
 * Constant holder only; abstract, so it cannot be instantiated directly.
 */
public abstract class AppSetIdFeatures {

    /**
     * {@link d_2} for the app set ID.
     */
    public static final d_2 appSetIdFeature = new d_2("app_set_id", 1L);

    /**
     * All features declared here.
     */
    public static final d_2[] allFeatures = {appSetIdFeature};
}
