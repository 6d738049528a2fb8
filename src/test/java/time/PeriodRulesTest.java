/*
 * Checks periodicity parsing and ordering, bar alignment and stepping, and month bucketing over a
 * date range. at parses in the default zone, and the expected times are UTC wall clock. So the
 * last two tests switch the default zone to UTC around their work and restore it in finally.
 */
package time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class PeriodRulesTest {

    private static Date at(String text) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getDefault());
        return f.parse(text);
    }

    /** A periodicity written with toString reads back equal (datasource mappings key on it) and orders by length. */
    @Test
    public void periodicityRoundTripsAndOrdersByLength() {
        Periodicity quarter = new Periodicity(TimeUnit.Month, 3, "1 Quarter");
        assertEquals(quarter, Periodicity.parse(quarter.toString()));
        assertEquals(new Periodicity(TimeUnit.Hour, 2), Periodicity.parse("2 Hours"));
        // Ordering goes by length: 4 hours is shorter than 1 day, and 3 months is longer than 1.
        assertTrue(new Periodicity(TimeUnit.Hour, 4).compareTo(new Periodicity(TimeUnit.Day, 1)) < 0);
        assertTrue(quarter.compareTo(new Periodicity(TimeUnit.Month, 1)) > 0);
    }

    /** A 5-minute bar starts on the 5-minute mark and each step moves a whole bar, not one minute. */
    @Test
    public void barsAlignToQuantityAndStepByIt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            DateUtils bar = new DateUtils(at("2024-03-05 10:07").getTime(), new Periodicity(TimeUnit.Minute, 5));
            // 10:07 falls in the bar that starts at the 5-minute mark 10:05. Advancing by the
            // Minute unit moves the whole quantity of 5, to 10:10.
            assertEquals(at("2024-03-05 10:05").getTime(), bar.getStartTime());
            assertEquals(at("2024-03-05 10:10").getTime(), bar.getEndTime(5));
            assertEquals(at("2024-03-05 10:10").getTime(), bar.advance(TimeUnit.Minute));
            DateUtils quarter = new DateUtils(at("2024-05-20 12:00").getTime(), new Periodicity(TimeUnit.Month, 3));
            // May 20 lies in the quarter that starts April 1, so the time snaps back to 00:00 on
            // that day, and one step lands on July 1.
            assertEquals(at("2024-04-01 00:00").getTime(), quarter.getTime());
            assertEquals(at("2024-07-01 00:00").getTime(), quarter.advance(TimeUnit.Month));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Monthly buckets hand back indexes into the whole array, only for dates within the range, dated with the month start. */
    @Test
    public void periodsVisitOnlyDatesInRange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date[] dates = { at("2023-12-30 00:00"), at("2024-01-02 00:00"), at("2024-01-31 00:00"),
                    at("2024-03-01 00:00"), at("2024-03-15 00:00"), at("2024-04-02 00:00") };
            final List<Object> seen = new ArrayList<>();
            DateUtils.iterateByPeriod(dates, dates[1], dates[4], new Periodicity(TimeUnit.Month, 1), new DateUtils.PeriodVisitor() {
                @Override
                public void visit(Date[] all, Date current, int fromIndex, int toIndex) {
                    seen.add(current);
                    seen.add(fromIndex);
                    seen.add(toIndex);
                }
            });
            // Only indexes 1 to 4 (Jan 2 to Mar 15) are in range, so Dec 30 and Apr 2 are skipped.
            // January yields 1 and 2 and March yields 3 and 4, so toIndex is the inclusive last
            // index. February holds no date and gets no visit, and each current date is the
            // month's first day.
            assertArrayEquals(new Object[] { at("2024-01-01 00:00"), 1, 2, at("2024-03-01 00:00"), 3, 4 }, seen.toArray());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
