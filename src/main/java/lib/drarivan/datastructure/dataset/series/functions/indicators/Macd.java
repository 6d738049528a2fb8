/*
 * Computes MACD as the difference between a fast and a slow moving average of the input field, a
 * signal line that averages the MACD series, and a histogram of their difference. onStep adds a
 * zero line and resolves both averages with the chosen smoothing. calculate waits for the longer
 * period, then for enough MACD values to smooth into the signal.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;

public class Macd extends AbstractSeriesFunction {
	FunctionSeries  slowEma , fastEma;
	Parameter fastPeriod  = addParameter("Fast", DataTypes.shortType, 12);
	Parameter slowPeriod  = addParameter("Slow", DataTypes.shortType, 26);
	Parameter signalPeriod  = addParameter("Signal", DataTypes.shortType, 9);
	Parameter smoothing   = addChoiceParameter("Smoothing", DataTypes.textType, "EMA", MovingAverage.MA_TYPES);

	FunctionSeries histogram  = addWeightedVariableFunction("Histogram", AbstractFunction.PlotStyle.Bar, silverColor, 1.0f);
	FunctionSeries signal,  macd;
    @Override
    protected void onStep() {
		addValue(0.0);
		slowEma = resolveFunction("MA", field,  smoothing,  slowPeriod).getVariable("MA");
		fastEma = resolveFunction("MA", field,  smoothing,  fastPeriod).getVariable("MA");
	}
	@Override
	protected void calculate() {
		int maxRange = Math.max(slowPeriod.getInteger(), fastPeriod.getInteger());
		// With the defaults 12 and 26, the first MACD value comes at index 25.
		if (getCurrentIndex() < maxRange-1) 		return;
		
		double slowMA  = slowEma.valueAt(getCurrentDate());
		double fastMA  = fastEma.valueAt(getCurrentDate());
		double macdValue   = fastMA - slowMA;
		setCurrentValue(macd, macdValue);

		// The signal needs signal-period MACD values, so with the defaults it first appears at
		// index 33.
		if(sizeOf(macd) < signalPeriod.getInteger() ) return;
		
		double signalValue  = resolveFunction("MA", macd, smoothing, signalPeriod).getVariable("MA").valueAt(getCurrentDate());
		setCurrentValue(signal, signalValue);
		// Example: MACD 2 and signal 1.5 give a histogram of 0.5.
		setCurrentValue(histogram, macdValue - signalValue);
	}
	public Macd() {
		super("MACD", "MACD", true);
		// Field initializers run before this body, so Histogram is added before Signal and MACD.
		signal  = addWeightedVariableFunction("Signal",  AbstractFunction.PlotStyle.Line, redColor, 1.0f);
		macd    = addWeightedVariableFunction("MACD",  AbstractFunction.PlotStyle.Line, indigoColor, 1.0f);
	}
}
