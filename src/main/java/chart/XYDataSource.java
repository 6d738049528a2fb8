package chart;

/**
 * Indexed x/y data where each x may carry several y values.
 */
public interface XYDataSource extends app.chart2.ChartSeries {
	double[] getYValues(int index);
}
