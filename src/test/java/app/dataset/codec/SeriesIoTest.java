/*
 * Round-trips a price series through two stores. writeSeries puts the series' description into a
 * DOM element, and readSeries turns that element back into a new series. saveCsv writes the bars
 * as CSV, and loadCsv loads them into the series that was read back. Identifier, name, data
 * source, periodicity and bars are then compared one by one against the original.
 */
package app.dataset.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.model.Identifier;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import time.Periodicity;
import time.TimeUnit;

public class SeriesIoTest {

    /** A stored price series reads back with its type, name, data source, interval and bars. */
    @Test
    public void priceSeriesStoresAndLoads() throws Exception {
        OhlcvSeries s = new OhlcvSeries();
        s.setIdentifier(new Identifier("AAPL", "YAHOO", "Apple"));
        s.setName("history");
        s.setDataSource(Identifier.of("YAHOO", "PROVIDER"));
        s.setCalendar(new Periodicity(TimeUnit.Minute, 5));
        // The two bar times are 300,000 ms apart, one five-minute step, which matches the
        // periodicity set above.
        s.putBar(new Date(1700000100000L), 10, 12, 9, 11, 100);
        s.putBar(new Date(1700000400000L), 11, 13, 10, 12.5, 50);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("dataset"));
        new SeriesIo().writeSeries(root, s);
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        SeriesIo.saveCsv(s, null, csv);

        DataSeries[] read = new SeriesIo().readSeries(root);
        OhlcvSeries back = (OhlcvSeries) read[0];
        // The CSV is loaded into the series that readSeries returned, so the date and close checks
        // below test both stores together.
        SeriesIo.loadCsv(back, null, new ByteArrayInputStream(csv.toByteArray()));
        assertEquals(s.getIdentifier(), back.getIdentifier());
        assertEquals("history", back.getName());
        assertEquals(Identifier.of("YAHOO", "PROVIDER"), back.getDataSource());
        assertEquals(new Periodicity(TimeUnit.Minute, 5), back.getCalendar());
        assertEquals(new Date(1700000400000L), back.getDate(1));
        // A delta of 0: the closes 11 and 12.5 must come back exactly.
        assertArrayEquals(new double[] {11, 12.5}, back.getDoubleValues(false, OhlcvSeries.closeColumn), 0);
    }
}
