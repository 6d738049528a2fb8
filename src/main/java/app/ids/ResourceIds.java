/*
 * Holds one integer resource id constant; the private constructor prevents instances.
 */
package app.ids;

public final class ResourceIds {
	public static final int defaultLayoutId=0x7f09029f;
	
	private ResourceIds() {
	}
}
