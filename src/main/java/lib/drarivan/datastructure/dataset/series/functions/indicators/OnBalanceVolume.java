/*
 * Keeps a running volume total that adds the bar's volume when the low rose against the previous
 * bar, subtracts it when the low fell, and carries the total unchanged when the low is equal. The
 * first bar has no predecessor and gets no value.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;

public class OnBalanceVolume extends OhlcvFunction
{
	FunctionSeries obv;

	public OnBalanceVolume()
	{
		super("OBV", "On-Balance Volume", true);

		this.obv = this.addWeightedVariableFunction("OBV", PlotStyle.Line, indigoColor, 1.0F);
	}

	@Override
	protected void calculate()
	{
		if (this.getCurrentIndex() == 0)
			return;

		// the running total starts at zero on the second bar
		double lastObv = this.getCurrentIndex() == 1 ? 0.0 : this.getPreviousValue(this.obv);

		// For ordinary numbers exactly one of the three comparisons holds. Example: previous total
		// 500, volume 120 and a higher low give 620. If either low is NaN none holds and no value
		// is written.
		if (this.getLow() > this.getLowAt(-1))
			this.setCurrentValue(this.obv, this.getVolume() + lastObv);
		if (this.getLow() < this.getLowAt(-1))
			this.setCurrentValue(this.obv, lastObv - this.getVolume());
		if (this.getLow() == this.getLowAt(-1))
			this.setCurrentValue(this.obv, lastObv);
	}
}
