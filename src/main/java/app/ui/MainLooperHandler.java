package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler that also keeps a reference to the main looper.
 */
public final
class MainLooperHandler extends Handler {

	/**
	 * Looper of the main thread.
	 */
	private final Looper mainLooper = Looper.getMainLooper();

	/**
	 * Creates a handler for the looper of the current thread.
	 */
	public MainLooperHandler() {
		super();
	}

	/**
	 * Creates a handler with the provided loop.
	 */
	public MainLooperHandler(Looper loop) {
		super(loop);
	}

}
