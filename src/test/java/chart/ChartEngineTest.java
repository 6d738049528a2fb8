package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.chart.SeriesBuilder;
import app.chart.UndoManager;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.drawing.Drawing;
import app.drawing.StyledDrawing;
import chart.edit.SeriesAddAction;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import graph.scale.ContinuousScale;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;

import java.util.Date;

import org.junit.Test;

/** The chart engine on a small daily series: painting, axis mapping, hit testing, undo. */
public class ChartEngineTest {
    private static final long DAY = 86_400_000L;

    static XYTimeSeries series(double... values) {
        XYTimeSeries s = new XYTimeSeries("S");
        s.setName("CLOSE");
        for (int i = 0; i < values.length; i++) {
            s.addValue(new Date(DAY * (i + 1)), values[i]);
        }
        return s;
    }

    static Chart chartOf(XYTimeSeries s) {
        Chart chart = SeriesBuilder.createChartFor(s);
        SeriesBuilder.addLineSeries(chart, s, null, false);
        chart.setBounds(0, 0, 600, 400);
        chart.refreshAll();
        chart.refreshLayout();
        return chart;
    }

    static RecordingCanvas paint(Chart chart) {
        RecordingCanvas canvas = new RecordingCanvas();
        chart.paintLayer(Chart.ChartComponent.Chart, canvas);
        chart.paintLayer(Chart.ChartComponent.Drawings, canvas);
        return canvas;
    }

    private static ScalePair scaleOf(Chart chart) {
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        return ((AxisBinding) plot.getBindings().get(0)).getSeries().getRange();
    }

    @Test
    public void paintingSavesBeforeRestoringAndOutlinesTheChart() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        RecordingCanvas canvas = paint(chart);

        int depth = 0;
        for (String call : canvas.calls) {
            depth += call.equals("save") ? 1 : call.equals("restore") ? -1 : 0;
            assertTrue("restore without save in " + canvas.calls, depth >= 0);
        }
        assertEquals(0, depth);
        String border = canvas.getTheme().getBorderColor().toString();
        for (String call : canvas.calls) {
            assertFalse("chart filled with the border colour: " + call,
                    call.startsWith("fillRect 0 0 599 399") && call.endsWith(border));
        }
        assertTrue(canvas.calls.contains("drawRect 0 0 599 399 " + border));
    }

    @Test
    public void viewportCoversTheDataAndMapsItIntoThePlot() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        paint(chart);
        ScalePair scale = scaleOf(chart);
        Range x = scale.getRangeX();
        assertTrue(x.min < DAY && x.max > 5 * DAY);
        Range y = scale.getRangeY();
        assertTrue(y.min < 10 && y.max > 15);

        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        double px = scale.projectX(3 * DAY, area);
        assertTrue(px > area.x && px < area.x + area.width);
        // higher values are drawn higher up
        assertTrue(scale.projectY(15, area) < scale.projectY(10, area));
        assertEquals(3 * DAY, scale.interpolateX(px, area), 1);
    }

    @Test
    public void logScaleSpacesValuesByTheirLogarithm() {
        ScalePair pair = new ScalePair(new Range(0, 1), new Range(1, 100));
        pair.setScaleY(new ContinuousScale.LogScale());
        PlotRect area = new PlotRect(0, 0, 100, 200);
        assertEquals(100, pair.projectY(10, area), 1e-9);
        assertEquals(200, pair.projectY(1, area), 1e-9);
        assertEquals(10, pair.interpolateY(100, area), 1e-9);
    }

    @Test
    public void aClickOnTheLineSelectsTheSeriesAndAClickBesideItNothing() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        paint(chart);
        ScalePair scale = scaleOf(chart);
        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        int x = (int) scale.projectX(3 * DAY, area);
        int y = (int) scale.projectY(11, area);

        Drawing[] hit = chart.getElementsAt(x, y);
        assertEquals(1, hit.length);
        assertTrue(hit[0] instanceof StyledDrawing);

        int below = (int) scale.projectY(5, area);
        assertEquals(0, chart.getElementsAt(x, below).length);
    }

    @Test
    public void undoTakesBackTheLastEditAndRedoMakesItAgain() {
        Chart chart = chartOf(series(10, 12, 11));
        UndoManager undo = chart.getZoomHandler();
        undo.doAction(new SeriesAddAction(chart, new ChartPlot()));
        assertEquals(2, chart.getPlots().size());

        undo.undo(true);
        assertEquals(1, chart.getPlots().size());
        assertTrue(undo.canRedo());
        assertFalse(undo.canUndo());

        undo.redo();
        assertEquals(2, chart.getPlots().size());
        assertFalse(undo.canRedo());
        assertNotNull(chart.getModel().getViewport().getRange());
    }
}
