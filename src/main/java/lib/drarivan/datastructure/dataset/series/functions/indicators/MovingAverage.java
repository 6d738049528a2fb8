/*
 * Computes a moving average of the input one bar at a time, and the Type parameter picks simple,
 * exponential, double or triple exponential, linear-weighted, or a 1/period smoothed form. The
 * constructor registers Type, Period and the single MA output. For DEMA and TEMA only, onStep
 * resolves a chain of nested EMA functions over the input, and calculate reads those chained
 * series by the current date. The EMA and WSMA branches read their own previous output, so bars
 * must be processed in index order.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class MovingAverage extends AbstractSeriesFunction
{
	Parameter					type;
	Parameter					period;
	FunctionSeries				ma;
	/**
	 * Index 0 (SMA) is the default choice in the constructor; calculate switches on these exact
	 * strings, so a new entry also needs a matching case there.
	 */
	public static final String	MA_TYPES[]	= { "SMA", "EMA", "DEMA", "TEMA", "WMA", "WSMA" };
	/**
	 * Set only for DEMA or TEMA, otherwise null; ema2 is the EMA of ema1 and ema3 the EMA of ema2,
	 * each with the same period.
	 */
	FunctionSeries				ema1;
	FunctionSeries				ema2;
	FunctionSeries				ema3;

	@Override
	protected void onStep()
	{
		String strType = this.type.getStringOrNull().trim().toUpperCase();

		boolean dema = strType.equalsIgnoreCase("DEMA");
		boolean tema = strType.equalsIgnoreCase("TEMA");

		// DEMA and TEMA are built from chained EMAs of the input
		this.ema1 = (dema || tema) ? resolveFunction("MA", this.createFieldFunction(), "EMA", this.period).getVariable("MA") : null;
		this.ema2 = (dema || tema) ? resolveFunction("MA", this.ema1, "EMA", this.period).getVariable("MA") : null;
		this.ema3 = tema ? resolveFunction("MA", this.ema2, "EMA", this.period).getVariable("MA") : null;
	}

	@Override
	protected void calculate()
	{
		int period = this.period.getInteger();
		int idx = this.getCurrentIndex();

		// Too few bars for a full window means nothing is written; with the default period 38 the
		// first value lands at index 37.
		if (idx < period - 1) { return; }

		String strType = this.type.getStringOrNull();

		switch (strType)
		{
			case "SMA":
			{
				FunctionSeries out = this.ma;
				double mean = this.meanOverLags(this.createFieldFunction(), period);
				this.setCurrentValue(out, mean);
			}
			break;
			case "EMA":
			{
				// Period 38 gives alpha 2/39, about 0.0513, so the new value weighs about 5% and
				// the previous output about 95%.
				double alpha = 2.0 / (period + 1.0);
				// the first full window is seeded with the simple mean
				double lastValue = this.getCurrentIndex() == period - 1 ? this.meanOverLags(this.createFieldFunction(), period) : this.getPreviousValue(this.ma);
				FunctionSeries out = this.ma;
				this.setCurrentValue(out, alpha * this.getValue() + (1.0 - alpha) * lastValue);
			}
			break;
			case "WSMA":
			{
				// Same recursion as EMA but with a slower weight: period 38 gives alpha 1/38,
				// about 0.0263.
				double alpha = 1.0 / period;
				double lastValue = this.getCurrentIndex() == period - 1 ? this.meanOverLags(this.createFieldFunction(), period) : this.getPreviousValue(this.ma);
				FunctionSeries out = this.ma;
				this.setCurrentValue(out, alpha * this.getValue() + (1.0 - alpha) * lastValue);
			}
			break;
			case "WMA":
			{
				double wma = this.linearWeightedAverage(this.createFieldFunction(), period);
				this.setCurrentValue(this.ma, wma);
			}
			break;
			case "DEMA":
			{
				// ema1 first has a value at period-1 and ema2 needs period values of ema1, so DEMA
				// starts at 2*period-2, index 74 for period 38.
				if (this.getCurrentIndex() < 2 * period - 2) { return; }
				double ema1 = this.ema1.valueAt(this.getCurrentDate());
				double ema2 = this.ema2.valueAt(this.getCurrentDate());
				double out = 2.0 * ema1 - ema2;
				this.setCurrentValue(this.ma, out);
			}
			break;
			case "TEMA":
			{
				// Each chained EMA adds period-1 bars of warm-up, so TEMA starts at 3*period-3,
				// index 111 for period 38.
				if (this.getCurrentIndex() < 3 * period - 3) { return; }
				double ema1 = this.ema1.valueAt(this.getCurrentDate());
				double ema2 = this.ema2.valueAt(this.getCurrentDate());
				double ema3 = this.ema3.valueAt(this.getCurrentDate());
				double out = 3.0 * ema1 - 3.0 * ema2 + ema3;
				this.setCurrentValue(this.ma, out);
			}
			break;
		}
	}

	public MovingAverage()
	{
		super("MA", "Moving Average", false);

		this.type = this.addChoiceParameter("Type", ColumnType.textType, MovingAverage.MA_TYPES[0], MovingAverage.MA_TYPES);
		this.period = this.addParameter("Period", ColumnType.shortType, 38);

		this.ma = this.addWeightedVariableFunction("MA", PlotStyle.Line, orangeColor, 1.0F);
	}
}
