/*
 * Checks the report's annualized volatility and maximum drawdown for one five-point daily series
 * against values worked out in the test itself.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

import app.model.Identifier;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.SeriesTable;

/** Annualized performance of a price series: volatility and maximum drawdown against values computed here. */
public class PerformanceReportTest {

    @Test
    public void volatilityAndMaximumDrawdown() {
        double[] prices = {100, 110, 99, 104.5, 88};
        Date[] dates = new Date[prices.length];
        // Dates are one day apart starting at the epoch, so the five prices give four daily
        // returns.
        for (int i = 0; i < dates.length; i++) dates[i] = new Date(i * 86400000L);
        SeriesTable.TimeSeries s = new SeriesTable.TimeSeries(new Identifier("X", "Test", "X"), "CLOSE", "X",
                DataTypes.dateType, dates, prices);

        PerformanceReport report = new PerformanceReport(s, "X", 252, 0);

        double[] r = {0.1, -0.1, 104.5 / 99 - 1, 88 / 104.5 - 1};
        // The squared spread is divided by 3, one less than the four returns, so the expected
        // value is the sample standard deviation times the square root of the 252 periods per year
        // passed to the report.
        double mean = (r[0] + r[1] + r[2] + r[3]) / 4, ss = 0;
        for (double x : r) ss += (x - mean) * (x - mean);
        assertEquals(Math.sqrt(ss / 3) * Math.sqrt(252), report.getVolatilities()[0], 1e-9);
        // peak 110, trough 88
        assertEquals(88.0 / 110 - 1, report.getMaxDrawdowns()[0], 1e-9);
    }
}
