package scheduling;

import com.google.android.datatransport.runtime.o_2;

/**
 * Schedules events for delivery to a transport backend
 */
public interface EventScheduler2
{
    /**
     * In EventScheduler the outcome reaches the callback rather than being thrown.
     */
    void schedule(
        o_2 context,
        com.google.android.datatransport.runtime.i_2 event,
        com.google.android.datatransport.h_2 callback);

}
