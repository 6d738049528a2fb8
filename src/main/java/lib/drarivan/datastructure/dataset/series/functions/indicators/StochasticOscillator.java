/*
 * Computes a stochastic oscillator. K places the current low within the range from the lowest low
 * to the highest high of the last K-Period bars, as a percent, and D is the mean of the last
 * D-Period K values. onStep registers the value 50 and the buy/sell zone range.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class StochasticOscillator extends OhlcvFunction
{
	Parameter		kPeriod;
	Parameter		dPeriod;
	Parameter		buyZone;
	Parameter		sellZone;
	FunctionSeries	k;
	FunctionSeries	d;

	@Override
	protected void onStep()
	{
		this.addValue(50);
		this.addRange(this.buyZone.getInteger(), this.sellZone.getInteger());
	}

	@Override
	protected void calculate()
	{
		int kPeriod = this.kPeriod.getInteger();
		int dPeriod = this.dPeriod.getInteger();

		// The minimum comes from the low series and the maximum from the high series, each over
		// kPeriod lags.
		double min = this.minOverLags(this.getLowOutput(), kPeriod);
		double max = this.maxOverLags(this.getHighOutput(), kPeriod);

		// Low 12 with min 10 and max 20 gives (12-10)/(20-10)*100 = 20. If max equals min the
		// division gives NaN or infinity.
		this.setCurrentValue(this.k, (this.getLow() - min) / (max - min) * 100);
		// D averages K including the value just written, so K must be set before this line.
		this.setCurrentValue(this.d, this.meanOverLags(this.k, dPeriod));
	}

	public StochasticOscillator()
	{
		super("STOCH", "Stochastic Oscillator", true);

		this.kPeriod = this.addParameter("K-Period", ColumnType.shortType, 5);
		this.dPeriod = this.addParameter("D-Period", ColumnType.shortType, 3);
		this.buyZone = this.addParameter("Buy Zone", ColumnType.doubleType, 30);
		this.sellZone = this.addParameter("Sell Zone", ColumnType.doubleType, 70);
		this.k = this.addWeightedVariableFunction("K", PlotStyle.Line, indigoColor, 1.0F);
		this.d = this.addWeightedVariableFunction("D", PlotStyle.Line, redColor, 1.0F);
	}
}
