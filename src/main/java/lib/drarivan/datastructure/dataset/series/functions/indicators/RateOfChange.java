/*
 * Writes the percent change of the input between the current bar and the bar Period bars earlier,
 * drawn as spikes in its own panel.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class RateOfChange extends AbstractSeriesFunction
{
	Parameter		period;
	FunctionSeries	roc;

	@Override
	protected void calculate()
	{
		int period = this.period.getInteger();

		// valueAtLag(period) must exist, so with the default period 1 the first value is at index
		// 1.
		if (this.getCurrentIndex() < period) { return; }
		// Current 110 against lagged 100 gives (1.1 - 1) * 100 = 10. A lagged value of 0 yields
		// infinity or NaN under double division.
		this.setCurrentValue(this.roc, (this.getValue() / this.valueAtLag(period) - 1) * 100);
	}

	public RateOfChange()
	{
		super("ROC", "Rate of Change", true);

		this.period = this.addParameter("Period", ColumnType.shortType, 1);
		this.roc = this.addVariableFunction("ROC", PlotStyle.Spike);
	}
}
