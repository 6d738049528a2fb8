/*
 * Feeds hand-built close series to RiskMetrics and reads single cells back from the first matrix
 * in the resulting StatisticsReport. One test checks that trailing volatility has values once the
 * history is long enough; the other checks the yearly dividend yield reductions against ratios
 * computed by hand.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import app.model.Identifier;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;

/** Risk metrics tables: trailing periods of a year and more, and the dividend yield history reducers. */
public class RiskMetricsTest {

    private static SeriesTable.TimeSeries series(Date[] dates, double[] values) {
        return new SeriesTable.TimeSeries(new Identifier("X", "Test", "X"), "CLOSE", "X", DataTypes.dateType, dates, values);
    }

    private static double cell(StatisticsReport report, String column, int row) {
        // Assumes the report's first entry is a series entry holding a MatrixSeries; the column is
        // looked up by its title and the cell read as a number.
        MatrixSeries m = (MatrixSeries) ((StatisticsReport.SeriesEntry) report.getEntries().get(0)).getSeries();
        return ((Number) m.getValue(m.findColumn(column), row)).doubleValue();
    }

    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear drops the current time of day, so each date is midnight of the given day; months
        // are zero-based, so 2 is March and 11 is December.
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    @Test
    public void trailingYearsHaveValues() {
        // three years of prices every 10 days
        int n = 110;
        Date[] dates = new Date[n];
        double[] prices = new double[n];
        for (int i = 0; i < n; i++) {
            dates[i] = new Date(i * 10 * 86400000L);
            prices[i] = 100 + 10 * Math.sin(i / 5.0) + i * 0.1;
        }
        StatisticsReport report = new StatisticsReport("R");
        // 36.5 periods per year matches one price every 10 days, so the one- and two-year windows
        // span about 36 and 73 of the 110 samples.
        RiskMetrics.addTrailingPerformance(report, new PerformanceReport(series(dates, prices), "X", 36.5, 0), false);
        // rows 1M, 3M, 6M, 1Y, 2Y, 3Y, 5Y
        for (int row = 3; row <= 4; row++)
            assertFalse(Double.isNaN(cell(report, "Volatility", row)));
    }

    @Test
    public void averageAndMinimumDividendYield() {
        Date[] divDates = {day(2020, 2, 1), day(2020, 8, 1)};
        Date[] priceDates = {day(2020, 0, 2), day(2020, 5, 1), day(2020, 11, 30)};
        StatisticsReport report = new StatisticsReport("R");
        // Two payouts of 1 in 2020 total 2; the three prices average about 63.33, giving an
        // average yield of about 0.0316.
        RiskMetrics.addDividendYield(report, series(divDates, new double[] {1, 1}), series(priceDates, new double[] {40, 50, 100}), false);
        // payout 2 over the year's average price and its highest price
        assertEquals(2 / ((40 + 50 + 100) / 3.0), cell(report, "Average Yield", 0), 1e-9);
        assertEquals(2 / 100.0, cell(report, "Min. Yield", 0), 1e-9);
        // The lowest price, 40, gives the highest yield, 0.05.
        assertEquals(2 / 40.0, cell(report, "Max. Yield", 0), 1e-9);
    }
}
