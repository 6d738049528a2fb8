/*
 * Builds the x_2 scheduler as a new jobscheduling d_2 instance, constructed from the Android
 * context, the event store and the f_2 job scheduler.
 */
package scheduling;

import di.factories.ConfigProvider;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.x_2;

public abstract class JobSchedulingModule
{
    static x_2 provideScheduler(
        Context context,
        com.google.android.datatransport.runtime.scheduling.persistence.d_2 eventStore,
            com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2 jobScheduler,
            ConfigProvider clock)
    {
        return new com.google.android.datatransport.runtime.scheduling.jobscheduling.d_2(
                context, eventStore, jobScheduler);
    }
}
