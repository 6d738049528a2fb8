package graphics.compat;

import android.graphics.Canvas;
import android.os.Build;

/** Contains methods that help us use one set of implementation for API levels above 21,
 * and another for others. This technique is called graceful degradation (vs progressive
 * enhancement).
 */

public class CanvasCompat {

    /**
     * Create an offscreen layer for subsequent drawing commands. The given arguments define the size
     * of the offscreen buffer for drawing.
     *
     * Pixels within this offscreen buffer are initialized to transparent black (0x00000000), regardless
     * of any previous contents they may have had before this method was called.
     *
     * Every call to {@linkplain #saveLayerAlpha(Canvas, float, float, float, float, int)} must be matched by a corresponding
     * call to {@link Canvas#restore()}.
     *
     * All drawing commands after this are redirected to the offscreen buffer.
     * @param left
     *  The left scalar offset of this layer.
     * @param top
     *  The top scalar offset of this layer.
     * @param right
     *  The right scalar offset of this layer.
     * @param bottom
     *  The bottom scalar offset of this layer.
     * @param alpha
     *  The alpha value to apply to the resulting layer when it is composited.
     */
    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right,
                                     float bottom,int alpha) {
        // Above API 21 the overload without flags is called. API 21 itself and below use the
        // overload with ALL_SAVE_FLAG. Both paths return the save count, which can be passed to
        // Canvas.restoreToCount.
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }

    /** Private constructor to avoid subclassing */
    private CanvasCompat() {}
}
