/*
 * Fits a polynomial of user-chosen degree to the series between the handles and draws it across
 * the plot. fit is reached through the inherited paint path and stores the fitted coefficients in
 * a vector parameter. getRange wraps a PolynomialFit built from those coefficients in an Extent
 * spanning the handles.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import fitting.PolynomialFit;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import app.chart2.SeriesData;

public class PolynomialRegression extends RegressionBase
    {
    private Parameter degreeOption;
    private Parameter coefficientsOption;

    protected String functionLabel;

    public PolynomialRegression()
        {
        super("PolynomialRegression", "Polynomial Regression");

        this.functionLabel = setParameterName("F", "Function Parameter");
        // The degree defaults to 3, while the coefficient vector starts as {0, 0}. Until the first
        // fit, the drawn curve comes from that zero vector.
        this.degreeOption = addParameter("F:DEG", "Degree", DataTypes.longType, 3l);
        this.coefficientsOption = addParameter("F:COF", "Coefficients", DataTypes.vectorType, new double[2]);
        }

    public double[] getCoefficients()
        {
        return (double[]) this.coefficientsOption.getValue();
        }

    public long getDegree()
        {
        return this.degreeOption.getLong();
        }

    @Override
    public BoundedFunction getRange()
        {
        final boolean inf1 = this.isLeftExtension(), inf2 = this.isRightExtension();
        final PolynomialFit pf = new PolynomialFit(this.getCoefficients());
        return new Extent(inf1, inf2, this.getHandle(0).getX(),
                this.getHandle(1).getX())
            {
                @Override
                public double value(double x)
                    {
                    return pf.value(x);
                    }
            };
        }

    @Override
    protected void fit(SeriesData data)
        {
        // The long parameter is narrowed to int. The degree is also passed as the coefficient
        // count for the statistics.
        int degree = (int) getDegree();

        PolynomialFit pf = new PolynomialFit(new double[] { 0.0 });
        pf.fit(data.getXValues(), data.getYValues(), degree);
        this.setCoefficients(pf.getCoefficients());

        addStatistics(data.getName(), data.xValues, data.yValues, pf, degree);
        }

    public void setCoefficients(double[] coefficients)
        {
        this.coefficientsOption.setValue(coefficients);
        }
    }
