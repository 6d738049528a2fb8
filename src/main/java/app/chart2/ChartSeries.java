/*
 * Gives indexed x and y access, a length, and a write lock that guards reads of the series.
 */
package app.chart2;

import java.util.concurrent.locks.Lock;

import chart.series.SeriesData;

public interface ChartSeries extends SeriesData {
    double getY(int index);

    double getX(int index);

    int length();

    Lock getWriteLock();

    @Override
    String getName2();
}
