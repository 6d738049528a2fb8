package lib.drarivan.datastructure.dataset.series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import lib.drarivan.datastructure.dataset.table.Column;

import time.Periodicity;
import time.TimeUnit;

public class OhlcvSeriesTest {

    private static final long T0 = 1700000100000L; // a whole 5 minutes (UTC) past the epoch

    private static Date minute(int i) {
        return new Date(T0 + i * 60000L);
    }

    /** Price and XY/financial time series build with their time columns, and an uncompressed series yields its values. */
    @Test
    public void uncompressedSeriesYieldsItsValues() {
        new XYTimeSeries();
        new FinancialsSeries();
        OhlcvSeries s = new OhlcvSeries();
        assertEquals(0, s.getDoubleValues(false, OhlcvSeries.closeColumn).length);
        assertNull(s.getDateRange());
        s.putBar(minute(2), 10, 12, 9, 11, 100);
        s.putBar(minute(0), 8, 9, 7, 9, 50);
        assertFalse(s.isEmpty());
        assertArrayEquals(new double[] {9, 11}, s.getDoubleValues(false, OhlcvSeries.closeColumn), 0);
        assertEquals(minute(0), s.getDateRange().getStart());
    }

    /** Ticks merge into the bar of their interval; a compression interval re-bars the series. */
    @Test
    public void ticksMergeIntoBarsAndCompressionRebars() {
        OhlcvSeries s = new OhlcvSeries();
        s.setCalendar(new Periodicity(TimeUnit.Minute, 1));
        s.updateBar(new Date(T0 + 5000), 10, 1);
        s.updateBar(new Date(T0 + 20000), 13, 2);
        s.updateBar(new Date(T0 + 40000), 9, 3);
        assertEquals(1, s.size());
        assertArrayEquals(new double[] {10, 13, 9, 9, 3}, new double[] {s.getOpen(0), s.getHigh(0), s.getLow(0), s.getClose(0), s.getVolume(0)}, 0);
        for (int i = 1; i < 10; i++)
            s.putBar(minute(i), 10 + i, 20 + i, 5 + i, 11 + i, 1);
        s.applyInterval(new Periodicity(TimeUnit.Minute, 5));
        CompressedTimeSeries bars = s.getHelper();
        assertEquals(2, bars.size());
        assertEquals(minute(5), bars.getDate(1));
        assertArrayEquals(new double[] {15, 29, 10, 20, 5}, new double[] {bars.getOpen(1), bars.getHigh(1), bars.getLow(1), bars.getClose(1), bars.getVolume(1)}, 0);
        assertEquals(10, s.size());
    }

    /** Reset removes bars whose prices are inconsistent or all zero. */
    @Test
    public void resetRemovesInvalidBars() {
        OhlcvSeries s = new OhlcvSeries();
        s.putBar(minute(0), 10, 12, 9, 11, 1);
        s.putBar(minute(1), 10, 9, 12, 11, 1);
        s.putBar(minute(2), 0, 0, 0, 0, 1);
        s.putBar(minute(3), 11, 13, 10, 12, 1);
        s.onReset();
        assertEquals(2, s.size());
        assertEquals(minute(3), s.getDate(1));
    }

    /** Daily bars annualize over trading days unless the series trades on Sundays; other intervals use their periods per year. */
    @Test
    public void annualizationFollowsTheCalendar() {
        long monday = 1699876800000L, day = 86400000L; // 2023-11-13 12:00 UTC
        OhlcvSeries s = new OhlcvSeries();
        s.setCalendar(new Periodicity(TimeUnit.Day, 1));
        for (int i = 0; i < 5; i++)
            s.putBar(new Date(monday + i * day), 10, 12, 9, 11, 1);
        assertEquals(252, s.getAnnualizationFactor(), 0);
        s.putBar(new Date(monday - day), 10, 12, 9, 11, 1);
        assertEquals(365, s.getAnnualizationFactor(), 0);
        s.setCalendar(new Periodicity(TimeUnit.Week, 1));
        assertEquals(52, s.getAnnualizationFactor(), 0);
    }

    /** Dividends load onto the bars of the same date (others are dropped) and adjust earlier closes. */
    @Test
    public void dividendsAlignToBarsAndAdjustCloses() {
        OhlcvSeries s = new OhlcvSeries();
        s.putBar(minute(0), 100, 100, 100, 100, 1);
        s.putBar(minute(1), 100, 100, 100, 100, 1);
        FinancialsSeries dividends = new FinancialsSeries();
        dividends.addColumns(FinancialsSeries.Dividends.DIVIDEND_COLUMNS);
        Column[] cols = { FinancialsSeries.REPORT_DATE, FinancialsSeries.Dividends.EX_DIVIDEND_DATE, FinancialsSeries.Dividends.DIVIDEND_PER_SHARE };
        dividends.addRowToColumns(cols, new Object[] { minute(1), minute(1), 2.0 });
        dividends.addRowToColumns(cols, new Object[] { minute(7), minute(7), 5.0 });
        s.loadDividends(dividends, false);
        assertEquals(2, s.size());
        assertArrayEquals(new double[] {98, 100}, s.getAdjustedCloses(), 1e-9);
    }
}
