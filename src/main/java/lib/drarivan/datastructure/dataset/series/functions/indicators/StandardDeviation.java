/*
 * Writes the standard deviation of the input over the last Period bars, default 10, into a series
 * drawn as a line in its own panel.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class StandardDeviation extends AbstractSeriesFunction
{
	Parameter		period;
	FunctionSeries	sd;

	@Override
	protected void calculate()
	{
		int period = this.period.getInteger();

		// Waits for a full window, so the first value is at index period-1, index 9 with the
		// default.
		if (this.getCurrentIndex() < period - 1) { return; }
		this.setCurrentValue(this.sd, this.standardDeviation(this.createFieldFunction(), period));
	}

	public StandardDeviation()
	{
		super("SD", "Standard Deviation", true);

		this.period = this.addParameter("Period", ColumnType.shortType, 10);
		this.sd = this.addVariableFunction("Standard Deviation", PlotStyle.Line);
	}
}
