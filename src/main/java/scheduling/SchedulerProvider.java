/*
 * Injection factory for the x_2 scheduler. It holds four providers, and on each get it reads a
 * Context, an event store, an f_2 instance and a ConfigProvider from them and passes them to
 * JobSchedulingModule. provideScheduler wraps the module call in Checks.checkNotNull, so a null
 * scheduler fails with a message instead of being returned. create is a static shorthand for the
 * constructor.
 */
package scheduling;

import injection.provider.Checks;
import injection.provider.Factory;

import di.factories.ConfigProvider;

import inject.Provider;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.x_2;

/**
 * Factory for the work scheduler
 */
public final class SchedulerProvider implements Factory {

    /**
     * Providers are kept unresolved and queried on each get, so a new scheduler is built per call;
     * none of them is checked for null at construction.
     */
    private final Provider contextProvider;
    private final Provider eventStoreProvider;
    private final Provider jobSchedulerProvider;
    private final Provider configProvider;


    public SchedulerProvider(
        Provider contextProvider,
        Provider eventStoreProvider,
        Provider jobSchedulerProvider,
        Provider configProvider)
    {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.configProvider = configProvider;
    }

    public static SchedulerProvider create(
        Provider contextProvider,
        Provider eventStoreProvider,
        Provider jobSchedulerProvider,
        Provider configProvider)
    {
        return new SchedulerProvider(contextProvider, eventStoreProvider, jobSchedulerProvider, configProvider);
    }

    public static x_2 provideScheduler(
        Context context,
        com.google.android.datatransport.runtime.scheduling.persistence.d_2 eventStore,
        com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2 jobScheduler,
        ConfigProvider                                                         clock)
    {
        return (x_2)
            Checks.checkNotNull(
                JobSchedulingModule.provideScheduler(context, eventStore, jobScheduler, clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public x_2 get() {
        // Each provider value is cast to its parameter type in the order context, event store, job
        // scheduler, config. A provider supplied in the wrong position throws ClassCastException
        // here rather than at create.
        return provideScheduler(
            (Context) this.contextProvider.get(),
            (com.google.android.datatransport.runtime.scheduling.persistence.d_2) this.eventStoreProvider.get(),
            (com.google.android.datatransport.runtime.scheduling.jobscheduling.f_2) this.jobSchedulerProvider.get(),
            (ConfigProvider) this.configProvider.get());
    }
}
