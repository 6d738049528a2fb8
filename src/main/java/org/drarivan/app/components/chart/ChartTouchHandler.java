/*
 * Turns Android touch input into chart mouse events and pinch tool points, all sent through the
 * chart's selection model. Each event is fed to a gesture detector, which reports single and
 * double taps, and to a scale detector, which reports pinch steps, before the raw action is mapped
 * to PRESSED, DRAGGED or RELEASED for one tracked finger. The id of the tracked pointer is the
 * only state kept between events. Nothing is dispatched until setChart has supplied a chart.
 */
package org.drarivan.app.components.chart;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import chart.Chart;
import app.events2.ChartMouseEvent;
import app.events2.MouseDispatcher;
import app.events2.ToolPoint;

public class ChartTouchHandler {

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private Chart chart;
	
	/**
	 * Id of the finger whose moves become drags, or -1 (the value of INVALID_POINTER_ID) when no
	 * finger is tracked.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Returns false only when no chart is set. Otherwise it returns true even if a dispatch
     * throws, because the exception is caught and printed, so the view keeps receiving the rest of
     * the gesture.
     */
    public boolean handleTouch(MotionEvent event){
        try {
            if(this.chart == null) return false;
            // Both detectors see every event before the drag mapping, so one tap yields PRESSED
            // and RELEASED here and later a CLICKED from the gesture listener.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);

            MouseDispatcher dispatcher = this.chart.getSelectionModel();

            // Resolved once for every branch. It is -1 when nothing is tracked or when the tracked
            // finger is not part of this event.
            int pointerIndex = activePointerId == -1 ? -1 : event.findPointerIndex(activePointerId);
            // The action is masked, so secondary pointer down and up events match by type. Only
            // the first finger is tracked.
            int masked = event.getActionMasked();
            switch (masked){
                case MotionEvent.ACTION_DOWN:
                    // A new gesture always tracks pointer 0 and replaces any id left over from an
                    // earlier gesture.
                    activePointerId = event.getPointerId(0);
                    ChartMouseEvent evt0 = new ChartMouseEvent(this.chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(0), (int)event.getY(0), 1);
                    dispatcher.dispatchMouseEvent(ChartMouseEvent.MouseAction.PRESSED, evt0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored when no finger is tracked, for example after the tracked
                    // finger has lifted while another one stays down.
                    if(pointerIndex != -1) {
                        ChartMouseEvent evt2 = new ChartMouseEvent(this.chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), 1);
                        dispatcher.dispatchMouseEvent(ChartMouseEvent.MouseAction.DRAGGED, evt2);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(pointerIndex != -1) {
                        // Tracking is cleared before dispatch, so later events of this gesture
                        // produce no drags.
                        activePointerId = -1;
                        ChartMouseEvent evt3 = new ChartMouseEvent(this.chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), 1);
                        dispatcher.dispatchMouseEvent(ChartMouseEvent.MouseAction.RELEASED, evt3);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Releases only when the finger being lifted is the tracked one. Lifting any
                    // other finger leaves the drag running.
                    if(pointerIndex != -1 && event.getActionIndex() == pointerIndex) {
                        activePointerId = -1;
                        ChartMouseEvent evt4 = new ChartMouseEvent(this.chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex), 1);
                        dispatcher.dispatchMouseEvent(ChartMouseEvent.MouseAction.RELEASED, evt4);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears tracking without dispatching RELEASED, so listeners never see
                    // a release for that press.
                    activePointerId = -1;
                    break;

                case MotionEvent.ACTION_SCROLL:
                    event.getHistorySize();
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return true;
     }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    /**
     * Sends each pinch step as a ToolPoint that carries the previous span, the current span and
     * the scale factor.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector d) {
            try {
                if (chart == null) return false;
                chart.getSelectionModel().dispatchToolPoint(
                        new ToolPoint(chart, d.getPreviousSpan(), d.getCurrentSpan(), d.getScaleFactor()));
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    }



    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event){
            try {
                if (chart == null) return false;
                // A click count of 2 separates double taps from the count-1 clicks sent by
                // onSingleTapConfirmed.
                ChartMouseEvent evt3 = new ChartMouseEvent(chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(), (int)event.getY(), 2);
                chart.getSelectionModel().dispatchMouseEvent(ChartMouseEvent.MouseAction.CLICKED, evt3);
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event){
            try {
                if (chart == null) return false;
                ChartMouseEvent evt3 = new ChartMouseEvent(chart, ChartMouseEvent.MouseButton.PRIMARY, (int)event.getX(), (int)event.getY(), 1);
                chart.getSelectionModel().dispatchMouseEvent(ChartMouseEvent.MouseAction.CLICKED, evt3);
            } catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Together with onLongPress and onFling, this keeps the default behaviour, so these
         * gestures send nothing to the chart.
         */
        @Override public boolean onContextClick(MotionEvent event){
            return super.onContextClick(event);
        }

        @Override public void onLongPress(MotionEvent event){
            super.onLongPress(event);
        }

        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    public ChartTouchHandler (Context c){
        scaleDetector = new ScaleGestureDetector(c, new ScaleListener());
        gestureDetector = new GestureDetector(c, new GestureListener());
        // With quick scale off, a double tap followed by a drag is not treated as a zoom gesture
        // and stays available to the tap callbacks.
        scaleDetector.setQuickScaleEnabled(false);
    }

}
