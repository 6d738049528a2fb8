/*
 * Builds ten daily bars, charts them as a line, then applies a ChartModel holding an RSI and a
 * moving average, expecting the RSI in a second plot and the average over the price. After sizing,
 * refreshing and painting onto a RecordingCanvas, it counts drawLine calls by colour and by
 * whether they start below or above the second plot's title layer.
 */
package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chart.SeriesBuilder;
import app.chart.layout.ChartPlot;
import app.dataset.IndicatorRegistry;
import app.dataset.codec.ChartModel;
import app.model.Identifier;
import app.style.Color2;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;

import java.util.Date;

import org.junit.Test;

/** Indicators added to a chart: an oscillator in a pane of its own, an average over the price; both drawn. */
public class IndicatorChartTest {
    private static final long DAY = 86_400_000L;

    @Test
    public void indicatorsAreAddedToTheChartAndDrawnInTheirColours() {
        OhlcvSeries bars = new OhlcvSeries();
        bars.setName("BARS");
        double[] close = {10, 11, 10.5, 12, 13, 12.5, 14, 13.5, 15, 16};
        // Each bar opens and closes at close[i], with high and low one above and below and volume
        // 100; dates run one day apart from one day past the epoch.
        for (int i = 0; i < close.length; i++)
            bars.putBar(new Date(DAY * (i + 1)), close[i], close[i] + 1, close[i] - 1, close[i], 100);
        Chart chart = SeriesBuilder.createChartFor(bars);
        SeriesBuilder.addSeries(chart, bars, null, "Line", false, false);

        SeriesFunction rsi = IndicatorRegistry.createIndicator("RSI");
        // Sets the RSI parameter at index 1 to 3, the period the segment counts below rely on.
        rsi.getAllParameters()[1].setValue(3L);
        SeriesFunction ma = IndicatorRegistry.createIndicator("MA");
        ma.getAllParameters()[2].setValue(3L);
        ChartModel template = new ChartModel(new Identifier("t", "functions", "t"));
        template.addFunction(rsi.getIdentifier(), rsi.getSets());
        template.addFunction(ma.getIdentifier(), ma.getSets());
        // Applying the template is what adds both functions to the chart; until then it holds only
        // the price plot.
        template.applyLayout(chart, bars.getIdentifier(), false);

        // The price plot plus a single extra pane: the average must share the price plot rather
        // than open its own.
        assertEquals(2, chart.getPlots().size());
        assertEquals(2, AbstractFunction.collectFunctions(chart).size());
        // The chart is sized before refreshing data and layout, so the plots are laid out into a
        // 600 by 400 area.
        chart.setBounds(0, 0, 600, 400);
        chart.refreshAll();
        chart.refreshLayout();
        RecordingCanvas canvas = ChartEngineTest.paint(chart);

        ChartPlot pane = (ChartPlot) chart.getPlots().get(1);
        double top = pane.getTitleLayer().getBounds().y;
        int rsiLines = 0, maLines = 0;
        for (String call : canvas.calls) {
            // Each drawLine record splits into name, x1, y1, x2, y2 and colour, so p[2] is the
            // rounded start y and p[5] the colour.
            String[] p = call.split(" ");
            if (!p[0].equals("drawLine")) continue;
            if (p[5].equals(Color2.fromHex("#D32F2F").toString()) && Double.parseDouble(p[2]) >= top) rsiLines++;
            if (p[5].equals(Color2.fromHex("#F57C00").toString()) && Double.parseDouble(p[2]) < top) maLines++;
        }
        // RSI(3) has values from the fourth bar, MA(3) from the third: one segment less than values each
        assertTrue("RSI segments in its pane: " + rsiLines, rsiLines >= 6);
        // Both checks are lower bounds, so other lines in the same colour and region do not fail
        // the test.
        assertTrue("MA segments over the price: " + maLines, maLines >= 7);
    }
}
