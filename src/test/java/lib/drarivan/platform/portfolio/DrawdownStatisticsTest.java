/*
 * Checks DrawdownStatistics.findDrawdownPeriods on short daily return series and compares
 * Cornish-Fisher risk figures under skew -0.5 and zero. Returns compound on a wealth starting at
 * 100, as the worked figures show. A drawdown still open at the last point has no recovery date.
 */
package lib.drarivan.platform.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Drawdown periods and the modified (Cornish-Fisher) risk measures. */
public class DrawdownStatisticsTest {

    @Test
    public void ongoingDrawdownTroughIsTheLastPoint() {
        Date[] dates = {new Date(0), new Date(86400000L), new Date(2 * 86400000L), new Date(3 * 86400000L)};
        // wealth 110, 99, 103.95, 83.16: the deepest point is today
        List periods = DrawdownStatistics.findDrawdownPeriods(dates, new double[] {0.1, -0.1, 0.05, -0.2});
        assertEquals(1, periods.size());
        DrawdownStatistics.DrawdownPeriod p = (DrawdownStatistics.DrawdownPeriod) periods.get(0);
        assertEquals(dates[3], p.troughDate);
        assertEquals(83.16 / 110 - 1, p.depth, 1e-9);
        assertNull(p.recoveryDate);
    }

    @Test
    public void drawdownThatStartsOnTheLastDayIsListed() {
        Date[] dates = {new Date(0), new Date(86400000L), new Date(2 * 86400000L)};
        // Wealth rises to 110 and 115.5, then falls 10% on the last day to 103.95; that one-day
        // drop is still listed, depth -0.1.
        List periods = DrawdownStatistics.findDrawdownPeriods(dates, new double[] {0.1, 0.05, -0.1});
        assertEquals(1, periods.size());
        DrawdownStatistics.DrawdownPeriod p = (DrawdownStatistics.DrawdownPeriod) periods.get(0);
        assertEquals(dates[2], p.startDate);
        assertEquals(-0.1, p.depth, 1e-9);
    }

    /** With a negative skew the modified expected shortfall lies beyond the normal one and beyond the modified VaR. */
    @Test
    public void negativeSkewDeepensTheModifiedExpectedShortfall() {
        // Only the last argument differs between the two shortfall calls; the quantile uses the
        // same inputs as the skewed shortfall.
        double shortfall = DrawdownStatistics.cornishFisherExpectedShortfall(0.05, 0, 1, 0, -0.5);
        assertTrue(shortfall < DrawdownStatistics.cornishFisherExpectedShortfall(0.05, 0, 1, 0, 0));
        assertTrue(shortfall < DrawdownStatistics.cornishFisherQuantile(0.05, 0, 1, 0, -0.5));
    }
}
