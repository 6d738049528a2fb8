/*
 * Checks that a chart template registry is written as XML by LayoutXmlFile and read back as an
 * equal layout. The registry holds one time series drawn as a line, with a line drawing on top.
 * The serializer chain is a LayoutSerializer and a DrawingCodec wrapped in a ChartSerializer. The
 * LayoutSerializer's lookup resolves the dataset identifier to the dataset built here. Because of
 * that lookup, the layer that is read back must point at the very same series object, not a copy.
 * The test also checks the registry identifier, the default name, the chart type, the style name
 * and the drawing's end handle.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.dataset.Dataset;
import app.dataset.codec.LayoutSerializer;
import app.model.Identifier;
import chart.Chart;
import chart.series.ChartSeries;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

/** A dataset's chart layout written as XML and read back. */
public class LayoutXmlFileTest {

    /**
     * The series collection of the first binding on the first plot; the original chart and the
     * chart read back are both probed through this same path.
     */
    private static SeriesCollection collectionOf(Chart chart) {
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        return ((AxisBinding) plot.getBindings().get(0)).getSeries();
    }

    @Test
    public void layoutWithSeriesAndLineDrawingSurvivesARoundTrip() throws Exception {
        XYTimeSeries series = new XYTimeSeries("Close");
        series.setName("CLOSE");
        for (int i = 1; i <= 5; i++) {
            series.addValue(new Date(86_400_000L * i), 10 + i);
        }
        Identifier id = series.getIdentifier();
        final Dataset dataset = new Dataset(id);
        dataset.addSeries(series);

        ChartTemplateRegistry registry = new ChartTemplateRegistry(id);
        Chart chart = registry.createTemplate(series, "HISTORICAL");
        // Set after the template is created, so the check on the read registry shows the default
        // name is stored.
        registry.setDefaultName("HISTORICAL");
        LinePattern line = new LinePattern();
        // The endpoints are day 1 at value 11 and day 4 at value 14, with x in milliseconds.
        line.setEndpoints(86_400_000L, 11, 86_400_000L * 4, 14);
        collectionOf(chart).getElements().addElement(line);

        DrawingCodec drawings = new DrawingCodec();
        // The lookup returns the dataset only for its own identifier and null for any other key,
        // so only that one dataset can be resolved.
        LayoutXmlFile file = new LayoutXmlFile(new ChartSerializer(
                new LayoutSerializer(drawings, key -> key.equals(id) ? dataset : null), drawings));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.writeEntity(registry, null, out);

        ChartTemplateRegistry read = (ChartTemplateRegistry) file.readEntity(null,
                new ByteArrayInputStream(out.toByteArray()));
        assertEquals(id, read.getIdentifier());
        assertEquals("HISTORICAL", read.getDefaultName());
        Chart copy = read.getDefaultTemplate();
        assertEquals("TIMESERIES", copy.getChartTypeName());

        SeriesCollection collection = collectionOf(copy);
        ChartSeries layer = (ChartSeries) ((SeriesGroup) collection.getGroups().get(0)).getSeries().get(0);
        // assertSame: the layer must hold the original series object, reached through the lookup,
        // not a deserialised copy.
        assertSame(series, layer.getData());
        assertEquals("Line", layer.getChartStyle().getName());

        assertEquals(1, collection.getElements().getElements().size());
        ChartDrawing drawing = (ChartDrawing) collection.getElements().getElements().get(0);
        assertTrue(drawing instanceof LinePattern);
        // Handle 1 is the second endpoint, and it must come back exactly, with a delta of 0.
        assertEquals(86_400_000L * 4, drawing.getHandle(1).getX(), 0);
        assertEquals(14, drawing.getHandle(1).getY(), 0);
    }
}
