/*
 * Supplies the shared machinery for regression curves drawn as TickPattern functions. When paint
 * runs, updateBounds takes the series points between the handles, snaps the handles to the first
 * and last of them, and hands them to the subclass fit. The subclass stores its coefficients, and
 * getRange turns them into an Extent that drawTicks samples across the plot. writeStatistics
 * formats residual-based measures into the caption, and two flags let the curve run past the
 * handles.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import java.text.NumberFormat;

import stats.functions.UnivariateFunction;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.core.TickPattern;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import app.params.Parameter;
import app.chart2.ChartSeries;
import app.chart2.SeriesData;
import app.stats.InformationCriteria;
import app.pca.TimeSeriesStats;

/**
 * <p>
 * Base class for line regression drawings.
 */
public abstract class RegressionBase extends TickPattern
    {
    private Parameter rightExtension;
    private Parameter leftExtension;

    protected String propertiesLabel;

    public static final NumberFormat numberFormat = new DoubleType.AdaptiveNumberFormat();

    public RegressionBase(String label, String caption)
        {
        super(label, caption);

        this.propertiesLabel = setParameterName("P", "Properties");
        this.rightExtension = addParameter("P:RE", "Right extension",
                DataTypes.booleanType, Boolean.FALSE);
        this.leftExtension = addParameter("P:LE", "Left extension",
                DataTypes.booleanType, Boolean.FALSE);

        // These make TickPattern.draw keep the handles at mid-height and paint the faint guide
        // band while the drawing is dirty.
        super.centerValues = true;
        super.showGuides = true;
        }

    public static void writeStatistics(ChartDrawing drawing, String title,
            double[] xData, double[] yData, UnivariateFunction model, int coefficients)
        {
        // Residuals of the model on the same points it was fitted to feed the chain of measures
        // below. N is their count, and coefficients is passed to each adjusted measure.
        final double[] residuals = TimeSeriesStats.residuals(xData, yData,
                model);

        final int N = residuals.length;
        final double mean = InformationCriteria.meanOfValues(residuals);
        final double r2 = InformationCriteria.rSquaredFromSse(yData, mean);
        final double ra2 = InformationCriteria.adjustedRSquared(r2, N, coefficients);
        final double se = InformationCriteria.standardError(mean, N, coefficients);
        final double F = InformationCriteria.pValueRatio(r2, N, coefficients);
        final double pVal = InformationCriteria.incompleteBetaTerm(F, N, coefficients);

        // Builds tab-separated label and value rows after a first row of the description and the
        // series title; a row reads, for example, "Observations\t25". The result overwrites the
        // caption given to the constructor.
        StringBuilder sb = new StringBuilder(String.valueOf(drawing.describe()));
        sb.append("\t").append(title).append("\n");

        sb.append("Observations").append("\t").append(N).append("\n");

        sb.append("R-Square").append("\t")
                .append(numberFormat.format(r2)).append("\n");
        sb.append("R-Square (adj.)").append("\t")
                .append(numberFormat.format(ra2)).append("\n");
        sb.append("Standard Error").append("\t")
                .append(numberFormat.format(se)).append("\n");
        sb.append("F-Statistic").append("\t").append(numberFormat.format(F))
                .append("\n");
        sb.append("p-Value").append("\t")
                .append(numberFormat.format(pVal));

        drawing.setCaption(sb.toString());
        }

    protected void addStatistics(String title, double[] xData, double[] yData,
            UnivariateFunction model, int coefficients)
        {
        writeStatistics(this, title, xData, yData, model, coefficients);
        }

    protected abstract void fit(SeriesData data);

    @Override
    protected void updateBounds(ChartSeries series, double startX, double endX)
        {
        SeriesData data = ChartDrawing.findPointAt(true, series, startX,
                endX);
        // If no points are found, the handles and the stored coefficients stay as they were.
        if (data == null)
            {
            return;
            }

        // Snaps the handles onto the first and last data x so the curve starts and ends on real
        // points. With an empty slice the handles stay put, but fit still runs.
        if (data.xValues.length != 0)
            {
            this.getHandle(0).setX(data.xValues[0]);
            this.getHandle(1).setX(data.xValues[data.xValues.length - 1]);
            }

        this.fit(data);
        }

    /**
     * A function range spanning the two handle x values in either order. A set infinity flag
     * replaces that end with an infinite value, and drawTicks clamps the projected ends to the
     * plot's left and right edges. Example: bounds 5 and 2 give min 2 and max 5, or max +∞ with
     * posInfinite set.
     */
    public static abstract class Extent implements BoundedFunction
        {
        public boolean negInfinite;
        public boolean posInfinite;
        public double bound1, bound2;

        @Override
        public double getMax()
            {
            return posInfinite ? Double.POSITIVE_INFINITY : Math.max(bound1,
                    bound2);
            }

        @Override
        public double getMin()
            {
            return negInfinite ? Double.NEGATIVE_INFINITY : Math.min(bound1,
                    bound2);
            }

        public Extent(boolean infinite1, boolean infinite2, double bound1,
                double bound2)
            {
            this.negInfinite = infinite1;
            this.posInfinite = infinite2;
            this.bound1 = bound1;
            this.bound2 = bound2;
            }
        }

    public boolean isLeftExtension()
        {
        return this.leftExtension.getBoolean();
        }

    public boolean isRightExtension()
        {
        return this.rightExtension.getBoolean();
        }
    }
