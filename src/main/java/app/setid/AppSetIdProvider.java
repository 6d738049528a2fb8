package app.setid;

import android.content.Context;

import com.google.android.gms.internal.appset.r_2;

/**
 * Provides an instance of {@link AppSetIdClient}.
 */
public final class AppSetIdProvider {

    /**
     * Private constructor: this class holds only the static factory and is never instantiated.
     */
    private AppSetIdProvider() {
    }

    /**
     * Creates an {@link AppSetIdClient} instance.
     *
     * @param context {@link android.content.Context} passed to the client.
     */
    public static AppSetIdClient create(Context context) {
        return new r_2(context);
    }
}
