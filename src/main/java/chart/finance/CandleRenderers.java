/*
 * Draws OHLC series either as candlesticks or as tick bars through one shared loop. OhlcRenderer
 * projects the open, high, low and close of each index, skips bars with any coordinate outside,
 * picks the colour from close versus open, and hands the pixel values to the subclass's drawBar.
 * barWidth and barBounds give hit testing the same bar geometry, so a click must touch the
 * rectangle from low to high. Non-OHLC data goes to a LineRenderer for drawing and to its segment
 * hit test.
 */
package chart.finance;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.style.Color2;
import chart.renderer.LineRenderer;
import chart.renderer.Renderer;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import rangeplot.OhlcDataset;

/**
 * Renderers for open/high/low/close bars. Rising bars take the theme's border colour (the up
 * colour), falling bars its fill colour (the down colour). A series without OHLC data is drawn
 * as a line.
 */
public final class CandleRenderers {

    private CandleRenderers() {
    }

    /** Bar width: the smallest x step less 2 units, at least 1. */
    static double barWidth(ScalePair scale, PlotRect area, SeriesBase series) {
        // If the minimum x step projects to 12 units, the bar is 10 wide. At 3 or fewer units the
        // bar is 1 wide, so bars never vanish.
        return Math.max(scale.distanceX(series.getMinStep(), area) - 2.0, 1.0);
    }

    /** The rectangle from the low to the high of bar i, as wide as the bar. */
    static Bounds barBounds(PlotRect area, ScalePair scale, SeriesBase series, int i) {
        // The cast is unchecked; the only caller in this file, hitTest, reaches it only after
        // confirming OHLC data.
        OhlcDataset d = (OhlcDataset) series.getSeries();
        double width = barWidth(scale, area, series);
        // x is the left edge, since the bar is centred on the projected x.
        double x = scale.projectX(d.getX(i), area) - width / 2.0;
        double high = scale.projectY(d.getHigh(i), area);
        double low = scale.projectY(d.getLow(i), area);
        if (Renderer.isOutside(x, high, low)) {
            return null;
        }
        // The top is the smaller of the two screen values whatever the axis direction. A bar whose
        // high equals its low still gets height 1 so it can be hit.
        return new Bounds(x, Math.min(high, low), width, Math.max(Math.abs(low - high), 1.0));
    }

    static Color2 colorOf(ChartCanvas canvas, OhlcDataset d, int i) {
        // A close equal to the open counts as rising and takes the up colour.
        return d.getClose(i) >= d.getOpen(i) ? canvas.getTheme().getBorderColor() : canvas.getTheme().getFillColor();
    }

    abstract static class OhlcRenderer extends Renderer {
        /**
         * Fallback for series without OHLC data, one per renderer instance.
         */
        private final LineRenderer line = new LineRenderer();

        @Override
        protected void render(ChartCanvas canvas, PlotRect area, ScalePair scale, SeriesBase series, int min, int max) {
            ChartSeries data = series.getSeries();
            if (!(data instanceof OhlcDataset)) {
                line.render(canvas, area, scale, series, min, max);
                return;
            }
            OhlcDataset d = (OhlcDataset) data;
            double width = barWidth(scale, area, series);
            // Both min and max are inclusive indices.
            for (int i = min; i <= max; i++) {
                double x = scale.projectX(d.getX(i), area);
                double open = scale.projectY(d.getOpen(i), area);
                double high = scale.projectY(d.getHigh(i), area);
                double low = scale.projectY(d.getLow(i), area);
                double close = scale.projectY(d.getClose(i), area);
                // The check is split over two calls that together cover x and all four y values.
                if (isOutside(x, open, high, low) || isOutside(close)) {
                    continue;
                }
                canvas.setColor(colorOf(canvas, d, i));
                drawBar(canvas, x, width, open, high, low, close);
            }
        }

        protected abstract void drawBar(ChartCanvas canvas, double x, double width, double open, double high,
                double low, double close);

        @Override
        public boolean hitTest(PlotRect area, ScalePair scale, SeriesBase series, Bounds click, int index) {
            if (!(series.getSeries() instanceof OhlcDataset)) {
                return LineRenderer.isSegmentHit(series, area, scale, click, index, false);
            }
            Bounds b = barBounds(area, scale, series, index);
            return b != null && b.intersects(click);
        }
    }

    /** Candlesticks: a high-low wick and a filled body from open to close. */
    public static class ChartTool extends OhlcRenderer {
        public static final String NAME = "Candle";

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        protected void drawBar(ChartCanvas canvas, double x, double width, double open, double high, double low,
                double close) {
            canvas.drawLine(x, high, x, low);
            // The body's top edge is the smaller screen y of open and close. When open equals
            // close the body is still 1 unit tall.
            double top = Math.min(open, close);
            canvas.fillRect(x - width / 2.0, top, width, Math.max(Math.abs(close - open), 1.0));
        }
    }

    /** OHLC bars: a high-low line with the open ticked left and the close ticked right. */
    public static class ChartToolAlt extends OhlcRenderer {
        public static final String NAME = "OHLC";

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        protected void drawBar(ChartCanvas canvas, double x, double width, double open, double high, double low,
                double close) {
            canvas.drawLine(x, high, x, low);
            // The open tick extends half a bar width to the left of the line, and the close tick
            // half a bar width to the right.
            canvas.drawLine(x - width / 2.0, open, x, open);
            canvas.drawLine(x, close, x + width / 2.0, close);
        }
    }
}
