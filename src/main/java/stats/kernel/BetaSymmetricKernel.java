/*
 * Symmetric beta kernel on [-1, 1] with density proportional to (1 - u²)^p. A shape p of 0, 1, 2
 * or 3 gives the uniform, Epanechnikov, biweight or triweight kernel, which getName reports by
 * name.
 */
package stats.kernel;

import math.BetaFunction;
import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class BetaSymmetricKernel extends AbstractDistribution {
    public static int UNIFORM = 0;
    public static int EPANECHNIKOV = 1;
    public static int BIWEIGHT = 2;
    public static int TRIWEIGHT = 3;

    private double shape = 0.0;

    public BetaSymmetricKernel(){
        this(0.0);
    }
    public BetaSymmetricKernel(double shape){
        super("Beta Symmetric");
        // Negative shapes are clamped to 0, which gives the uniform kernel.
        this.shape = shape < 0.0 ? 0.0 : shape;
        this.defineSupport(-1.0, 1.0, 0.01, DistributionSupport.SupportType2.CONTINUOUS);
    }

    @Override
    public NamedNumber[] getParameters() {
        NamedNumber[] params = {new NamedNumber("p", shape)};
        return params;
    }

    @Override
    public double pdf(double unit) {
        if(unit < -1.0 || unit > 1.0)
            return 0.0;
        double pdfVal = Math.pow(1.0 - (unit * unit), shape);
        // The divisor makes the area 1: for p = 1, 2^3 · B(2, 2) = 8/6, so the density is 0.75(1 -
        // u²); for p = 0 it is 0.5 everywhere inside the support.
        pdfVal /= (Math.pow(2.0, (shape * 2.0) + 1.0) * BetaFunction.beta(shape + 1.0, shape + 1.0));
        return pdfVal;
    }
    @Override
    public String getName(){
        if(shape == 0.0)
            return "Uniform";
        if(shape == 1.0)
            return "Epanechnikov";
        if(shape == 2.0)
            return "Biweight";
        if(shape == 3.0)
            return "Triweight";

        return "Beta Symmetric(" + shape + ")";
    }
}
