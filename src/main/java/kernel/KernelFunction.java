package kernel;

import stats.distribution.Distribution;
import stats.functions.UnivariateFunction;

/**
 * Kernel regression (Nadaraya-Watson): the value at x is the mean of the y values weighted by
 * the kernel density of (x - x[i]) / bandwidth. The bandwidth starts at Silverman's rule of thumb,
 * 1.06 * sd(x) * n^(-1/5).
 */
public class KernelFunction implements UnivariateFunction {
    private final Distribution kernel;
    private final double[] x;
    private final double[] y;
    private double bandwidth;

    public KernelFunction(Distribution kernel, double[] x, double[] y) {
        this.kernel = kernel;
        this.x = x;
        this.y = y;
        int n = x.length;
        double mean = 0;
        for (double v : x) {
            mean += v / n;
        }
        double var = 0;
        for (double v : x) {
            var += (v - mean) * (v - mean) / Math.max(n - 1, 1);
        }
        this.bandwidth = 1.06 * Math.sqrt(var) * Math.pow(n, -0.2);
    }

    public double getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(double bandwidth) {
        this.bandwidth = bandwidth;
    }

    @Override
    public double value(double at) {
        double sum = 0, weights = 0;
        for (int i = 0; i < x.length; i++) {
            double w = kernel.pdf((at - x[i]) / bandwidth);
            if (Double.isNaN(w) || Double.isNaN(y[i])) {
                continue;
            }
            sum += w * y[i];
            weights += w;
        }
        return weights > 0 ? sum / weights : Double.NaN;
    }
}
