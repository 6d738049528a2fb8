package rangeplot;

import time.Periodicity;

/**
 * Dated bars with open, high, low, close and volume.
 */
public interface OhlcDataset extends app.chart2.TimeSeries {
	/**
	 * Bars rebuilt from a source series at the current time frame.
	 */
	public static interface Bars extends OhlcDataset {
		boolean isNotEmpty();
		
		app.chart2.TimeSeries getSource();
		
		Periodicity getCurrentTimeFrame();
	}
	
	double getOpen(int index);
	
	double getHigh(int index);
	
	double getLow(int index);
	
	double getClose(int index);
	
	double getVolume(int index);
}
