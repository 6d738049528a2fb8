/*
 * Runs the chart engine on small daily series and records each canvas call as a string in a
 * RecordingCanvas; the checks work on that text. Helper methods build a series with points one day
 * apart and a line chart sized 600 by 400. They refresh its series and layout, then paint the
 * chart layer followed by the drawings layer. Analysis charts are fed from a SeriesTable instead.
 * Pixel positions are taken from the first binding's ScalePair and the title layer's bounds, so
 * the checks follow the layout rather than fixed pixels.
 */
package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.chart.SeriesBuilder;
import app.chart.UndoManager;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.drawing.Drawing;
import app.drawing.StyledDrawing;
import app.drawing.DrawingContext;
import app.events2.ChartMouseEvent;
import app.events2.ChartMouseEvent.MouseAction;
import app.model.Identifier;
import app.stats3.BoxPlotChart;
import app.stats3.HistogramChart;
import app.style.Color2;
import chart.series.ChartSeries;
import chart.series.SeriesGroup;
import graph.geometry.AxisMapping;
import lib.drarivan.chart2d.charting.tools.DrawingTool;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import lib.drarivan.chart2d.drawings.patterns.TextPattern;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import graph.scale.ContinuousScale;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The chart engine on a small daily series: painting, axis mapping, hit testing, drawing, undo. */
public class ChartEngineTest {
    /**
     * One day in milliseconds; every x value in these tests is a whole number of days.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Point i goes at day i + 1, so the first point sits at DAY and never at 0.
     */
    static XYTimeSeries series(double... values) {
        XYTimeSeries s = new XYTimeSeries("S");
        s.setName("CLOSE");
        for (int i = 0; i < values.length; i++) {
            s.addValue(new Date(DAY * (i + 1)), values[i]);
        }
        return s;
    }

    /**
     * refreshAll and then refreshLayout run before any scale is read; the tests read ranges and
     * projections right after this.
     */
    static Chart chartOf(XYTimeSeries s) {
        Chart chart = SeriesBuilder.createChartFor(s);
        SeriesBuilder.addLineSeries(chart, s, null, false);
        chart.setBounds(0, 0, 600, 400);
        chart.refreshAll();
        chart.refreshLayout();
        return chart;
    }

    /**
     * The chart layer is painted before the drawings layer, so drawings come later in the call
     * list than the chart beneath them.
     */
    static RecordingCanvas paint(Chart chart) {
        RecordingCanvas canvas = new RecordingCanvas();
        chart.paintLayer(Chart.ChartComponent.Chart, canvas);
        chart.paintLayer(Chart.ChartComponent.Drawings, canvas);
        return canvas;
    }

    /** The first chart of an analysis of one series, painted. */
    static RecordingCanvas paintAnalysis(Plot plot, double... values) {
        SeriesTable table = new SeriesTable();
        double[] days = new double[values.length];
        // x is the index 0 to n-1, not a date.
        for (int i = 0; i < days.length; i++) days[i] = i;
        table.applySeries(new SeriesTable.TimeSeries(new Identifier("S", null, "S"), "S", null, days, values));
        plot.setTable(table);
        // Only the plot's first chart is sized and painted.
        Chart chart = plot.getDatasets()[0];
        chart.setBounds(0, 0, 600, 400);
        chart.refreshAll();
        chart.refreshLayout();
        return paint(chart);
    }

    /**
     * The value ranges and projection of the first binding of the first plot.
     */
    private static ScalePair scaleOf(Chart chart) {
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        return ((AxisBinding) plot.getBindings().get(0)).getSeries().getRange();
    }

    @Test
    public void paintingSavesBeforeRestoringAndOutlinesTheChart() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        RecordingCanvas canvas = paint(chart);

        int depth = 0;
        // depth counts saves minus restores; it must never go negative, and it must end at zero.
        for (String call : canvas.calls) {
            depth += call.equals("save") ? 1 : call.equals("restore") ? -1 : 0;
            assertTrue("restore without save in " + canvas.calls, depth >= 0);
        }
        assertEquals(0, depth);
        String border = canvas.getTheme().getBorderColor().toString();
        // The border colour may outline the whole area (0 0 599 399, one pixel short of 600 by
        // 400) but must never fill it.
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
        // Both ranges are strictly wider than the data (days 1 to 5, values 10 to 15), so the
        // fitted view has a margin on each side.
        assertTrue(x.min < DAY && x.max > 5 * DAY);
        Range y = scale.getRangeY();
        assertTrue(y.min < 10 && y.max > 15);

        // The title layer's bounds serve as the plot area for every projection in these tests.
        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        double px = scale.projectX(3 * DAY, area);
        assertTrue(px > area.x && px < area.x + area.width);
        // higher values are drawn higher up
        assertTrue(scale.projectY(15, area) < scale.projectY(10, area));
        // interpolateX inverts projectX to within 1 ms.
        assertEquals(3 * DAY, scale.interpolateX(px, area), 1);

        // a series added later widens the fitted view; a zoomed view stays when data is added
        SeriesBuilder.addLineSeries(chart, series(1, 2, 3, 4, 5, 6, 7, 8), null, false);
        // The eight-point series reaches day 8, so the refitted x range must end past it.
        chart.refreshLayout();
        assertTrue(scaleOf(chart).getRangeX().max > 8 * DAY);
        // After a zoom to days 2 to 4, adding a nine-point series must leave the view ending at
        // day 4.
        chart.getModel().zoomTo(2 * DAY, 4 * DAY);
        SeriesBuilder.addLineSeries(chart, series(1, 2, 3, 4, 5, 6, 7, 8, 9), null, false);
        chart.refreshLayout();
        assertEquals(4 * DAY, scaleOf(chart).getRangeX().max, 1);

        // a plot's x tolerance widens the fitted view on both sides, as its y tolerance does
        chart.getModel().zoomOut();
        // The fitted x range before any tolerance is set, kept for the comparison below.
        Range fitted = new Range(scaleOf(chart).getRangeX().min, scaleOf(chart).getRangeX().max);
        ((AxisBinding) ((ChartPlot) chart.getPlots().get(0)).getBindings().get(0)).getSeries().getTolerance().setClamped(0.15, 0.15, 0.15, 0.15);
        // With 0.15 tolerance on every side, zoomOut refits the view, and it must extend past the
        // earlier fit at both ends.
        chart.getModel().zoomOut();
        assertTrue(scaleOf(chart).getRangeX().min < fitted.min && scaleOf(chart).getRangeX().max > fitted.max);
    }

    /** Scrolling to the latest point: a window of five points or fewer shows the last point, a wider one its last (window - 5), each padded by five steps. */
    @Test
    public void scrollingToTheLatestPointWithASmallOrLargeWindow() {
        Chart chart = chartOf(series(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        paint(chart);
        // The argument passed below is derived from the data's domain width, which runs from day 1
        // to day 12.
        double width = ((StyledDrawing) chart.getDataSeries()[0]).getBounds().getDomain().width;
        SeriesBuilder.updateLatestMarker(chart, width / 3.5);
        Range x = chart.getModel().getDomainAxis().getInterval();
        // The window starts at the last point, day 12, and runs five days past it, to day 17.
        assertEquals(12 * DAY, x.min, 1);
        assertEquals(17 * DAY, x.max, 1);
        SeriesBuilder.updateLatestMarker(chart, width / 7.5);
        // With the other argument, the window starts one point earlier, at day 11.
        assertEquals(11 * DAY, chart.getModel().getDomainAxis().getInterval().min, 1);
    }

    @Test
    public void logScaleSpacesValuesByTheirLogarithm() {
        // The y range 1 to 100 on a log scale over a height of 200 puts log 0 at the bottom (200)
        // and log 2 at the top (0). Value 10 (log 1) lands halfway, at 100, and interpolating 100
        // gives 10 back.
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
        // The third point, at day 3 with value 11, projected to pixels and truncated to int.
        int x = (int) scale.projectX(3 * DAY, area);
        int y = (int) scale.projectY(11, area);

        // Exactly one element, the line's styled drawing, lies under the point.
        Drawing[] hit = chart.getElementsAt(x, y);
        assertEquals(1, hit.length);
        assertTrue(hit[0] instanceof StyledDrawing);

        // Value 5 is below the lowest data value, 10, so this pixel is off the line and hits
        // nothing.
        int below = (int) scale.projectY(5, area);
        assertEquals(0, chart.getElementsAt(x, below).length);
    }

    @Test
    public void candlesTakeTheUpColourWhenRisingAndTheDownColourWhenFalling() {
        // Three bars: the first rises from 10 to 12, the second falls from 12 to 9, and the third
        // rises from 9 to 10.5.
        OhlcvSeries bars = new OhlcvSeries();
        bars.putBar(new Date(DAY), 10, 13, 9, 12, 100);
        bars.putBar(new Date(2 * DAY), 12, 12.5, 8, 9, 100);
        bars.putBar(new Date(3 * DAY), 9, 11, 8.5, 10.5, 100);
        Chart chart = SeriesBuilder.createChartFor(bars);
        SeriesBuilder.addSeries(chart, bars, null, "Line", false, false);
        chart.setBounds(0, 0, 600, 400);
        chart.refreshAll();
        chart.refreshLayout();
        RecordingCanvas canvas = paint(chart);

        ScalePair scale = scaleOf(chart);
        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        // The test expects rising bodies in this theme's border colour and falling bodies in its
        // fill colour.
        String up = canvas.getTheme().getBorderColor().toString();
        String down = canvas.getTheme().getFillColor().toString();
        String rising = bodyAt(canvas, scale.projectX(DAY, area));
        String falling = bodyAt(canvas, scale.projectX(2 * DAY, area));
        assertTrue(rising, rising.endsWith(up));
        assertTrue(falling, falling.endsWith(down));
        // on the trading-day scale the end labels name the first and last bar
        SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
        for (String end : new String[] {date.format(new Date(DAY)), date.format(new Date(3 * DAY))}) {
            assertTrue(end, canvas.calls.stream().anyMatch(c -> c.startsWith("drawString " + end)));
        }
    }

    /** The filled candle body drawn around x. */
    private static String bodyAt(RecordingCanvas canvas, double x) {
        // Each call is split into the form "fillRect x y w h colour"; the body's centre, x + w/2,
        // must be within one pixel of the target x. If none matches, a failure message is returned
        // instead of null, so the caller's endsWith assertion fails and prints it.
        for (String call : canvas.calls) {
            String[] p = call.split(" ");
            if (p[0].equals("fillRect") && Math.abs(Double.parseDouble(p[1]) + Double.parseDouble(p[3]) / 2 - x) <= 1) {
                return call;
            }
        }
        return "no candle body at " + x + " in " + canvas.calls;
    }

    /** Histogram bins of 3, 6 and 3 values: bars from the zero line up to heights in that ratio, values marked along x. */
    @Test
    public void histogramBarsRiseFromZeroToTheirBinHeights() {
        HistogramChart histogram = new HistogramChart();
        List<String> calls = paintAnalysis(histogram, 1, 2, 2, 3, 3, 3, 4, 4, 5, 2.5, 3.5, 3.2).calls;
        Chart chart = histogram.getDatasets()[0];
        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        double zero = scaleOf(chart).projectY(0, area);
        // the x-axis marks its tick values under the plot
        assertTrue(String.valueOf(calls), calls.stream().map(c -> c.split(" ")).filter(v -> v[0].equals("drawLine")
                && v[1].equals(v[3]) && Double.parseDouble(v[2]) >= area.y + area.height
                && Double.parseDouble(v[1]) > area.x && Double.parseDouble(v[1]) < area.x + area.width).count() >= 2);
        // Only calls from the first save onward are scanned for bars. Each bar is outlined in the
        // default colour, and its top plus its height must land on the zero line within one pixel.
        List<Double> heights = new ArrayList<>();
        for (String call : calls.subList(calls.indexOf("save"), calls.size())) {
            String[] v = call.split(" ");
            if (v[0].equals("drawRect") && v[5].equals(StatisticsChart.defaultColor.toString())) {
                assertEquals(call, zero, Double.parseDouble(v[2]) + Double.parseDouble(v[4]), 1);
                heights.add(Double.parseDouble(v[4]));
            }
        }
        assertEquals(String.valueOf(calls), 3, heights.size());
        // The middle bin holds 6 values and the outer bins 3 each, so the middle bar is twice as
        // tall, within 2 px.
        assertEquals(2 * heights.get(0), heights.get(1), 2);
        assertEquals(heights.get(0), heights.get(2), 1);
    }

    /** A box plot of one series draws its box: the single x gets a range with a width. */
    @Test
    public void boxPlotOfOneSeriesDrawsItsBox() {
        // The box fill is the default colour at half alpha; the regex accepts a fillRect with any
        // coordinates that ends in that colour.
        String box = "fillRect.* " + Color2.withAlphaScale(StatisticsChart.defaultColor, 0.5);
        assertTrue(paintAnalysis(new BoxPlotChart(), 1, 2, 2, 3, 3, 3, 4, 4, 5).calls.stream().anyMatch(c -> c.matches(box)));
    }

    /** Going back to an earlier chart of an analysis keeps the later charts in their places. */
    @Test
    public void selectingAnEarlierChartKeepsTheOthers() {
        HistogramChart analysis = new HistogramChart();
        Chart first = analysis.getCurrentDataset();
        // initDataset adds a second chart and makes it the current one.
        analysis.initDataset(lib.drarivan.datastructure.datatype.DataTypes.doubleType, 1, "Second", false);
        Chart second = analysis.getCurrentDataset();
        analysis.selectDataset(0, "First");
        assertTrue(analysis.getCurrentDataset() == first);
        // Identity checks: after going back to the first chart, both slots still hold the original
        // objects, not replacements.
        assertTrue(analysis.getDatasets()[0] == first && analysis.getDatasets()[1] == second);
    }

    @Test
    public void aLineDrawnByDraggingIsPlacedAndUndoneAndRedone() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        paint(chart);
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        AxisBinding binding = (AxisBinding) plot.getBindings().get(0);
        DrawingContext context = new DrawingContext(chart, plot, binding);
        AxisMapping mapping = context.getBounds();
        DrawingTool tool = new DrawingTool(LinePattern.class);

        // unmapX and unmapY turn data into pixels. The press goes at day 2, value 11, and the drag
        // and release at day 4, value 14. Truncation to int is why the handle checks below allow
        // DAY/10 and 0.2.
        int x1 = (int) mapping.unmapX(2 * DAY), y1 = (int) mapping.unmapY(11);
        int x2 = (int) mapping.unmapX(4 * DAY), y2 = (int) mapping.unmapY(14);
        ChartMouseEvent.MouseButton primary = ChartMouseEvent.MouseButton.PRIMARY;
        tool.onMouseToolEvent(MouseAction.PRESSED, new ChartMouseEvent(chart, primary, x1, y1, 0), context);
        tool.onMouseToolEvent(MouseAction.DRAGGED, new ChartMouseEvent(chart, primary, x2, y2, 0), context);
        tool.onMouseToolEvent(MouseAction.RELEASED, new ChartMouseEvent(chart, primary, x2, y2, 0), context);

        // This is the live list, so the later isEmpty and size checks see the effects of undo and
        // redo without fetching it again.
        List elements = binding.getSeries().getElements().getElements();
        assertEquals(1, elements.size());
        ChartDrawing line = (ChartDrawing) elements.get(0);
        assertEquals(4 * DAY, line.getHandle(1).getX(), DAY / 10.0);
        assertEquals(14, line.getHandle(1).getY(), 0.2);

        UndoManager undo = chart.getZoomHandler();
        // Undo removes the new line. Redo brings it back and leaves nothing more to redo.
        undo.undo(true);
        assertTrue(elements.isEmpty());
        undo.redo();
        assertEquals(1, elements.size());
        assertFalse(undo.canRedo());
    }

    /** A legend swatch is filled with its series' colour; a placed text reads against its box. */
    @Test
    public void legendSwatchesAndTextBoxesShowTheirText() {
        Chart chart = chartOf(series(10, 12, 11, 15, 14));
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        AxisBinding binding = (AxisBinding) plot.getBindings().get(0);
        SeriesGroup group = (SeriesGroup) binding.getSeries().getGroups().get(0);
        String seriesColor = ((ChartSeries) group.getSeries().get(0)).getColor().toString();
        // The legend swatch is a fillRect in the series colour.
        assertTrue(paint(chart).calls.stream().anyMatch(c -> c.startsWith("fillRect") && c.endsWith(seriesColor)));

        DrawingContext context = new DrawingContext(chart, plot, binding);
        int x = (int) context.getBounds().unmapX(2 * DAY), y = (int) context.getBounds().unmapY(11);
        ChartMouseEvent.MouseButton primary = ChartMouseEvent.MouseButton.PRIMARY;
        DrawingTool tool = new DrawingTool(TextPattern.class);
        // A press, drag and release at one point places a text pattern, which paints the text "New
        // Text".
        for (MouseAction action : new MouseAction[] {MouseAction.PRESSED, MouseAction.DRAGGED, MouseAction.RELEASED})
            tool.onMouseToolEvent(action, new ChartMouseEvent(chart, primary, x, y, 0), context);
        List<String> calls = paint(chart).calls;
        String text = calls.stream().filter(c -> c.startsWith("drawString New Text")).findFirst().get();
        // The last fillRect before the text is taken as its box. The text colour and the box
        // colour, the last token of each call, must differ.
        String box = calls.subList(0, calls.indexOf(text)).stream().filter(c -> c.startsWith("fillRect")).reduce((a, b) -> b).get();
        assertFalse(calls.toString(), text.substring(text.lastIndexOf(' ')).equals(box.substring(box.lastIndexOf(' '))));
    }
}
