package app.events3;

import java.util.concurrent.Executor;

/**
 * Registers {@link EventHandler event handlers} for event types.
 */
public interface EventSubscriber {
	/**
	 * Subscribes an event handler for the specified event type, delivered on the specified
	 * {@link Executor}.
	 * @param eventType event type for which this handler is called.
	 * @param subscriberExecutor executor which calls this handler.
	 * @param handler handler to be subscribed.
	 */
	void subscribe(Class eventType, Executor subscriberExecutor, EventHandler handler);
}
