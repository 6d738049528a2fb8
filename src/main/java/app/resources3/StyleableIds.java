/*
 * Holds small index constants and integer arrays as static finals assigned once in the static
 * initializer; the private constructor stops instantiation.
 */
package app.resources3;

/**
 * <p/>
 * Holder class to give easier access to styleable attributes defined in the XML source.
 */
public final class StyleableIds
{

	/**
	 * Index two is past the end of the two-element arrays fifthAttrs and seventhAttrs.
	 */
	public static final int zero, one, two;
	public static final int zeroAlt, oneAlt;
	/**
	 * final fixes only the array references; every reader shares the same arrays, and their
	 * elements can still be changed.
	 */
	public static final int[] firstAttrs, secondAttrs, thirdAttrs, fourthAttrs, fifthAttrs, sixthAttrs, seventhAttrs;

	/**
	 * Because these fields are assigned in a static block rather than in their declarations, they
	 * are not compile-time constants, and other classes read them at run time instead of inlining
	 * them.
	 */
	static
	{
		zero = 0;
		one = 1;
		two = 2;
		zeroAlt = 0;
		oneAlt = 1;
		firstAttrs = new int[]{16843173, 16843551, 16844359, 2130903087, 2130903663};
		secondAttrs = new int[]{2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903572};
		thirdAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903564, 2130903573, 2130903574, 2130903575, 2130904211};
		fourthAttrs = new int[]{16842755, 16842960, 16842961};
		fifthAttrs = new int[]{16842755, 16842961};
		sixthAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
		seventhAttrs = new int[]{16843173, 16844052};
	}

	private StyleableIds()
	{
	}

}
