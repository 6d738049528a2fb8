/*
 * Routes one chart mouse event in a fixed order. The chart's plot notification comes first, then
 * an element notification if an element lies under the point, then a pointer notification for the
 * plot under it. Tool points go straight to their own chart.
 */
package app.events2;

import app.chart.layout.ChartPlot;
import app.drawing.DrawingContext;
import charting.ChartElement;
import chart.Chart;

public class MouseDispatcher {
    public void dispatchMouseEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event) {
        Chart chart = event.getChart();
        chart.notifyPlotChanged(action, event);

        ChartElement element = chart.getElementAt(event.x, event.y);

        if (element != null) {
            chart.notifyDrawEvent(action, event, element);
        }
        
        ChartPlot plot = chart.getPlotAt(event.x, event.y);

        // only a plot whose area contains the pointer and that holds bindings gets the pointer event
        if (plot != null && plot.getTitleLayer().getBounds().contains(event.x, event.y)) {
            if (!plot.getBindings().isEmpty()) {
                chart.notifyPointerEvent(action, event, new DrawingContext(chart, plot, plot.getSelectedBinding()));
            }
        }
    }
    public void dispatchToolPoint(ToolPoint toolPoint) {
        toolPoint.getChart().notifyEvent(toolPoint);
    }
}
