/*
 * Computes the Commodity Channel Index from typical price. Each bar stores its typical price in an
 * intermediate series; once a full period of values exists, CCI is the distance from the period
 * mean divided by the scaled mean absolute deviation.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;

public class CommodityChannelIndex extends OhlcvFunction {
   	Parameter period    = addParameter("Period", DataTypes.shortType, 14);
   	FunctionSeries cci  	  = addWeightedVariableFunction("CCI", AbstractFunction.PlotStyle.Line, greenColor, 1.0f);
	FunctionSeries typicalPrice = getVariable("TP");

   	@Override
   	protected void calculate() {
		int rangeSize = period.getInteger();

		double tp = getTypicalPrice(0);
		// Stored before the warm-up check, so the window is already full when the first CCI is
		// computed.
		setCurrentValue(typicalPrice, tp);
		// Indices 0 to period-1 hold a full window, so with period 14 the first value appears at
		// index 13.
		if(getCurrentIndex() < rangeSize-1) return;

		// scale factor applied to the mean absolute deviation
		double scaleValue = 0.015;
		// Example: TP 105, mean 100, mean absolute deviation 5 gives 5 / 0.075 ≈ 66.67.
		tp = ((tp - meanOverLags(typicalPrice, rangeSize)) / (meanAbsDeviation(typicalPrice, rangeSize) *  scaleValue));
		setCurrentValue(cci, tp );
	}
	public CommodityChannelIndex() {
		super("CCI", "Commodity Channel Index", true);
	}
}
