/*
 * Plots bands around a moving average of the input field. onStep registers the upper and lower
 * bands, adds the middle band only when its flag is set, and resolves the moving average for the
 * chosen smoothing and period. calculate sets middle plus and minus the standard deviation over
 * the period, scaled by the deviations parameter.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;

public class BollingerBands extends AbstractSeriesFunction {
   	FunctionSeries movingAverage;
   	Parameter period     	 = addParameter("Period", DataTypes.shortType, 20);
   	Parameter deviations 	 = addParameter("Deviations", DataTypes.doubleType, 2);
   	Parameter smoothing    	 = addChoiceParameter("Smoothing", DataTypes.textType, "SMA", MovingAverage.MA_TYPES);
   	Parameter showMiddleBand = addParameter("Show Middle-Band", DataTypes.booleanType, Boolean.FALSE);
   	
   	FunctionSeries upperBand  = addWeightedVariableFunction("Upper-Band", AbstractFunction.PlotStyle.Line, indigoColor, 1.5f);
   	FunctionSeries middleBand = addWeightedVariableFunction("Middle-Band", AbstractFunction.PlotStyle.Line, indigoColor, 1.0f);
   	FunctionSeries lowerBand  = addWeightedVariableFunction("Lower-Band", AbstractFunction.PlotStyle.Line, indigoColor, 1.5f);
    @Override
    protected void onStep() {
        registerSeries(upperBand, lowerBand);
        if (showMiddleBand.getBoolean()) {
            registerSeries(middleBand);
        }
		// Re-resolved each time onStep runs, so it uses the smoothing and period values current at
		// that moment.
		movingAverage = resolveFunction("MA", createFieldFunction(), smoothing, period).getVariable("MA");
    }
	@Override
	protected void calculate() {
		// Returns when either holds: the index is within the first period bars or the moving
		// average has no values yet.
		if(period.getInteger() >= getCurrentIndex() || movingAverage.size() == 0) return;
		int rangeSize = period.getInteger();
		
		double middle = movingAverage.valueAt(getCurrentDate());
		// Example: middle 100, standard deviation 2.5, deviations 2 gives an upper band of 105 and
		// a lower band of 95.
		double dev    = standardDeviation(createFieldFunction(),  rangeSize);
		double value 	    = dev  * deviations.getDouble();
		setCurrentValue(upperBand,  middle + value);
		// Written on every bar, even when the middle band was not registered for display.
		setCurrentValue(middleBand, middle);
		setCurrentValue(lowerBand,  middle - value);
	}
    public BollingerBands() {
    		super("BB", "Bollinger Bands", false);
    }
}
