/*
 * Injection factory for EventScheduler. It keeps providers for the executor, backend registry, job
 * scheduler, event store and guard. On each get it resolves all five and passes them to
 * createScheduler, which calls the EventScheduler constructor. Nothing is cached, so every get
 * returns a fresh EventScheduler.
 */
package scheduling;

import synchronization.Guard;

import inject.Provider;

import injection.provider.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.x_2;

import java.util.concurrent.Executor;

public final class SchedulingFactory implements Factory
{
    /**
     * The five providers are stored unresolved and queried only when get runs, so the values they
     * return can differ between calls.
     */
    private final Provider executorProvider;
    private final Provider backendRegistryProvider;
    private final Provider jobSchedulerProvider;
    private final Provider eventStoreProvider;
    private final Provider guardProvider;


    public SchedulingFactory(
        Provider executorProvider,
        Provider backendRegistryProvider,
        Provider jobSchedulerProvider,
        Provider eventStoreProvider,
        Provider guardProvider)
    {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.guardProvider = guardProvider;
    }

    public static SchedulingFactory create(
        Provider executor,
        Provider backendRegistry,
        Provider jobScheduler,
        Provider eventStore,
        Provider guard)
    {
        return new SchedulingFactory(executor, backendRegistry, jobScheduler, eventStore, guard);
    }

    public static EventScheduler createScheduler(
        Executor executor,
        com.google.android.datatransport.runtime.backends.e_2 backendRegistry,
        x_2 jobScheduler,
        com.google.android.datatransport.runtime.scheduling.persistence.d_2 eventStore,
        Guard guard)
    {
        return new EventScheduler(executor, backendRegistry, jobScheduler, eventStore, guard);
    }

    @Override
    public EventScheduler get()
    {
        // Values are cast in constructor order; swapping two providers at creation surfaces here
        // as a ClassCastException rather than at create.
        return createScheduler(
            (Executor) this.executorProvider.get(),
            (com.google.android.datatransport.runtime.backends.e_2) this.backendRegistryProvider.get(),
            (x_2) this.jobSchedulerProvider.get(),
            (com.google.android.datatransport.runtime.scheduling.persistence.d_2) this.eventStoreProvider.get(),
            (Guard) this.guardProvider.get());
    }
}
