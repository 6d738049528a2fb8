package overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

import color.ThemeColors;
import theme.ThemeAttrs;

/**
 * This class can be used to apply an overlay color on top of a provided surface color to help indicate elevation.
 */
public class ElevationOverlay
{
	// Alpha given to the theme overlay color before it is composited on top of the tinted surface color
	private static final int MIN_ELEVATION = (int) Math.round(5.1);
	private final boolean enabled;
	private final int surfaceColor;
	private final int overlayColor;
	private final int backgroundColor;
	private final float density;

	/**
	 * Creates a new ElevationOverlay instance. This obtains the overlay enabled flag and the surface, overlay and
	 * background colors from the context's theme.
	 *
	 * @param context The theme context to obtain the elevation overlay attributes from.
	 */
	public ElevationOverlay(Context context)
	{
		// Missing theme attributes fall back to a disabled overlay and 0 for each color, passed in
		// the order surface, overlay, background.
		this(
				// Load elevationOverlayEnabled from the theme context
				MaterialAttributes.resolveBoolean(context, ThemeAttrs.elevationOverlayEnabled, false),
				// Load the overlay colors from the theme context
				ThemeColors.resolveColorOrDefault(context, ThemeAttrs.surfaceColor, 0),
				ThemeColors.resolveColorOrDefault(context, ThemeAttrs.overlayColor, 0),
				ThemeColors.resolveColorOrDefault(context, ThemeAttrs.backgroundColor, 0),
				context.getResources().getDisplayMetrics().density);
	}

	// Whether the color, made fully opaque, corresponds to the background color.
	private boolean isSurfaceColor(int color)
	{
		// Only the input's alpha is forced to 255, so a background color with alpha below 255
		// never matches.
		return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
	}

	/**
	 * Returns the current enabled state.
	 *
	 * @return true if it is enabled, false otherwise.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Calculates the elevation alpha overlay used during composite. This is a percentage value as fraction that is used to help indicate
	 * that the element with this overlay applied is higher and more prominent than elements under the overlay.
	 * The value is (4.5 * ln(elevationDp + 1) + 2) / 100, capped at 1.
	 *
	 * @param elevation The elevation in pixels to apply on top of a surface color with an alpha overlay.
	 * @return The alpha multiplier used to calculate the elevation overlay color composite.
	 */
	public float calculateOverlayAlpha(float elevation)
	{
		// Avoid divide by zero density and also the calculation for zero elevation
		if (density <= 0 || elevation <= 0)
		{
			return 0;
		}

		// Example: 8 px at density 2 is 4 dp, so 4.5 * ln(5) + 2 is about 9.24, giving 0.0924.
		float elevationDp = elevation / density;
		float factor = (4.5f * (float) Math.log1p(elevationDp) + 2) / 100f;
		// Reaching 1 needs elevationDp above about e^21.8, so the cap only matters for extreme
		// input.
		return Math.min(factor, 1f);
	}

	/**
	 * Composite an overlay color to be applied on a surface based on the provided elevation in pixels. The theme's surface color is
	 * blended in by the elevation alpha and, if set, the theme's overlay color is composited on top.
	 *
	 * @param overlaySurfaceColor The original color without an overlay applied.
	 * @param elevation           The elevation in pixels to apply on top of a surface color with an alpha overlay.
	 * @return The result of the surface color composited with an alpha overlay color based on the elevation and calculated alpha
	 * multiplier.
	 */
	public int compositeOverlay(int overlaySurfaceColor, float elevation)
	{
		float overlayAlphaFraction = calculateOverlayAlpha(elevation);
		// The original color's alpha to restore after blending the overlay colors.
		int originalColorAlpha = Color.alpha(overlaySurfaceColor);
		// Since we will be blending a pure color with a blank surface color under it, we can get better precision if
		// we make sure our input alpha is at maximum so that it is the alpha of the blended resulting color we are
		// really interested in rather than the alpha of overlay color which is always going to be blended into the
		// surface color (even if the overlay's alpha is 0).
		overlaySurfaceColor = ColorUtils.setAlphaComponent(overlaySurfaceColor, 255);
		// Blend the colors assuming alpha is always 1.0 as described above
		int compositeColor = ThemeColors.blendColors(overlaySurfaceColor, surfaceColor, overlayAlphaFraction);
		// If we have a theme overlay, we should composite that on top of this tinted surface color.
		if (overlayColor != 0 && overlayAlphaFraction > 0f)
		{
			// The overlay is a fixed alpha of 5 (about 2% of 255) and does not grow with
			// elevation. An overlay color of exactly 0 counts as unset and is skipped, as it is
			// when the elevation alpha is 0.
			compositeColor = ThemeColors.compositeColors(compositeColor, ColorUtils.setAlphaComponent(overlayColor, MIN_ELEVATION));
		}
		// When finished compositing overlays, set the alpha to the original.
		return ColorUtils.setAlphaComponent(compositeColor, originalColorAlpha);
	}


	/**
	 * This is a helper API that does both of the following:
	 * <ul>
	 * <li> Check if overlay should be applied (enabled && color is surface)
	 * <li> Composite the overlay if necessary.
	 * </ul>
	 *
	 * @param overlaySurfaceColor The original color without an overlay applied.
	 * @param elevation           The elevation in pixels to apply on top of a surface color with an alpha overlay.
	 * @return The result of the surface color composited with an alpha overlay color based on the elevation and calculated alpha
	 * multiplier if the overlay is enabled. If the overlay is not enabled, the original color is returned.
	 */
	public int applyOverlay(int overlaySurfaceColor, float elevation)
	{
		// Colors other than the background, or a disabled overlay, pass through unchanged.
		if (enabled && isSurfaceColor(overlaySurfaceColor))
		{
			return compositeOverlay(overlaySurfaceColor, elevation);
		}
		return overlaySurfaceColor;
	}

	/**
	 * The surface color comes from elevationOverlayColor and the overlay color from
	 * elevationOverlayAccentColor.
	 */
	public ElevationOverlay(
			boolean elevationOverlayEnabled,
			int elevationOverlayColor,
			int elevationOverlayAccentColor,
			int backgroundColor,
			float density)
	{
		this.enabled = elevationOverlayEnabled;
		this.surfaceColor = elevationOverlayColor;
		this.overlayColor = elevationOverlayAccentColor;
		this.backgroundColor = backgroundColor;
		this.density = density;
	}
}
