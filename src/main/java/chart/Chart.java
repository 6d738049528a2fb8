/*
 * Contract for a chart made of plots, covering lookup of plots, elements and drawings by pixel
 * position, layered painting, tool and listener management, and notify methods that fan events out
 * to listeners. AbstractChart implements all of it except getModel, getAxis and getChartTypeName,
 * which MathChart and TimeSeriesChart supply.
 */
package chart;

import app.chart.UndoManager;
import app.chart.layout.ChartPlot;
import app.chart4.ChartCanvas;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.StyledDrawing;
import app.events2.ChartEventListener;
import app.events2.ChartMouseEvent;
import app.events2.MouseDispatcher;
import app.events2.ToolPoint;
import app.model.Identifiable;
import app.model.Identifier;
import chart.edit.EditAction;
import chart.model.ChartModel;
import chart.series.SeriesData;
import charting.ChartElement;
import charting.SeriesLayout;
import graph.geometry.PlotRect;
import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.components.axis.AxisComponent;

import java.util.List;

public interface Chart extends Identifiable {
    /**
     * The three layers paintLayer draws, one per call: chart body and axis, decorations clipped to
     * each plot, then the active tool.
     */
    public enum ChartComponent {
        Chart,
        Drawings,
        ChartingTool
    }

    public List getPlots();

    public void notifyPointerEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event, DrawingContext dc);

    public SeriesData[] getSeries();

    public String getName();

    public ChartPlot getPlotAt(int x, int y);

    public void notifyChartEvent(ChartEventListener.CursorRequest plotMoved);

    public void notifyDrawEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event, ChartElement element);

    public MouseDispatcher getSelectionModel();

    public UndoManager getZoomHandler();

    public void notifyStateChanged(ChartEventListener.ObjectEvent event, Drawing drawing);

    public void notifyItemChanged(StyledDrawing drawing, ChartPlot plot);

    public void removeListener(ChartEventListener cel);

    public ChartElement getElementAt(int x, int y);

    /**
     * In AbstractChart an empty array is returned when nothing is hit, never null.
     */
    public Drawing[] getElementsAt(int x, int y);

    public void refreshAll();


    public void addPlot(ChartPlot plot);

    public void enableAllComponents();

    /**
     * Callers pick one layer per call; in AbstractChart, painting the Chart layer also updates the
     * hit tolerance used by getElementsAt.
     */
    public void paintLayer(Chart.ChartComponent component, ChartCanvas dc);

    public void setName(String name);

    public void notifyDataSelected(Drawing[] shapeElementDrawing, ChartEventListener.Callback isShowingPopup);

    public void setComponentTypes(ChartComponent... componentTypes);

    public void setBounds(int x, int y, int width, int height);

    public PlotRect getBoundsRect();

    public void refreshLayout();

    public Drawing[] getDataSeries();

    public void addListener(ChartEventListener chartChangeListener);

    public ChartingTool getTool();

    public ChartModel getModel();

    public void notifyEvent(ToolPoint model);

    public AxisComponent.AxisHost getAxis();

    public SeriesLayout getDrawingManager();

    public String getChartTypeName();

    /**
     * Returns -1 when no plot contains the point; getPlotAt turns that into null.
     */
    public int indexOfPlotAt(int x, int y);

    public void notifyPlotChanged(ChartMouseEvent.MouseAction action, ChartMouseEvent event);

    public void clearAndRefresh();

    public void notifyLayerChanged(ChartEventListener.HistoryAction action, EditAction editAction);

    /**
     * Returns null when no styled drawing's series has the given identifier.
     */
    public StyledDrawing findDrawing(Identifier identifier);

    public void notifySelectionChanged(ChartEventListener.ObjectEvent event, ChartElement selectedElement);

    public void setTool(ChartingTool ct);
}
