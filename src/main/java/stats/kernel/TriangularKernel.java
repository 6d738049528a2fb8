/*
 * Triangular kernel on [-1, 1] with density 1 - |x|, which encloses area 1: it is 1 at x = 0, 0.5
 * at x = ±0.5 and 0 at the ends; getParameters returns null because there is no parameter.
 */
package stats.kernel;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class TriangularKernel extends AbstractDistribution {

    public TriangularKernel() {
        super("Triangular");
        this.defineSupport(-1.0, 1.0, 0.01, DistributionSupport.SupportType2.CONTINUOUS);
    }

    @Override
    public NamedNumber[] getParameters() {

        return null;
    }

    @Override
    public double pdf(double x) {
        if(x < -1.0 || x > 1.0)
            return 0.0;
        return 1.0 - Math.abs(x);
    }

}
