/*
 * Computes momentum as the current value minus the value period bars back, drawn as one line, with
 * onStep adding a zero reference line.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;

public class Momentum extends AbstractSeriesFunction {
   	Parameter period    = addParameter("Period", DataTypes.shortType, 5);
   	FunctionSeries momentum  = addWeightedVariableFunction("Momentum", AbstractFunction.PlotStyle.Line, redColor, 1.0f);
   	@Override
   	protected void onStep() { 
   		// Zero reference line.
   		addValue(0.0); 
   	}
	@Override
	protected void calculate() {
		int rangeSize = period.getInteger();
		// Bars before index period have no value period lags back, so no momentum is set for them;
		// with period 5 the first value lands at index 5.
		if(getCurrentIndex() < rangeSize) 	return;
		double value = getValue();
		// For a value of 105 now and 100 five bars back, momentum is 5.
		double value_nP = valueAtLag( rangeSize);
		double momentumValue = value-value_nP;
		setCurrentValue(momentum, momentumValue);
	}
    public Momentum() {
		super("Momentum", "Momentum", true);
    }
}
