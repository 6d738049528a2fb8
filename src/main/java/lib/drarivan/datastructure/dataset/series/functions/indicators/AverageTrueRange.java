/*
 * Computes the average true range. From the second bar on, each bar's true range is stored in the
 * hidden TR variable. Once the index reaches the period, the ATR line gets the mean of TR over
 * period lags.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;

public class AverageTrueRange extends OhlcvFunction {
	Parameter   period = addParameter("Period", DataTypes.shortType, 14);
	FunctionSeries atr = addWeightedVariableFunction("ATR", AbstractFunction.PlotStyle.Line, indigoColor, 1.0f);
	FunctionSeries 	trueRange = getVariable("TR");	
	@Override
	protected void calculate() {
		int rangeSize = period.getInteger();

		// True range needs the previous close.
		if(getCurrentIndex() == 0) 			
			return;
		// TR is written before the period check, so its window is already filled when averaging
		// starts.
		setCurrentValue(trueRange, getTrueRange());
		
		// start calculate moving average at last lag date 
		if(getCurrentIndex() < rangeSize) return;
		
		double atrValue  = meanOverLags(trueRange, rangeSize);
		setCurrentValue(atr, atrValue);
	}
    public AverageTrueRange() {
    		super("ATR", "Average True Range", true);
    }
}
