/*
 * Writes each point's y value as text centred horizontally on its projected position. A click
 * counts as a hit only when the click rectangle contains that position.
 */
package chart.finance;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

import java.text.DecimalFormat;

/**
 * Writes the value of each point as text, centred above the point.
 */
public class TextRenderer extends Renderer {
    /**
     * Uses grouping separators and up to four decimals. In an English locale, 1234.56789 becomes
     * 1,234.5679 and 2 stays 2.
     */
    private final DecimalFormat format = new DecimalFormat("#,##0.####");

    @Override
    public String getName() {
        return "Text";
    }

    @Override
    protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
        ChartSeries data = series.getSeries();
        for (int i = min; i <= max; i++) {
            double x = scale.projectX(data.getX(i), area);
            double y = scale.projectY(data.getY(i), area);
            if (isOutside(x, y)) {
                continue;
            }
            String s = format.format(data.getY(i));
            // The text is shifted left by half its width to centre it, and the point's y is passed
            // as the drawing y.
            canvas.drawString(s, x - canvas.stringWidth(s) / 2.0, y);
        }
    }

    @Override
    public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
        double x = scale.projectX(series.getSeries().getX(index), area);
        double y = scale.projectY(series.getSeries().getY(index), area);
        return !isOutside(x, y) && click.contains(x, y);
    }
}
