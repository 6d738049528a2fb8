package boxplot;

/**
 * One labelled box per index: quartiles, mean, median, whisker limits and outliers.
 */
public interface BoxDataset extends app.chart2.ChartSeries {
	String getLabel(int index);
	
	double getQ1(int index);
	
	double getMedian(int index);
	
	double getQ3(int index);
	
	double getMean(int index);
	
	double getLowerLimit(int index);
	
	double getUpperLimit(int index);
	
	double[] getOutliers(int index);
}
