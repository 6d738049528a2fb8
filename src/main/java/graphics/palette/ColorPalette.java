package graphics.palette;

import app.chart.ChartDefaults;
import app.style.Color2;

/**
 * Named colors and a default color palette.
 */
public abstract class ColorPalette {

    /**
     * Dark red <code>RGB(128,0,0)</code>.
     */
    public static final Color2 DARK_RED = new Color2(128,0,0);

    /**
     * Red <code>RGB(192,0,0)</code>.
     */
    public static final Color2 RED = new Color2(192,0,0);

    /**
     * Light red <code>RGB(255,64,64)</code>.
     */
    public static final Color2 LIGHT_RED = new Color2(255,64,64);

    /**
     * Pale red <code>RGB(255,128,128)</code>.
     */
    public static final Color2 PALE_RED = new Color2(255,128,128);

    /**
     * Dark yellow <code>RGB(128,128,0)</code>.
     */
    public static final Color2 DARK_YELLOW = new Color2(128,128,0);

    /**
     * Yellow <code>RGB(192,192,0)</code>.
     */
    public static final Color2 YELLOW = new Color2(192,192,0);

    /**
     * Light yellow <code>RGB(255,255,64)</code>.
     */
    public static final Color2 LIGHT_YELLOW = new Color2(255,255,64);

    /**
     * Pale yellow <code>RGB(255,255,128)</code>.
     */
    public static final Color2 PALE_YELLOW = new Color2(255,255,128);

    /**
     * Dark green <code>RGB(0,128,0)</code>.
     */
    public static final Color2 DARK_GREEN = new Color2(0,128,0);

    /**
     * Green <code>RGB(0,192,0)</code>.
     */
    public static final Color2 GREEN = new Color2(0,192,0);

    /**
     * Light green <code>RGB(64,255,64)</code>.
     */
    public static final Color2 LIGHT_GREEN = new Color2(64,255,64);

    /**
     * Pale green <code>RGB(128,255,128)</code>.
     */
    public static final Color2 PALE_GREEN = new Color2(128,255,128);

    /**
     * Dark cyan <code>RGB(0,128,128)</code>.
     */
    public static final Color2 DARK_CYAN = new Color2(0,128,128);

    /**
     * Cyan <code>RGB(0,192,192)</code>.
     */
    public static final Color2 CYAN = new Color2(0,192,192);

    /**
     * Light cyan <code>RGB(64,255,255)</code>.
     */
    public static final Color2 LIGHT_CYAN = new Color2(64,255,255);

    /**
     * Pale cyan <code>RGB(128,255,255)</code>.
     */
    public static final Color2 PALE_CYAN = new Color2(128,255,255);

    /**
     * Dark blue <code>RGB(0,0,128)</code>.
     */
    public static final Color2 DARK_BLUE = new Color2(0,0,128);

    /**
     * Blue <code>RGB(0,0,192)</code>.
     */
    public static final Color2 BLUE = new Color2(0,0,192);

    /**
     * Light blue <code>RGB(64,64,255)</code>.
     */
    public static final Color2 LIGHT_BLUE = new Color2(64,64,255);

    /**
     * Pale blue <code>RGB(128,128,255)</code>.
     */
    public static final Color2 PALE_BLUE = new Color2(128,128,255);

    /**
     * Dark magenta <code>RGB(128,0,128)</code>.
     */
    public static final Color2 DARK_MAGENTA = new Color2(128,0,128);

    /**
     * Magenta <code>RGB(192,0,192)</code>.
     */
    public static final Color2 MAGENTA = new Color2(192,0,192);

    /**
     * Light magenta <code>RGB(255,64,255)</code>.
     */
    public static final Color2 LIGHT_MAGENTA = new Color2(255,64,255);

    /**
     * Pale magenta <code>RGB(255,128,255)</code>.
     */
    public static final Color2 PALE_MAGENTA = new Color2(255,128,255);

    /**
     * Color palette.
     */
    public static final Color2[] PALETTE = {
            ChartDefaults.defaultColorC,
            Color2.BLACK,
            Color2.WHITE,
            RED,
            BLUE,
            GREEN,
            YELLOW,
            MAGENTA,
            CYAN,
            new Color2(64, 64, 64),
            new Color2(128, 128, 128),
            new Color2(192, 192, 192)
    };
}
