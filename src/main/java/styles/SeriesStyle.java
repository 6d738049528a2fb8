package styles;

import app.style.Color2;

/**
 * Colours the financial report charts draw their series in: the series itself (primary), its
 * benchmark (secondary), a highlighted series, and warning/neutral marks.
 */
public class SeriesStyle {
	public static final Color2 primary = new Color2(33, 150, 243);
	public static final Color2 secondary = new Color2(255, 152, 0);
	public static final Color2 highlight = new Color2(76, 175, 80);
	public static final Color2 PRIMARY = primary;
	public static final Color2 SECONDARY = secondary;
	public static final Color2 ALERT = new Color2(229, 57, 53);
	public static final Color2 NEUTRAL = new Color2(158, 158, 158);
}
