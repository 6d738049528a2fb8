/*
 * Lets the user drag with the primary button across the plot to pick an x range, then zooms the
 * chart model to it. A press stores the start pixel. Each drag stores the current pixel and the
 * plot domain, which paint uses to shade the band between the two x positions over the full plot
 * height. A release maps both x pixels to model values, zooms and clears the points.
 */
package lib.drarivan.chart2d.charting.tools;

import app.chart4.ChartCanvas;
import app.drawing.DrawingContext;
import app.events2.ChartEventListener;
import app.events2.ChartMouseEvent;
import app.events2.ChartMouseEvent.MouseAction;
import app.style.Color2;
import chart.Chart;
import graph.geometry.AxisMapping;
import graph.geometry.PixelPoint;
import graph.geometry.PlotRect;

public class ZoomTool extends ChartingTool {
  private PixelPoint start, end;
  private PlotRect bounds;

  @Override
  public void paint(ChartCanvas c2d) {
    if (start != null && end != null && bounds != null) {
      // highlight the selected x range
      c2d.setColor(
          Color2.withAlphaScale(c2d.getTheme().getHighlightColor(), 0.25));
      double startX = start.getX();
      double endX = end.getX();
      // The left edge is the smaller x and the width is the absolute difference; for example,
      // start 300 and end 120 give a rect at 120 with width 180.
      double left = startX > endX ? endX : startX;

      c2d.drawRect(
          left, bounds.y,
          startX < endX ? endX - startX : startX - endX, bounds.height);
    }
  }

  @Override
  public String getToolName() {
    return "Zoom Tool";
  }

  @Override
  public void onMouseToolEvent(
      MouseAction m, ChartMouseEvent tme, DrawingContext context) {
    Chart chart = context.getContext();

    if (MouseAction.PRESSED == m && tme.isPrimaryButton()) {
      start = new PixelPoint(tme.getX(), tme.getY());
    }

    if (MouseAction.RELEASED == m && tme.isPrimaryButton()) {
      if (start == null) {
        return;
      }

      AxisMapping bs = context.getBounds();
      double fromXValue = bs.mapX(start.getX());
      double toXValue = bs.mapX(tme.getX());

      // A release at the press x would give an empty range, so nothing is zoomed and the stored
      // points stay as they are.
      if (fromXValue == toXValue) {
        return;
      }

      // min and max let the drag run in either direction.
      context.getContext().getModel().zoomTo(
          Math.min(fromXValue, toXValue),
          Math.max(fromXValue, toXValue));
      context.getContext().refreshAll();
      end = null;
      start = null;
      chart.notifyChartEvent(
          ChartEventListener.CursorRequest.CursorToolActivationRequested);
      chart.setComponentTypes(Chart.ChartComponent.ChartingTool);
    }

    if (MouseAction.DRAGGED == m && tme.isPrimaryButton()) {
      if (start == null) {
        return;
      }

      end = new PixelPoint(tme.getX(), tme.getY());
      // The domain is captured on every drag so paint can span the plot's current height.
      bounds = context.getBounds().getDomain();
      chart.setComponentTypes(Chart.ChartComponent.ChartingTool);
    }
  }
}
