package app.style;

/**
 * A color held as a single argb value, with static helpers for composing, splitting and
 * formatting argb values.
 *
 */
public class Color2 {


	public static final Color2 WHITE=new Color2(255,255,255);
	public static final Color2 BLACK=new Color2(0,0,0);
	public static final Color2 GRAY =new Color2(128,128,128);
	public static final Color2 RED=new Color2(255,0,0);
	public static final Color2 GREEN=new Color2(0,255,0);
	public static final Color2 BLUE=new Color2(0,0,255);
	/**
	 * Packed as alpha, red, green and blue, 8 bits each from the top byte down.
	 */
	private int argb;
	/**
	 * Extract the alpha components from an argb mixture.
	 */
	public static int alpha(final int argb) { return (argb>>>24); }
	/**
	 * Compose an argb value from alpha, red, green and blue components.
	 */
	public static int argb(final int a,final int r,final int g,final int b) { return (a<<24)|(r<<16)|(g<<8)|b; }
	/**
	 * Extract the blue components from an rgb mixture.
	 */
	public static int blue(final int rgb) { return rgb&0xFF; }
	public Color2(final float c1,final float c2,final float c3,final float a1) {
		// Colour components round to nearest, but alpha is truncated below, so 0.5 gives 128 for a
		// colour and 127 for alpha.
		this((int)(c1*255f+0.5),(int)(c2*255f+0.5),(int)(c3*255f+0.5),a1);
	}
	public Color2(final int c1,final int c2,final int c3) {
		this(c1,c2,c3,1f);
	}
	public Color2(final int c1,final int c2,final int c3,final float a1) {
		// Alpha 1 gives 255 and 0.8 gives 204; values above 1 overflow into the sign bit.
		argb=argb((int)(a1*255f),c1,c2,c3);
	}
	/**
	 * Extract the green components from an rgb mixture.
	 */
	public static int green(final int rgb) { return (rgb>>8)&0xFF; }
	/**
	 * Create a color from a hex string.
	 */
	public static Color2 fromHex(final String value) {
		final Color2 t=new Color2(parseHex(value));
		return t;
	}
	/**
	 * Parse a "#RRGGBB" or "#AARRGGBB" string into an argb value.
	 */
	public static int parseHex(final String value) {
		final IllegalArgumentException caught=new IllegalArgumentException("Unable to parse string '"+value+"' as color.");
		// An empty value throws StringIndexOutOfBoundsException here instead of the prepared
		// exception, and null throws NullPointerException.
		if (value.charAt(0)!='#') {
			throw caught;
		}
		// Invalid hex digits raise NumberFormatException before the length is checked.
		long l=Long.parseLong(value.substring(1),16);
		if (value.length()==7) {  // No digits for alpha, so opaque
			// For example, "#336699" becomes 0xFF336699.
			l=l|0xff000000;
		} else if (value.length()!=9) {
			throw caught;
		}
		// The cast keeps the low 32 bits, so an alpha of 0x80 or more gives a negative int with
		// the intended bit pattern.
		return (int)l;
	}
	/**
	 * Extract the red components from an rgb mixture.
	 */
	public static int red(final int argb) { return (argb>>16)&0xFF; }
	/**
	 * Compose an opaque argb value from red, green and blue components.
	 */
	public static int rgb(final int r,final int g,final int b) { return argb(255,r,g,b); }
	/**
	 * Format an argb value as "#AARRGGBB".
	 */
	public static String toHex(final int argb) {
		return String.format("#%08X",argb);
	}
	public static Color2 withAlphaScale(final Color2 c,double alpha) {
		// The factor is clamped to 0..1 and then scales the existing opacity, so 0.5 on a
		// half-opaque colour gives alpha 63.
		if (alpha<0) {
			alpha=0;
		}
		if (alpha>1) {
			alpha=1;
		}
		alpha=c.getOpacity()*alpha;
		final Color2 t=new Color2(c.getRed(),c.getGreen(),c.getBlue(),(float)alpha);
		return t;
	}
	/**
	 * Compute a color from a gradient using a number and two extrema.
	 */
	public static Color2 pickFromGradient(Color2[] camino,boolean h,
			double lo,double hi,double value) {
		// Example: with 4 colours, lo 0 and hi 10, a value of 6 gives 2.4, which picks index 2.
		// With h set, it gives 1.6, which picks index 1.
		double datum=(value-lo)/(hi-lo);
		int range=camino.length;
		int p=0;
		if (h) {
			datum=1-datum;
		}
		p=(int)(range*datum);
		Color2 c0=null;
		// An empty array returns null, and positions outside the array clamp to the first or last
		// colour.
		if (range==0) {
			c0=null;
		} else if (p<0) {
			c0=camino[0];
		} else if (p>=range) {
			c0=camino[range-1];
		} else {
			c0=camino[p];
		}
		return c0;
	}
	public int getArgb() { return argb; };
	public int getBlue() { return blue(argb); }
	public int toInt() { return argb; }
	public int getGreen() { return green(argb); }
	public float getOpacity() { return Math.min(1f,(float)alpha(argb)/255f); }
	/**
	 * Drops the alpha and returns an opaque value.
	 */
	public int toRgb() { return rgb(getRed(),getGreen(),getBlue()); }
	public int getRed() { return red(argb);}
	public String toString() { return toHex(argb); }
	
	/**
	 * Takes an already packed argb value unchanged.
	 */
	public Color2(int c1) {
		this.argb=c1;
	}
	
}
