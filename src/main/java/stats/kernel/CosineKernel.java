/*
 * Cosine kernel on [-1, 1] with density (π/4)cos(πu/2), which integrates to 1, peaks near 0.785 at
 * u = 0 and falls to 0 at the ends; it has no parameters, so getParameters returns null.
 */
package stats.kernel;

import stats.distribution.AbstractDistribution;
import stats.distribution.DistributionSupport;
import stats.distribution.NamedNumber;

public class CosineKernel extends AbstractDistribution {

    public CosineKernel() {
        super("Cosine");
        this.defineSupport(-1.0, 1.0, 0.01, DistributionSupport.SupportType2.CONTINUOUS);
    }

    @Override
    public NamedNumber[] getParameters() {

        return null;
    }

    @Override
    public double pdf(double unit) {
        if(unit < -1.0 || unit > 1.0)
            return 0.0;
        return (Math.PI / 4) * Math.cos((Math.PI/2) * unit);
    }

}
