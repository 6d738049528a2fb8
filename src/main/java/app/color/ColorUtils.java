/*
 * Resolves theme attributes to packed ARGB colors or ColorStateLists through Material's attribute
 * lookup, and mixes colors with androidx ColorUtils. Each resolver turns the attribute into a
 * TypedValue and reads it the same way: a nonzero resourceId is looked up as a color resource,
 * otherwise the inline data is the color. The OrThrow lookups throw on an unresolved attribute,
 * while the OrNull and OrDefault forms fall back instead.
 */
package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.google.android.material.resources.MaterialAttributes;

public class ColorUtils {

	/**
	 * Scales the color's existing alpha rather than replacing it: with integer division, base
	 * alpha 128 and alpha 128 give 128*128/255 = 64, while alpha 255 leaves it unchanged.
	 */
	public static int applyAlpha(int color, int alpha) {
		int baseAlpha = Color.alpha(color);
		int adjustAlpha = alpha * baseAlpha / 255;
	    return androidx.core.graphics.ColorUtils.setAlphaComponent(color, adjustAlpha);
	}

	public static int resolveColorOrDefault(Context context, int attrId, int defaultValue) {
		Integer color = resolveColorOrNull(context, attrId);
		return (color != null) ? color : defaultValue;
	}
	
	public static int resolveColorFromName(Context context, int attrId, String packageName) {
		TypedValue tv = MaterialAttributes.resolveTypedValueOrThrow(
			context, attrId, packageName);
		return resolveTypedColor(context, tv);
	}
	
	public static int resolveViewColor(View view, int attrId) {
		TypedValue tv = MaterialAttributes.resolveTypedValueOrThrow(view, attrId);
		return resolveTypedColor(view.getContext(), tv);
	}

	public static int resolveViewColorOrDefault(View view, int attrId, int defaultValue) {
		return resolveColorOrDefault(view.getContext(), attrId, defaultValue);
	}
	
	public static Integer resolveColorOrNull(Context context, int attrId) {
		TypedValue tv = MaterialAttributes.resolve(context, attrId);
		return tv != null ? resolveTypedColor(context, tv) : null;
	}
	
	public static ColorStateList resolveColorStateListOrDefault(Context context, int attrId, ColorStateList defaultValue) {
		ColorStateList stateList = null;
		TypedValue tv = MaterialAttributes.resolve(context, attrId);
		if (tv != null) {
			stateList = resolveTypedColorStateList(context, tv);
		}
		return stateList != null ? stateList : defaultValue;
	}

	public static ColorStateList resolveColorStateList(Context context, int attrId) {
		ColorStateList stateList = null;
		TypedValue tv = MaterialAttributes.resolve(context, attrId);
		if (tv != null) {
			// Unlike resolveColorStateListOrDefault, an inline value of 0 is not wrapped, so a
			// TypedValue with neither a resource id nor nonzero data returns null.
			if (tv.resourceId != 0) {
				stateList = ContextCompat.getColorStateList(context, tv.resourceId);
			}
			else if (tv.data != 0) {
				stateList = ColorStateList.valueOf(tv.data);
			}
		}
		return stateList;
	}
	
	/**
	 * Is the color non-transparent with a luminance above 0.5?
	 */
	public static boolean isLightColor(@ColorInt int color) {
	    return color != Color.TRANSPARENT 
    		&& androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
	}
	
	/**
	 * Composites a color on top of another, respecting transparency.
	 *
	 * @param background color to be composited onto
	 * @param foreground color to be composited
	 * @return composited color
	 */
	@ColorInt
	public static int compositeColors(int background, int foreground) {
		// The androidx method takes the foreground first, so the arguments are swapped to keep
		// this method's background-first order.
		return androidx.core.graphics.ColorUtils.compositeColors(foreground, background);
	}
	
	public static int blendColors (int color1, int color2, float alpha) {
		// Scales color2's alpha by the factor and composites it over color1: an opaque color2 at
		// 0.5 gets alpha round(127.5) = 128, and a factor of 0 leaves color1.
		return compositeColors(color1, 
				androidx.core.graphics.ColorUtils.setAlphaComponent(color2, 
					Math.round(Color.alpha(color2)*alpha)));
	}

	public static int blendViewColors (View view, int resId1, int resId2, float alpha) {
		return blendColors(ColorUtils.resolveViewColor(view, resId1), ColorUtils.resolveViewColor(view, resId2), alpha);
	}

	
	private static int resolveTypedColor(Context context, TypedValue tv) {
		// A nonzero resourceId means the attribute points at a color resource; otherwise data
		// already holds the color inline.
		return tv.resourceId != 0 ? 
				ContextCompat.getColor(context, tv.resourceId) : 
					tv.data;
	}

	private static ColorStateList resolveTypedColorStateList(Context context, TypedValue tv) {
		return tv.resourceId != 0 ? 
				ContextCompat.getColorStateList(context, tv.resourceId) : 
					ColorStateList.valueOf(tv.data);
	}

	//prevent creation
	private ColorUtils() {
		super();
	}

}
