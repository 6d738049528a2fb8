/*
 * Checks that indicators added to one chart survive being saved as an XML template and applied to
 * a second chart over the same bars. The test adds an RSI with a changed parameter to a chart
 * through one ChartModel's layout. It captures that chart into a second model and writes the model
 * through ChartXmlCodec into an in-memory stream. It reads the model back, applies it to a fresh
 * chart, and compares the plot count, the indicator's identifier and its changed parameter.
 */
package app.dataset.codec;

import static org.junit.Assert.assertEquals;

import app.chart.SeriesBuilder;
import app.dataset.IndicatorRegistry;
import app.model.Identifier;
import chart.Chart;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** A chart's indicators saved as a template file and loaded onto another chart ("Save template" / "Load template"). */
public class ChartTemplateTest {

    /**
     * Draws only the price series as a line, so any further plot or function on the chart comes
     * from an applied layout.
     */
    private static Chart chartOf(OhlcvSeries bars) {
        Chart chart = SeriesBuilder.createChartFor(bars);
        SeriesBuilder.addSeries(chart, bars, null, "Line", false, false);
        return chart;
    }

    @Test
    public void indicatorsAndTheirParametersComeBackOnAnotherChart() throws Exception {
        OhlcvSeries bars = new OhlcvSeries();
        bars.setName("BARS");
        for (int i = 1; i <= 10; i++) {
            // Ten bars one day (86,400,000 ms) apart, with prices rising by one per bar, give the
            // indicator data to compute on.
            bars.putBar(new Date(86_400_000L * i), 10 + i, 11 + i, 9 + i, 10.5 + i, 100);
        }
        Chart chart = chartOf(bars);
        SeriesFunction rsi = IndicatorRegistry.createIndicator("RSI");
        // Parameter 1 is set to 3, so the final check can tell this value apart after the round
        // trip.
        rsi.getAllParameters()[1].setValue(3L);
        ChartModel added = new ChartModel(new Identifier("a", "functions", "a"));
        added.addFunction(rsi.getIdentifier(), rsi.getSets());
        added.applyLayout(chart, bars.getIdentifier(), false);

        ChartModel template = new ChartModel(new Identifier("Mine", "functions", "Mine"));
        // Fills the template from the chart as it now stands, with the indicator included.
        template.setChart(chart, bars.getIdentifier());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ChartXmlCodec().writeEntity(template, null, out);
        ChartModel read = (ChartModel) new ChartXmlCodec().readEntity(null, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(template.getIdentifier(), read.getIdentifier());

        Chart other = chartOf(bars);
        read.applyLayout(other, bars.getIdentifier(), true);
        // Two plots: the price plot plus one that applying the read template added.
        assertEquals(2, other.getPlots().size());
        List functions = AbstractFunction.collectFunctions(other);
        assertEquals(1, functions.size());
        SeriesFunction copy = (SeriesFunction) functions.get(0);
        assertEquals(rsi.getIdentifier(), copy.getIdentifier());
        // Read through Number, so the check holds whichever numeric type the codec restores the
        // value as.
        assertEquals(3L, ((Number) copy.getAllParameters()[1].getValue()).longValue());
    }
}
