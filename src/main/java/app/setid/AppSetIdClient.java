package app.setid;

import com.google.android.gms.tasks.k_2;

/**
 * Client for retrieving the app set ID.
 */
public interface AppSetIdClient {

    /**
     * Returns a {@link k_2} that delivers the app set ID information.
     */
    k_2 getTask();
}
