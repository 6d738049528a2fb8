/*
 * Injection factory that yields the f_2 instance. get takes a ConfigProvider from the wrapped
 * provider and passes it through JobSchedulerModule, and Checks.checkNotNull rejects a null
 * result.
 */
package scheduling;

import injection.provider.Checks;
import injection.provider.Factory;

import di.factories.ConfigProvider;

import inject.Provider;

/**
 * Factory for the job scheduler configuration
 */
public final class JobSchedulerProvider implements Factory
{
    private final Provider provider;

    public JobSchedulerProvider(Provider provider)
    {
        this.provider = provider;
    }

    public static com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2 provideJobScheduler(ConfigProvider provider)
    {
        // A null from the module fails here with the given message rather than reaching the
        // caller.
        return (com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2) Checks.checkNotNull(
            JobSchedulerModule.provideJobSchedulerInstance( provider),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static JobSchedulerProvider create(Provider provider)
    {
        return new JobSchedulerProvider(provider);
    }

    @Override
    public com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2 get()
    {
        // The provider is read on every get call, and its value is cast to ConfigProvider, so a
        // value of any other type throws ClassCastException.
        return provideJobScheduler((ConfigProvider) this.provider.get());
    }
}
