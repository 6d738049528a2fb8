package app.events;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

// logic for managing event subscription and notification.
public class EventBus {
	/**
	 * Maps each event name to a queue of its listeners. The concurrent types let threads
	 * subscribe, unsubscribe and emit without outside locking.
	 */
	private ConcurrentMap handlers = new ConcurrentHashMap();

	// publishes an event to all subscribed listeners, in subscription order.
	public EventBus emit(String event, Object... args) {
		ConcurrentLinkedQueue handlerSet = (ConcurrentLinkedQueue) handlers.get(event);
		Listener listener;
		if (handlerSet != null) {
			// The call sits in the update clause, so each listener runs right after it is fetched.
			// The queue iterator is weakly consistent, so a listener that unsubscribes itself
			// mid-emit does not throw. An exception from a listener stops the remaining ones.
			for (Iterator it = handlerSet.iterator(); it.hasNext(); listener.handle(args)) {
				listener = (Listener) it.next();
			}
		}
		return this;
	}

	// removes all subscribed listeners. 
	public EventBus clear() {
		handlers.clear();
		return this;
	}

	// tests whether a registered listener matches the given one, also when it is wrapped as a once-listener
	private static boolean sameListener(Listener l1, Listener l2) {
		// l2 is the registered entry, so unsubscribing with the original listener also removes its
		// once-wrapper.
		if (l1.equals(l2))
			return true;
		else
			return l2 instanceof OnceListener && l1.equals(((OnceListener) l2).listener);
	}

	// removes all listeners registered for the event
	public EventBus unsubscribeAll(String event) {
		handlers.remove(event);
		return this;
	}

	// removes the first matching listener registered for the event
	public EventBus unsubscribe(String event,  Listener listener) {
		ConcurrentLinkedQueue handlerSet = (ConcurrentLinkedQueue) handlers.get(event);
		if (handlerSet != null) {
			for (Iterator it = handlerSet.iterator(); it.hasNext();) {
				Listener l1 = (Listener) it.next();
				if (sameListener(listener, l1)) {
					it.remove();
					// Only the first match is removed, so a listener subscribed twice needs two
					// calls.
					break;
				}
			}
		}
		return this;
	}

	// register and listen for the specific event.
	// inserts a listener into the list for the specific event type in the order
	// that they will be executed. Listeners will be executed sequentially.
	public EventBus subscribe(String event, Listener listener) {
		ConcurrentLinkedQueue handlerSet = (ConcurrentLinkedQueue) handlers.get(event);
		if (handlerSet == null) {
			handlerSet = new ConcurrentLinkedQueue();
			// If another thread created the queue first, its queue is used so that no listener is
			// lost.
			ConcurrentLinkedQueue oldHandlerSet = (ConcurrentLinkedQueue) handlers.putIfAbsent(event, handlerSet);

			if (oldHandlerSet != null)
				handlerSet = oldHandlerSet;
		}
		handlerSet.add(listener);
		return this;
	}

	// creates an event listener that will be invoked only once and then discarded.
	public EventBus subscribeOnce(String event, Listener listener) {
		return subscribe(event, new OnceListener(event, listener));
	}

	// event callback handler interface
	public static interface Listener {

		// invoked when the event is handled
		public abstract void handle(Object... args);
	}

	// used in invoking only once and then discarded listeners
	private class OnceListener implements Listener {

		// invoked only once
		@Override
		public void handle(Object... args) {
			// It is removed before the call, so a re-emit of the same event from inside the
			// handler does not run it again.
			unsubscribe(eventName, this);
			listener.handle(args);
		}

		public final Listener listener;

		public final String eventName;

		public OnceListener(String eventName, Listener listener) {
			this.eventName = eventName;
			this.listener = listener;
		}
	}
}
