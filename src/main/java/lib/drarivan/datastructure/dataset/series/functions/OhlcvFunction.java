/*
 * Gives OHLCV-based indicators lagged access to high, low, close and volume of the series they run
 * on. Every accessor first checks that the series is an OhlcDataset and throws
 * IllegalArgumentException if it is not, then reads the bar at indexAtLag(lag). Two derived values
 * are built on these reads: true range, which needs the previous close, and typical price.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import rangeplot.OhlcDataset;

/**
 * Base class for series functions that read open/high/low/close/volume data.
 */
public abstract class OhlcvFunction extends AbstractSeriesFunction {
	/**
	 * The check runs on every accessor call, so a series of the wrong type fails the first time
	 * any value is read.
	 */
	private OhlcDataset getOhlcvSeries() {
		if(!(this.getSeries2() instanceof OhlcDataset))  
			throw new IllegalArgumentException(getLabel() + ": times series '"+this.getSeries2() +"' ist not of 'OHLCV' type ");
		return (OhlcDataset)this.getSeries2();
	}
	protected double getLow()  {
		return getLowAt(0);
	}
	/**
	 * Lag 0 is the bar the no-argument getters read; lag 1 is the bar before it, as used for the
	 * previous close in getTrueRange.
	 */
	protected double getLowAt(int lag)  {
		return getOhlcvSeries().getLow(indexAtLag(lag));
	}
	protected double getVolume() {
		return getVolumeAt(0);
	}
	protected double getVolumeAt(int lag) {
		return getOhlcvSeries().getVolume(indexAtLag(lag));
	}
	protected double getClose() {
		return getCloseAt(0);
	}
	protected double getCloseAt(int lag) {
		return getOhlcvSeries().getClose(indexAtLag(lag));
	}
	protected double getHigh() {
		return getHighAt(0);
	}
	protected double getHighAt(int lag)  {
		return getOhlcvSeries().getHigh(indexAtLag(lag));
	}
	protected SeriesFunction.FunctionSeries getHighOutput() {
		return createColumnFunction(OhlcvSeries.highColumn);
	}
	protected SeriesFunction.FunctionSeries getLowOutput() {
		return createColumnFunction(OhlcvSeries.lowColumn);
	}
	/**
	 * Example: high 12, low 10, previous close 13 gives 2, 1 and 3, so the true range is 3. A
	 * previous bar must exist.
	 */
	public double getTrueRange()  {
	 	double tr1 = Math.abs(getHigh()  - getLow());
	    double tr2 = Math.abs(getHigh()  - getCloseAt(1));
	    double tr3 = Math.abs(getLow() - getCloseAt(1));
	    double tr = Math.max(tr1, Math.max(tr2, tr3));
	    return tr;
	}
	/**
	 * Example: high 12, low 10, close 11 gives (12+10+11)/3 = 11.
	 */
	public double getTypicalPrice(int lag)  {
		return (getHighAt(lag) + getLowAt(lag)+getCloseAt(lag))/3;
	}
    public OhlcvFunction(String name, String label, boolean overlay) {
        super(name, label, overlay);
		setField(field);
	}
}
