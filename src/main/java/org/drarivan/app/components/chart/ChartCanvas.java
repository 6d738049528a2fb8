/*
 * Displays one chart in an Android view and relays the chart's events to registered
 * ChartCanvasListener objects. setChart swaps the displayed chart: it moves the single inner
 * ChartToolListener from the old chart to the new one, resets the tool and refreshes the layout.
 * Chart callbacks reach the inner listener, which either asks the view to redraw or forwards
 * selection and update events to every listener. onDraw paints the chart layer by layer through
 * one ChartRenderer. Touch input goes to ChartTouchHandler, which always holds the same chart as
 * the canvas.
 */
package org.drarivan.app.components.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import chart.Chart;
import charting.ChartElement;
import app.chart.SeriesBuilder;
import app.chart.layout.ChartPlot;
import app.chart4.ChartTheme;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.StyledDrawing;
import app.events2.ChartEventListener;
import app.events2.ChartMouseEvent;
import app.events2.ToolPoint;
import chart.edit.EditAction;

import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.CursorTool;

import org.drarivan.app.AppSettings;
import org.drarivan.app.components.UiHelper;

public class ChartCanvas extends View
{
  /**
   * Listeners are called in insertion order; ChartToolbarController adds itself here directly
   * through getListeners.
   */
  private List<ChartCanvasListener> listeners = new ArrayList<>();
  private ChartTouchHandler touchHandler;
  private ChartRenderer chartRenderer;
  private ChartTheme settings;
  /**
   * Created in the constructor, so posted work runs on the looper of the thread that built the
   * view.
   */
  private Handler uiHandler;
  private Chart chart = null;
  /**
   * One instance for the view's lifetime, so each removeListener call matches an earlier
   * addListener.
   */
  private ChartToolListener toolListener = new ChartToolListener();

  public interface ChartCanvasListener
  {
    void onObjectDeselected(Chart c, Object old);

    void onChartEvent(Chart chart, StyledDrawing d, ChartPlot chartPlots);

    void onObjectSelected(Chart chart, Object obj);

    void onChartUpdated(Chart chart);
  }

  /**
   * Receives callbacks from the current chart; only some of them are acted on, and the rest have
   * empty bodies.
   */
  private class ChartToolListener implements ChartEventListener
  {
    @Override
    public void onSelectionChanged(Chart chart, Drawing[] sel, final Callback callback)
    {
      try
      {
        UiHelper.showChoiceDialog(getContext(), "Select Object", sel, false, new UiHelper.SelectionCallback()
        {
          @Override
          public void onSelected(Object[] selection)
          {
            try
            {
              // Passes null to the callback when the user picks nothing; any later items are
              // ignored.
              Drawing d = selection.length == 0 ? null : (Drawing) selection[0];
              callback.handle(d);
            } catch (Throwable e)
            {
              e.printStackTrace();
            }
          }
        }).show();
      } catch (Throwable th)
      {
        th.printStackTrace();
      }
    }

    @Override
    public void onMouseEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event)
    {

    }

    @Override
    public void onObjectAdded(Chart chart, StyledDrawing d, ChartPlot chartPlots)
    {
      // A newly added drawing reaches listeners as onChartEvent.
      for (ChartCanvasListener listener : listeners)
      {
        listener.onChartEvent(chart, d, chartPlots);
      }
    }

    @Override
    public void onObjectEvent(ObjectEvent type, Chart chart, ChartElement e)
    {
      dispatchObjectEvent(type, chart, e);
    }

    @Override
    public void onChartChanged(Chart chart)
    {
      // postInvalidate is used because this callback may arrive off the UI thread.
      postInvalidate();
    }

    @Override
    public void onHandlesChanged(Chart chart, Chart.ChartComponent... comps)
    {
      // invalidate must be called on the UI thread, unlike postInvalidate above.
      invalidate();
    }

    @Override
    public void onCursorRequested(CursorRequest request, Chart chart)
    {
      // Only a cursor-activation request is handled, and the tool goes on the canvas's current
      // chart, not on the chart argument.
      if (CursorRequest.CursorToolActivationRequested == request)
        ChartCanvas.this.chart.setTool(new CursorTool());
    }

    @Override
    public void onToolMoved(Chart chart, ChartingTool tool, ChartingTool lastTool)
    {

    }

    @Override
    public void onMouseTargetEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent chartMouseEvent, DrawingContext result)
    {

    }

    @Override
    public void onObjectAction(ObjectEvent type, Chart chart, Drawing hl)
    {
      dispatchObjectEvent(type, chart, hl);
    }

    @Override
    public void onMouseInteraction(ChartMouseEvent.MouseAction action, ChartMouseEvent chartMouseEvent, ChartElement e)
    {

    }

    @Override
    public void onHistoryAction(HistoryAction ha, Chart chart, EditAction lea)
    {
      // Any history action, whatever its kind, becomes onChartUpdated for each listener.
      for (ChartCanvasListener l : listeners)
      {
        l.onChartUpdated(chart);
      }
    }

    @Override
    public void onPointerMoved(ToolPoint newPosition)
    {

    }

    @Override
    public void onRepaintRequested(Chart chart)
    {
      postInvalidate();
    }

    /**
     * Only ObjectSelected and ObjectDeselected reach listeners. An exception from one listener is
     * logged and skips the listeners after it.
     */
    public void dispatchObjectEvent(ObjectEvent type, Chart chart, Object obj)
    {
      try
      {
        switch (type)
        {
          case ObjectSelected:
            for (ChartCanvasListener l : listeners)
            {
              l.onObjectSelected(chart, obj);
            }
            break;
          case ObjectDeselected:
            for (ChartCanvasListener l : listeners)
            {
              l.onObjectDeselected(chart, obj);
            }
            break;
        }
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

  }

  public void refreshChart()
  {
    // The work is posted, so it runs later on the handler's thread and not on the caller's.
    uiHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Checked inside the runnable because setChart may have cleared the chart between
          // posting and running.
          if (chart == null)
          {
            return;
          }
          chart.refreshLayout();
          // The marker size is 9 dp, converted to pixels for the current display density.
          SeriesBuilder.updateLatestMarker(chart, UiHelper.dpToPx(getContext(), 9));
        } catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    });
  }

  public Chart getChart()
  {
    return chart;
  }

  public void setChart(Chart chart)
  {
    try
    {
      // remove previous listener
      if (this.chart != null)
        this.chart.removeListener(toolListener);

      this.chart = chart;
      // The touch handler is updated before the null check, so it also drops the old chart when
      // null is passed.
      touchHandler.setChart(chart);
      if (chart != null)
      {
        // add new listener
        this.chart.setTool(new CursorTool());
        this.chart.addListener(toolListener);
        try
        {
          this.chart.refreshLayout();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        // Runs even if refreshLayout threw, because that failure is caught just above.
        ChartingTool.refreshDrawings(chart);
      }
    } catch (Exception e)
    {
      // An exception from the listener or tool calls is shown to the user instead of being thrown
      // to the caller.
      UiHelper.showAlert(getContext(), "Error", e.getMessage());
      e.printStackTrace();
    }
  }

  public ChartCanvas(Context context, ChartCanvasListener... initialListeners)
  {
    super(context);
    // Copies the varargs into the list; zero arguments leave it empty.
    listeners.addAll(Arrays.asList(initialListeners));
    settings = AppSettings.createChartTheme(context);
    chartRenderer = new ChartRenderer(settings, context);
    touchHandler = new ChartTouchHandler(context);
    uiHandler = new Handler();
  }

  public List<ChartCanvasListener> getListeners()
  {
    // Returns the live list, so additions by callers change who receives events.
    return listeners;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Pairs with onDetachedFromWindow so a detached view gets no chart callbacks.
    if (chart != null)
      chart.addListener(toolListener);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    if (chart != null)
      chart.removeListener(toolListener);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    try
    {
      if (chart == null)
        return;
      chartRenderer.setCanvas(canvas);
      final int background = chartRenderer.getTheme().getBackgroundColor().getArgb();
      canvas.drawColor(background);
      // The chart gets one pixel of margin on each side; a 400-pixel-wide view passes 1 and 399.
      chart.setBounds(1, 0, getWidth() - 1, getHeight());
      // Layers paint in this order, so drawings cover the chart and the tool overlay covers both.
      chart.paintLayer(Chart.ChartComponent.Chart, chartRenderer);
      chart.paintLayer(Chart.ChartComponent.Drawings, chartRenderer);
      chart.paintLayer(Chart.ChartComponent.ChartingTool, chartRenderer);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The return value tells Android whether the event was consumed.
    return touchHandler.handleTouch(event);
  }

}
