package rangeplot;

/**
 * Points with an interval around each x and y value.
 */
public interface LabelledDataset extends app.chart2.ChartSeries {
	double getXLowerBound(int index);
	
	double getXUpperBound(int index);
	
	double getYLowerBound(int index);
	
	double getYUpperBound(int index);
}
