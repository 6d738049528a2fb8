/*
 * Builds a date-range row with UiHelper.createRangeSeekRow over a span that ends at a fixed
 * midnight, and captures the min and max its listener reports into a two-slot array. It then
 * clicks preset labels and compares the reported start with a Calendar moved back from the end by
 * the same amount.
 */
package org.drarivan.app.components;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.findText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Calendar;

import lib.drarivan.datastructure.datatype.TimeType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The date-range row's presets reach back from the last date. */
@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {

    @Test
    public void rangePresetsMoveTheStartBackFromTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar end = Calendar.getInstance();
        end.set(2024, Calendar.JUNE, 14, 0, 0, 0);
        end.set(Calendar.MILLISECOND, 0);
        // The lower bound lies twenty 366-day years before the end, so both presets tried here
        // fall inside the range.
        long first = end.getTimeInMillis() - 20L * 366 * 24 * 3600 * 1000;
        long[] range = new long[2];
        ViewGroup row = UiHelper.createRangeSeekRow(activity, "Range", new TimeType(), first, end.getTimeInMillis(), first, end.getTimeInMillis(),
                (bar, min, max) -> { range[0] = ((Number) min).longValue(); range[1] = ((Number) max).longValue(); });

        // Cloning leaves end unchanged, so every preset is measured from the same instant and
        // range[1] can be checked against it.
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.MONTH, -3);
        findText(row, "3M").performClick();
        assertEquals(start.getTimeInMillis(), range[0]);
        assertEquals(end.getTimeInMillis(), range[1]);

        start = (Calendar) end.clone();
        start.add(Calendar.YEAR, -10);
        findText(row, "10Y").performClick();
        assertEquals(start.getTimeInMillis(), range[0]);
    }
}
