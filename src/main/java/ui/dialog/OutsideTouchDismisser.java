package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a dialog's window: touches falling outside the window content area are
 * forwarded to {@link Dialog#onTouchEvent(MotionEvent)} so that the dialog can handle them as
 * outside touches (see {@link Dialog#setCanceledOnTouchOutside(boolean)}).
 */
public class OutsideTouchDismisser implements View.OnTouchListener {

    /**
     * A dialog instance.
     */
    private final Dialog dialog;

    /**
     * Offset correction for horizontal coordinate.
     */
    private final int left;

    /**
     * Offset correction for vertical coordinate.
     */
    private final int top;

    /**
     * The touch-slop value.
     */
    private final int touchSlop;

    /**
     * Creates a new dismisser.
     * @param dialog The dialog instance that should receive the outside touch events.
     * @param windowBounds Window bounds.
     */
    public OutsideTouchDismisser(Dialog dialog, Rect windowBounds) {
        // The window origin is read once here; each touch is compared against the content bounds
        // shifted by it.
        this.dialog = dialog;
        left = windowBounds.left;
        top = windowBounds.top;
        ViewConfiguration vc = ViewConfiguration.get(dialog.getContext());
        touchSlop = vc.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View content = v.findViewById(android.R.id.content);
        int x0 = left + content.getLeft();
        int x = x0 + content.getWidth();
        int y0 = top + content.getTop();
        int y = y0 + content.getHeight();
        // Touches inside the content return false so normal dispatch handles them.
        if (new RectF(x0, y0, x, y).contains(event.getX(), event.getY()))
            return false;
        // A copy is altered so the event handed to this listener stays unchanged.
        MotionEvent shadowEvent = MotionEvent.obtain(event);
        // report a released touch as an outside touch
        if (event.getAction() == MotionEvent.ACTION_UP)
            shadowEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        // older versions: send a down event located just beyond the window touch slop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // This overrides the ACTION_OUTSIDE set above, so before P every outside action
            // becomes a down. With a slop of 8 the location is (-9,-9), one pixel beyond the slop
            // on both axes.
            shadowEvent.setAction(MotionEvent.ACTION_DOWN);
            shadowEvent.setLocation(-touchSlop-1, -touchSlop-1);
        }
        v.performClick();
        // let the dialog handle the touch outside its content
        return dialog.onTouchEvent(shadowEvent);
    }
}
