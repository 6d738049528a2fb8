package app.coroutines.state;

import kernel.markers.Markers;
import kotlinx.coroutines.internal.B_2;

public abstract class DeferredStatesKt
{
	// a null value is stored as the shared null marker
	public static final <T> DeferredState<T> wrap(T value) { return new ResolvedState((T) (value == null ? Markers.nullMarker : value)); }

	public static final B_2 getNone() { return none; }

	/**
	 * ResumeOnce compares NONE and PENDING by reference, so each must stay a single shared
	 * instance.
	 */
	private static final B_2 none = new B_2("NONE");

	public static final B_2 getPending() { return pending; }

	private static final B_2 pending = new B_2("PENDING");
}
