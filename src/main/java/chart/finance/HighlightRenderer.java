/*
 * Fills a translucent band across the whole plot height for each point, and uses the same band for
 * hit testing. A labelled dataset supplies the band's x bounds. Any other series gets a band one
 * minimum x step wide, centred on its x. The fill uses the series colour at a quarter of its
 * alpha.
 */
package chart.finance;

import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.style.Color2;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import rangeplot.LabelledDataset;

/**
 * Shades the full plot height over the x interval of each point (from its lower to its upper x
 * bound, or one x step wide for plain series).
 */
public class HighlightRenderer extends Renderer {

    @Override
    public String getName() {
        return "Highlight";
    }

    private static Bounds band(PlotRect area, ScalePair scale, SeriesBase series, int i) {
        double x1, x2;
        if (series.getSeries() instanceof LabelledDataset) {
            LabelledDataset d = (LabelledDataset) series.getSeries();
            x1 = scale.projectX(d.getXLowerBound(i), area);
            x2 = scale.projectX(d.getXUpperBound(i), area);
        } else {
            double x = scale.projectX(series.getSeries().getX(i), area);
            // The width is at least 1 unit, so a tiny step still gives a visible band. For
            // example, a step of 10 units centred at x 100 spans 95 to 105.
            double w = Math.max(scale.distanceX(series.getMinStep(), area), 1.0);
            x1 = x - w / 2.0;
            x2 = x + w / 2.0;
        }
        if (isOutside(x1, x2)) {
            return null;
        }
        // Taking the minimum and flooring the width at 1 accept bounds in either order, including
        // equal bounds.
        return new Bounds(Math.min(x1, x2), area.y, Math.max(Math.abs(x2 - x1), 1.0), area.height);
    }

    @Override
    protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
        // The colour is set once for all bands because it does not vary per point.
        canvas.setColor(Color2.withAlphaScale(series.getColor(), 0.25));
        for (int i = min; i <= max; i++) {
            Bounds b = band(area, scale, series, i);
            if (b != null) {
                canvas.fillRect(b);
            }
        }
    }

    @Override
    public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
        Bounds b = band(area, scale, series, index);
        return b != null && b.intersects(click);
    }
}
