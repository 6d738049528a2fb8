/*
 * Callback contract for chart activity: selection, mouse and pointer events, object lifecycle and
 * actions, handle and chart changes, cursor requests, tool changes, undo history and repaint
 * requests. The nested enums name the variants one method reports, so a single listener method
 * covers a family of related events.
 */
package app.events2;

import app.chart.layout.ChartPlot;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.StyledDrawing;
import chart.Chart;
import chart.edit.EditAction;
import charting.ChartElement;
import lib.drarivan.chart2d.charting.tools.ChartingTool;

public interface ChartEventListener {
    void onSelectionChanged(Chart chart, Drawing[] drawings, Callback callback);
    void onMouseEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event);
    void onObjectAdded(Chart chart, StyledDrawing element, ChartPlot plot);
    void onMouseTargetEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event, DrawingContext context);
    void onObjectEvent(ObjectEvent event, Chart chart, ChartElement element);
    void onChartChanged(Chart chart);
    /**
     * which lists the chart components whose handles changed; being varargs, it may be empty.
     */
    void onHandlesChanged(Chart chart, Chart.ChartComponent... which);
    void onCursorRequested(CursorRequest request, Chart chart);
    void onToolMoved(Chart chart, ChartingTool oldTool, ChartingTool newTool);
    void onObjectAction(ObjectEvent event, Chart chart, Drawing drawing);
    void onMouseInteraction(ChartMouseEvent.MouseAction action, ChartMouseEvent event, ChartElement element);
    /**
     * action says whether editAction is being done, undone or redone.
     */
    void onHistoryAction(HistoryAction action, Chart chart, EditAction editAction);
    void onPointerMoved(ToolPoint toolPoint);
    void onRepaintRequested(Chart chart);

    public enum CursorRequest {
        CursorToolActivationRequested,
        DefaultMouseCursorRequested,
        MoveMouseCursorRequested,
        VResizeMouseCursorRequested,
        HResizeMouseCursorRequested,
        CrossHairMouseCursorRequested
    }
    public enum HistoryAction {
        Do,
        Undo,
        Redo
    }
    public enum ObjectEvent {
        ObjectSelected,
        ObjectDeselected,
        ObjectCreated,
        ObjectEdited,
        ObjectDeleted,
        ObjectDragged,
        ObecjtProppertiesRequested
    }
    public interface Callback {
        void handle(Drawing object);
    }
}
