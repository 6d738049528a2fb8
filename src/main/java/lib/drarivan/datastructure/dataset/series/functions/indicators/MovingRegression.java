/*
 * At each bar this fits a curve model to the last Period values of the input, with the curve type
 * chosen by the Regression Type parameter. It then writes the fitted curve's value at the current
 * bar's time, or in the nested Slope variant the model's slope. The parameters and the output
 * series are created by field initializers, so both constructors share them. Slope reuses the same
 * window and fit through the protected constructor, under its own name and with a separate-panel
 * flag.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.chart2d.drawings.statistic.regression.CurveModel;
import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction.FunctionSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction.PlotStyle;
import app.params.Parameter;

public class MovingRegression extends AbstractSeriesFunction
{
	/**
	 * Entry 0 (Linear) is the default choice; createRegression compares against these entries
	 * without regard to case, so their order maps to the CurveType branches.
	 */
	private final String	types[] = new String[] { "Linear", "Exponential", "Potential", "Logarithmic", "Hyperbolic" };

	Parameter				regressionType = this.addChoiceParameter("Regression Type", ColumnType.textType, this.types[0], this.types);
	Parameter				period = this.addParameter("Period", ColumnType.shortType, 20);
	FunctionSeries	 		regression = this.addWeightedVariableFunction("Regression", PlotStyle.Line, orangeColor, 1.0F);

	public MovingRegression()
	{
		super("Regression", "Moving Regression", false);
	}

	protected MovingRegression(String name, String description, boolean separatePanel)
	{
		super(name, description, separatePanel);
	}

	/**
	 * Tries each entry of types in order and returns a model of the matching CurveType with both
	 * numeric arguments 0. Calculate calls fit before reading anything from it. Any other name
	 * throws IllegalArgumentException.
	 */
	protected CurveModel createRegression(SeriesSnapshot lastCloseData)
	{
		String rgrType = this.regressionType.getStringOrNull();

		if (rgrType.equalsIgnoreCase(this.types[0]))
			return new CurveModel(CurveModel.CurveType.Linear, 0, 0);
		if (rgrType.equalsIgnoreCase(this.types[1]))
			return new CurveModel(CurveModel.CurveType.Exponential, 0, 0);
		if (rgrType.equalsIgnoreCase(this.types[2]))
			return new CurveModel(CurveModel.CurveType.Potential, 0, 0);
		if (rgrType.equalsIgnoreCase(this.types[3]))
			return new CurveModel(CurveModel.CurveType.Logarithmic, 0, 0);
		if (rgrType.equalsIgnoreCase(this.types[4]))
			return new CurveModel(CurveModel.CurveType.Hyperbolic, 0, 0);

		throw new IllegalArgumentException("Function '" + rgrType + "' is not found.");
	}

	@Override
	protected void calculate()
	{
		int period = this.period.getInteger();

		// The first value needs a full window, so it lands at index period-1, index 19 with the
		// default 20.
		if (this.getCurrentIndex() < period - 1) { return; }

		SeriesSnapshot lastClose = this.getWindow(this.createFieldFunction(), period);

		CurveModel model = this.createRegression(lastClose);
		model.fit(lastClose.getValues(), lastClose.getExtraValues());

		this.setCurrentValue(this.regression, model.value(this.getCurrentDate().getTime()));
	}

	/**
	 * Same window and fit as the parent, but it writes the model's slope instead of the curve
	 * value, and it is drawn in its own panel.
	 */
	public static class Slope extends MovingRegression
	{
		@Override
		protected void calculate()
		{
			int period = this.period.getInteger();

			if (this.getCurrentIndex() < period - 1) { return; }

			SeriesSnapshot lastClose = this.getWindow(this.createFieldFunction(), period);

			CurveModel model = this.createRegression(lastClose);
			model.fit(lastClose.getValues(), lastClose.getExtraValues());

			this.setCurrentValue(this.regression, model.getSlope());
		}

		public Slope()
		{
			super("MRSlope", "Moving Regression Slope", true);
		}
	}
}
