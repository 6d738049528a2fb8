/*
 * Draws a kernel-smoothed regression of the series between the handles, built through
 * RegressionDrawing's paint path via createModel. The kernel distribution and a bandwidth
 * multiplier are user parameters, read again at each fit.
 */
package lib.drarivan.chart2d.drawings.statistic.regression;

import stats.distribution.Distribution;
import stats.distribution.DistributionFactory;
import stats.functions.UnivariateFunction;
import kernel.KernelFunction;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import app.chart2.ChartSeries;
import app.chart2.SeriesData;

public class KernelRegression extends RegressionDrawing
    {
    private Distribution[] kernels;
    private Parameter kernelOption;
    private Parameter bandwidthFactor;

    protected String estimationLabel;

    public KernelRegression()
        {
        super("KernelRegression", "Kernel Regression");

        this.kernels = DistributionFactory.getDefaultDistributions();
        this.estimationLabel = setParameterName("E", "Estimation");

        // The default distributions serve as the option's choices, and the first one is the
        // default.
        this.kernelOption = addParameter("E:KERN", "Kernel", DataTypes.objectType,
                kernels[0], kernels);
        this.bandwidthFactor = addParameter("E:BWAF",
                "Bandwidth Adjustment Factor", DataTypes.doubleType, 1d);
        }

    @Override
    protected UnivariateFunction createModel(ChartSeries series, int startIndex,
            int endIndex)
        {
        // The indices arrive from drawFit in handle order, not sorted.
        SeriesData data = new SeriesData(series, startIndex, endIndex, true);
        KernelFunction kernel = new KernelFunction(this.getKernel(),
                data.getXValues(), data.getYValues());
        // Scales the kernel's own bandwidth by the factor: 1 keeps it and 0.5 halves it.
        kernel.setBandwidth(kernel.getBandwidth() * this.getBandwidthFactor());

        // Writes the fit statistics into this drawing's caption, counting the model as one
        // coefficient.
        RegressionBase.writeStatistics(this, data.getName(), data.xValues,
                data.yValues, kernel, 1);
        return kernel;
        }

    public double getBandwidthFactor()
        {
        return this.bandwidthFactor.getDouble();
        }

    public Distribution getKernel()
        {
        return (Distribution) this.kernelOption.getValue();
        }
    }
