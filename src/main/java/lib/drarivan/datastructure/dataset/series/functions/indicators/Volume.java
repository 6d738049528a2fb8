/*
 * Copies each bar's volume into a series drawn as bars in its own panel; onStep registers that
 * series through registerSeries.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;

public class Volume extends OhlcvFunction
{
	FunctionSeries volume;

	@Override
	protected void onStep()
	{
		this.registerSeries(this.volume);
	}

	@Override
	protected void calculate()
	{
		// There is no warm-up check, so every bar gets a value, including index 0.
		this.setCurrentValue(this.volume, this.getVolume());
	}

	public Volume()
	{
		super("Volume", "Volume", true);

		this.volume = this.addVariableFunction("Volume", PlotStyle.Bar);
	}
}
