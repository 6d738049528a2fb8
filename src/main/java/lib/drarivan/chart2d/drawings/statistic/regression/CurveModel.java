/*
 * Evaluates and fits a two-parameter curve of one of five shapes. fit transforms the data for the
 * chosen shape and runs an ordinary least-squares line on the transformed pairs. It stores slope
 * and intercept, which value plugs back into the untransformed formula.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import stats.functions.UnivariateFunction;

public class CurveModel implements UnivariateFunction
    {
    private double intercept;
    private double slope;
    private CurveType type;

    public enum CurveType
        {
        Linear, Exponential, Logarithmic, Hyperbolic, Potential;
        }

    private RuntimeException unsupportedType(CurveType type)
        {
        return new IllegalArgumentException("Regression type '" + type + "' is not supported.");
        }

    @Override
    public double value(double x)
        {
        // Logarithmic needs x > 0 and Hyperbolic needs x != 0; otherwise Math.log or the division
        // gives NaN or an infinity.
        switch (this.type)
            {
            case Linear:
                return this.intercept + this.slope * x;
            case Exponential:
                return this.intercept * Math.exp(this.slope * x);
            case Logarithmic:
                return this.intercept + this.slope * Math.log(x);
            case Hyperbolic:
                return this.intercept + this.slope / x;
            case Potential:
                return this.intercept * Math.pow(x, this.slope);
            }

        // Every current constant returns inside the switch. This throw is there because the
        // compiler does not treat an enum switch as exhaustive.
        throw unsupportedType(this.type);
        }

    /**
     * Each x is paired with the y at the same index, so yValues must be at least as long as
     * xValues. Exponential and Potential take the log of y, so they need positive y values.
     */
    public void fit(double[] xValues, double[] yValues)
        {
        double sum_x = 0, sum_y = 0, sum_xy = 0, sum_x2 = 0;

        double x, y;
        int n = xValues.length;
        for (int i = 0; i < n; i++)
            {
            x = xValues[i];
            y = yValues[i];

            switch (this.type)
                {
                case Linear:
                    break;
                case Exponential:
                    y = Math.log(y);
                    break;
                case Logarithmic:
                    x = Math.log(x);
                    break;
                case Hyperbolic:
                    x = 1 / x;
                    break;
                case Potential:
                    x = Math.log(x);
                    y = Math.log(y);
                    break;
                default:
                    throw unsupportedType(this.type);
                }

            sum_xy += x * y;
            sum_x2 += x * x;
            sum_x += x;
            sum_y += y;
            }

        // Closed-form least squares. Take (0,1), (1,3), (2,5) as Linear: n=3, Σx=3, Σy=9, Σxy=13,
        // Σx²=5. Then slope=(13-9)/(5-3)=2 and intercept=(9-2·3)/3=1. With no points, or all
        // transformed x equal, the denominator is zero.
        this.slope = (sum_xy - (1d / n) * sum_x * sum_y) / (sum_x2 - sum_x * sum_x * (1d / n));
        this.intercept = (1d / n) * (sum_y - this.slope * sum_x);

        // The log-y fits estimate the log of the multiplier, so it is exponentiated back to match
        // the intercept * ... form used in value.
        if (this.type == CurveType.Exponential)
            this.intercept = Math.exp(intercept);

        if (this.type == CurveType.Potential)
            this.intercept = Math.exp(intercept);
        }

    public double getIntercept()
        {
        return this.intercept;
        }

    public double getSlope()
        {
        return this.slope;
        }

    public CurveModel(CurveType type, double intercept, double slope)
        {
        this.intercept = intercept;
        this.slope = slope;
        this.type = type;
        }
    }
