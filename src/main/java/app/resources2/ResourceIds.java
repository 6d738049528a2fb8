package app.resources2;

/**
 * Holds two resource ids.
 */
public final class ResourceIds {

	/**
	 * Compile-time constants are inlined into callers, so changing them requires recompiling those
	 * callers.
	 */
	public static final int firstResId = 2131099733;
	public static final int secondResId = 2131099734;
	
	//prevent instantiation
	private ResourceIds() { }
	
}
