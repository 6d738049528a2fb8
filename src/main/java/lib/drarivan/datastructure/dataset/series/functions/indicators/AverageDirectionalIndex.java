/*
 * Computes directional indicators from OHLCV bars. Each bar after the first stores true range and
 * positive and negative directional movement in intermediate series. Once DI length bars have
 * passed, those are smoothed with WSMA moving averages to give DI+, DI- and DX, and once DX holds
 * ADX smoothing values, DX is smoothed again into ADX.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;

public class AverageDirectionalIndex extends OhlcvFunction {
	Parameter diLength     = addParameter("DI Lengths", DataTypes.shortType, 14);
	Parameter adxSmoothing = addParameter("ADX Smoothing", DataTypes.shortType, 14);
	FunctionSeries	diMinus = addWeightedVariableFunction("DI-N", AbstractFunction.PlotStyle.Line, redColor, 1.0f);
	FunctionSeries	diPlus  = addWeightedVariableFunction("DI-P", AbstractFunction.PlotStyle.Line, greenColor, 1.0f);
	FunctionSeries	adx     = addWeightedVariableFunction("ADX", AbstractFunction.PlotStyle.Line, indigoColor, 2.0f);
	/**
	 * Intermediate series fetched with getVariable instead of being added as styled outputs.
	 */
	FunctionSeries 	trueRange = getVariable("TR");
	FunctionSeries 	dmPlus    = getVariable("DM-P");
	FunctionSeries 	dmMinus   = getVariable("DM-N");
	FunctionSeries 	dx        = getVariable("DX");	
	@Override
	protected void calculate() {
		// Bar 0 has no previous high, low or close to compare against.
		if(getCurrentIndex() == 0) return;
		
		double upMove     = getHigh()-  getHighAt(1);
		double downMove   = getLowAt(1) - getLow();

		setCurrentValue(trueRange, getTrueRange());
		// Only the larger move counts, and a negative one becomes 0. Example: high up 1 and low
		// down 1 are equal, so both movements are 0.
		setCurrentValue(dmPlus, (upMove>downMove)?Math.max(upMove, 0) : 0);
		setCurrentValue(dmMinus,(downMove>upMove)?Math.max(downMove,0) : 0);
		
		int rangeSize = diLength.getInteger();
		
		// Warm-up: the smoothed values need DI length bars of movement data first.
		if(getCurrentIndex() < rangeSize) 			
			return;

		// Each of the three intermediate series gets its own WSMA of DI length, read at the
		// current date.
		double ma_TR 	     = resolveFunction("MA", trueRange,     "WSMA", diLength).getVariable("MA").valueAt(getCurrentDate());
		double ma_Plus_DM    = resolveFunction("MA", dmPlus,  "WSMA", diLength).getVariable("MA").valueAt(getCurrentDate());
		double ma_Minus_DM   = resolveFunction("MA", dmMinus, "WSMA", diLength).getVariable("MA").valueAt(getCurrentDate());
		double diPlusValue   = (ma_Plus_DM/ma_TR)*100;
		double diMinusValue  = (ma_Minus_DM/ma_TR)*100;
		double sum  = (diPlusValue+diMinusValue);

		setCurrentValue(diPlus,  diPlusValue);
		setCurrentValue(diMinus, diMinusValue);
		// Example: DI+ 30 and DI- 10 give 20*100/40 = 50; a zero sum divides by 1 instead, giving
		// 0.
		setCurrentValue(dx,  (Math.abs(diPlusValue-diMinusValue)*100) /  (sum==0?1:sum));
		 
		rangeSize = adxSmoothing.getInteger();
		// Waits until the DX series itself holds ADX smoothing values, not just until a given bar
		// index is reached.
		if(sizeOf(dx) < rangeSize) return;
		
		double adxValue = resolveFunction("MA", dx,  "WSMA", adxSmoothing).getVariable("MA").valueAt(getCurrentDate());

		setCurrentValue(adx, adxValue);
	}
    public AverageDirectionalIndex() {
    		super("ADX", "Average Directional Index", true);
    }
}
