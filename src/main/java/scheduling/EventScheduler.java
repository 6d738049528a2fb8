/*
 * Hands events to a transport backend off the caller's thread. schedule queues a task on the
 * executor that looks up the backend for the destination and passes the event through it. Then,
 * inside the guard, the task stores the result and calls the job scheduler. It reports its outcome
 * through the callback, with null on success or the exception on failure. schedule itself returns
 * as soon as the task is queued.
 */
package scheduling;

import synchronization.Guard;

import com.google.android.datatransport.runtime.backends.m_2;
import com.google.android.datatransport.runtime.o_2;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.x_2;
import com.google.android.datatransport.runtime.t_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Schedules events on the executor: stores them and hands them to the work scheduler
 */
public class EventScheduler implements EventScheduler2 {
    private static final Logger LOG = Logger.getLogger(t_2.class.getName());

    private final Executor executor;
    private final com.google.android.datatransport.runtime.backends.e_2 backendRegistry;
    private final x_2 jobScheduler;
    private final com.google.android.datatransport.runtime.scheduling.persistence.d_2 eventStore;
    private final Guard guard;

    public EventScheduler(
        Executor executor,
        com.google.android.datatransport.runtime.backends.e_2 backendRegistry,
        x_2 jobScheduler,
        com.google.android.datatransport.runtime.scheduling.persistence.d_2 eventStore,
        Guard guard)
    {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.jobScheduler = jobScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    @Override
    public void schedule(
        final o_2 destinationContext,
        final com.google.android.datatransport.runtime.i_2 event,
        final com.google.android.datatransport.h_2 callback)
    {
        executor.execute(
            () -> {
                try {
                    // The registry is queried with destinationContext.b(), and a null result is
                    // treated as an unregistered backend.
                    m_2 backend = backendRegistry.a(destinationContext.b());
                    if (backend == null) {
                        String message =
                            String.format(
                                "Transport backend '%s' is not registered", destinationContext.b());
                        LOG.warning(message);
                        // The missing backend is reported through the callback as an
                        // IllegalArgumentException rather than thrown, so the executor task ends
                        // normally.
                        callback.a(new IllegalArgumentException(message));
                    } else {
                        final com.google.android.datatransport.runtime.i_2 wrappedEvent =
                            backend.b(event);
                        // The store call and the job-scheduler call run together as one unit
                        // passed to guard.runGuarded, and the callback fires only after it
                        // returns.
                        guard.runGuarded(() -> {
                            eventStore.t0(destinationContext, wrappedEvent);
                            jobScheduler.a(destinationContext, 1);
                            return null;
                        });
                        callback.a(null);
                    }
                } catch (Exception e) {
                    LOG.warning("Error scheduling event " + e.getMessage());
                    callback.a(e);
                }
            });
    }
}
