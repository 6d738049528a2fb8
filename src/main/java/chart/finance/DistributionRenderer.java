package chart.finance;

import chart.renderer.AreaRenderer;

/**
 * A distribution (density over its values) drawn as a filled area under its curve.
 */
public class DistributionRenderer extends AreaRenderer {

    @Override
    public String getName() {
        return "Distribution";
    }
}
