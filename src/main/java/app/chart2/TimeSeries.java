/*
 * Adds a date for each point index to a chart series of x and y values.
 */
package app.chart2;

import java.util.Date;

public interface TimeSeries extends ChartSeries {

    Date getDate(int index);
}
