/*
 * Draws a filled triangle for each point, with its apex on the point and its base offset from it
 * by the marker size. A click counts as a hit when it touches an 8 by 8 rectangle in the same
 * place.
 */
package chart.finance;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.Polyline;
import graph.geometry.ScalePair;

/**
 * Marks each point with a small filled triangle pointing at it from below.
 */
public class MarkerRenderer extends Renderer {

    @Override
    public String getName() {
        return "Marker";
    }

    @Override
    protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
        ChartSeries data = series.getSeries();
        // The marker size is 8 canvas units converted through transformX, whereas the hit box uses
        // a fixed 8.
        double size = canvas.transformX(8.0);
        for (int i = min; i <= max; i++) {
            double x = scale.projectX(data.getX(i), area);
            double y = scale.projectY(data.getY(i), area);
            if (isOutside(x, y)) {
                continue;
            }
            Polyline p = new Polyline(3);
            p.add(x, y);
            // The base corners sit half the size to each side of the apex, shifted by the full
            // size in screen y.
            p.add(x - size / 2.0, y + size);
            p.add(x + size / 2.0, y + size);
            canvas.fillPolygon(p);
        }
    }

    @Override
    public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
        double x = scale.projectX(series.getSeries().getX(index), area);
        double y = scale.projectY(series.getSeries().getY(index), area);
        return !isOutside(x, y) && new Bounds(x - 4.0, y, 8.0, 8.0).intersects(click);
    }
}
