/*
 * Computes a running sum of money flow volume over OHLCV bars and plots it as one green line.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;

public class AccumulationDistributionLine extends OhlcvFunction {
	SeriesFunction.FunctionSeries adl = 	addWeightedVariableFunction("ADL",  AbstractFunction.PlotStyle.Line, greenColor, 1.0f);
	@Override
	protected void calculate() {
		// Multiplier example: close 12, high 12, low 10 gives (2 - 0)/2 = 1; close 11 gives 0.
		// When high equals low the division yields NaN or infinity.
		double mfm = (getClose()  - getLow()  - (getHigh() - getClose()) ) / (getHigh() - getLow());
		double mfv = mfm * getVolume();
		double adlv = 0.0;
		// A NaN or infinite flow adds nothing, so a bar with high equal to low leaves the line
		// flat.
		if (Double.isNaN(mfv) || Double.isInfinite(mfv))
	            adlv = 0.0;
		else
	            adlv = mfv;
		double previousValue = 0.0;
	
		// Bar 0 starts the sum at zero; each later bar adds to the previous ADL value.
		if(getCurrentIndex() != 0 )
	       	previousValue = getPreviousValue(adl);

	    setCurrentValue(adl, previousValue + adlv);
	}
    	public AccumulationDistributionLine() {
		super("ADL", "Accumulation Distribution Line", true);
    	}
}
