package app.coroutines.state;

import app.core.StringUtils;
import app.core.Unit;
import kernel.markers.AbstractMarker;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.k_2;

/**
 * The state is null, NONE, PENDING or a waiting k_2. complete() changes it only by
 * compare-and-set, so each waiter is resumed at most once.
 */
final class ResumeOnce extends AbstractMarker
{
	private volatile Object _state;
	private static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(ResumeOnce.class, Object.class, "_state");

	public ResumeOnce() { }

	public final void complete()
	{
		do
		{
			// nothing to do when empty or already pending
			Object prev = stateUpdater.get(this);
			if (prev == null)
				return;
			else if (prev == DeferredStatesKt.getPending())
				return;

			if (prev == DeferredStatesKt.getNone())
			{
				// A failed compare-and-set means another thread changed the state, so loop and
				// read it again.
				if (stateUpdater.compareAndSet(this, prev, DeferredStatesKt.getPending()))
					return;
				else
					continue;
			}
			else
			{
				// any other state is a waiting continuation: reset to NONE and resume it
				if (stateUpdater.compareAndSet(this, prev, DeferredStatesKt.getNone()))
				{
					((k_2) prev).e(StringUtils.success(Unit.INSTANCE));
					return;
				}
			}
		}
		while (true);
	}
}
