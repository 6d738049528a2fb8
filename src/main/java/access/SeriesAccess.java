package access;

import lib.drarivan.datastructure.dataset.series.CompressedTimeSeries;
import time.Periodicity;

/**
 * A dated price series that can be shown re-barred to a coarser periodicity through its helper.
 */
public interface SeriesAccess extends app.chart2.TimeSeries {
	/**
	 * Bar prices by index.
	 */
	public static interface PriceAccess {
		double getOpen(int index);
		
		double getHigh(int index);
		
		double getLow(int index);
		
		double getClose(int index);
		
		double getVolume(int index);
	}
	
	/**
	 * Raw cell values by index.
	 */
	public static interface ValueAccess {
		Number getVolumeValue(int index);
		
		Number getDividendValue(int index);
	}
	
	CompressedTimeSeries getHelper();
	
	void applyInterval(Periodicity interval);
	
	Periodicity[] getSupportedIntervals();
}
