/*
 * Computes the Relative Strength Index: it averages upward and downward moves over the last Period
 * bars and maps their ratio into 0..100. onStep registers the value 50 and the range from the buy
 * zone to the sell zone, both read as integers.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class RelativeStrengthIndex extends AbstractSeriesFunction
{
	Parameter		period;
	Parameter		buyZone;
	Parameter		sellZone;
	FunctionSeries	rsi;

	@Override
	protected void onStep()
	{
		this.addValue(50);
		this.addRange(this.buyZone.getInteger(), this.sellZone.getInteger());
	}

	@Override
	protected void calculate()
	{
		int period = this.period.getInteger();
		double up = 0, down = 0;

		for (int i = 0; i < period; i++)
		{
			// Lag 0 is the current bar, so the loop reads lags 0 through period. A difference of
			// zero falls into down but adds nothing to it.
			double diff = this.valueAtLag(i) - this.valueAtLag(i + 1);

			if (diff > 0)
				up += diff;
			else
				down += Math.abs(diff);
		}

		up /= period;
		down /= period;

		// up 1.5 and down 0.5 give a ratio of 3 and an RSI of 100 - 100/4 = 75. A down of 0 with
		// up above 0 gives infinity and so 100; both 0 gives NaN.
		this.setCurrentValue(this.rsi, 100 - 100 / (1 + (up / down)));

		double buy = this.buyZone.getInteger();
		double sell = this.sellZone.getInteger();
	}

	public RelativeStrengthIndex()
	{
		super("RSI", "Relative Strength Index", true);

		this.period = this.addParameter("Period", ColumnType.shortType, 14);
		this.buyZone = this.addParameter("Buy Zone", ColumnType.doubleType, 30);
		this.sellZone = this.addParameter("Sell Zone", ColumnType.doubleType, 70);

		this.rsi = this.addWeightedVariableFunction("RSI", PlotStyle.Line, redColor, 1.0F);
	}
}
