/*
 * Fits one of the CurveModel shapes to the series data between the two handles and draws it across
 * the plot. The inherited paint path calls fit, which stores {slope, intercept} in a vector
 * parameter. On each draw or hit test, getRange rebuilds a CurveModel from that parameter and
 * wraps it in an Extent spanning the handles. The nested classes only set the curve type, label
 * and caption.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import lib.drarivan.chart2d.drawings.statistic.regression.CurveModel.CurveType;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import app.chart2.SeriesData;

public class FunctionRegression extends RegressionBase
    {
    private Parameter coefficientsOption;
    private CurveType type;

    public FunctionRegression(CurveType type, String label, String caption)
        {
        super(label, caption);

        this.type = type;
        // Starts as {0, 0}, so until the first fit the curve is evaluated with zero slope and zero
        // intercept.
        this.coefficientsOption = addParameter("F:COF", "Coefficients", DataTypes.vectorType, new double[2]);
        }

    /**
     * Function parameters: { 0: slope, 1: intercept }
     */
    public double[] getCoefficients()
        {
        return (double[]) this.coefficientsOption.getValue();
        }

    public void setCoefficients(double... coefficients)
        {
        this.coefficientsOption.setValue(coefficients);
        }

    @Override
    public BoundedFunction getRange()
        {
        double[] coefficients = getCoefficients();

        // The CurveModel constructor takes the intercept before the slope, hence index 1 and then
        // index 0.
        final CurveModel cm = new CurveModel(type, coefficients[1], coefficients[0]);
        // The extension flags and handle x values are read once here. Extent orders the two bounds
        // itself, so the handles may lie in either order.
        final boolean inf1 = this.isLeftExtension(), inf2 = this.isRightExtension();

        return new Extent(inf1, inf2, this.getHandle(0).getX(),
                this.getHandle(1).getX())
            {
                @Override
                public double value(double x)
                    {
                    return cm.value(x);
                    }
            };
        }

    @Override
    protected void fit(SeriesData data)
        {
        CurveModel cm = new CurveModel(type, 0, 0);
        cm.fit(data.getXValues(), data.getYValues());
        // The order must match getRange: slope first, intercept second. The statistics count two
        // coefficients and replace the caption.
        this.setCoefficients(cm.getSlope(), cm.getIntercept());

        addStatistics(data.getName(), data.xValues, data.yValues, cm, 2);
        }

    public static class LinearRegression extends FunctionRegression
        {
        public LinearRegression()
            {
            super(CurveType.Linear, "LinearRegression", "Linear Regression");
            }
        }

    public static class ExponentialRegression extends FunctionRegression
        {
        public ExponentialRegression()
            {
            super(CurveType.Exponential, "ExponentialRegression", "Exponential Regression");
            }
        }

    public static class LogarithmicRegression extends FunctionRegression
        {
        public LogarithmicRegression()
            {
            super(CurveType.Logarithmic, "LogarithmicRegression", "Logarithmic Regression");
            }
        }

    public static class HyperbolicRegression extends FunctionRegression
        {
        public HyperbolicRegression()
            {
            super(CurveType.Hyperbolic, "HyperbolicRegression", "Hyperbolic Regression");
            }
        }

    public static class PotentialRegression extends FunctionRegression
        {
        public PotentialRegression()
            {
            super(CurveType.Potential, "PotentialRegression", "Potential Regression");
            }
        }
    }
