/*
 * Converts coordinates for one plot by pairing a ScalePair with a PlotRect domain and forwarding
 * every call to the pair along with that domain. mapX and mapY treat their argument as a position
 * between the domain's start and end and return the matching value in the axis range. The unmap
 * methods go the other way, and mapPoint wraps both mapped values in a PixelPoint.
 */
package graph.geometry;

import graph.geometry.PixelPoint;

public class AxisMapping {
    private ScalePair scale;
    private PlotRect domain;

    public AxisMapping(ScalePair scale, PlotRect domain) {
        this.scale = scale;
        this.domain = domain;
    }

    public PlotRect getDomain() {
        return domain;
    }

    public ScalePair getScale() {
        return scale;
    }

    public double mapX(double x) {
        return scale.interpolateX(x, domain);
    }

    public double mapY(double y) {
        return scale.interpolateY(y, domain);
    }

    public PixelPoint mapPoint(double x, double y) {
        return new PixelPoint(mapX(x), mapY(y));
    }

    public double unmapX(double pxX) {
        return scale.projectX(pxX, domain);
    }

    public double unmapY(double pxY) {
        return scale.projectY(pxY, domain);
    }
}
