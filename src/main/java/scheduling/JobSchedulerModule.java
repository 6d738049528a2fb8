/*
 * Supplies the f_2 instance by calling its static f method with the given ConfigProvider.
 */
package scheduling;

import di.factories.ConfigProvider;

public abstract class JobSchedulerModule
{
    static com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2 provideJobSchedulerInstance( ConfigProvider provider)
    {
        return com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2.f( provider);
    }
}
