/*
 * Creates charts, adds series to them, and moves a chart's visible domain so the newest data
 * points are in view. createChartFor picks the chart type for a dataset. addSeries wraps a series
 * with a renderer and places it in a new plot or in the chart's first plot. updateLatestMarker
 * finds the drawing whose series reaches furthest right and passes it to scrollToLatest. Each
 * series' length and last X values are read while that series' write lock is held.
 */
package app.chart;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart2.TimeSeries;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.style.Color2;
import app.drawing.Drawing;
import app.drawing.StyledDrawing;

import chart.Chart;
import chart.MathChart;
import chart.TimeSeriesChart;
import chart.axis.Axis;
import rangeplot.LabelledDataset;
import chart.dataset.LabelledSeries;
import rangeplot.OhlcDataset;
import chart.dataset.OhlcSeries;
import chart.finance.CandleRenderers;
import chart.finance.LabelRenderer;
import chart.renderer.PlotRenderer;
import chart.series.SeriesCollection;
import chart.series.SeriesData;
import chart.series.SeriesGroup;

import graph.geometry.Bounds;
import graph.geometry.Range;
import graph.scale.DiscreteScale;

import java.util.List;

public final class SeriesBuilder {

    /**
     * Wraps the series in a group of one, then places it in one of three ways. With newPlot, a new
     * plot is appended. Otherwise the chart's first plot receives it, merged into the first
     * binding's collection, or as a new collection when separateCollection is true or no binding
     * exists. rendererName is used only when the series is neither OHLC nor labelled. Without
     * newPlot the chart must already have a plot, because get(0) is called on its plot list.
     */
    public static void addSeries(final Chart chart, final ChartSeries series, final Color2 color, final String rendererName, final boolean separateCollection, final boolean newPlot) {
    	SeriesGroup group = null;

    	if (series instanceof OhlcDataset) {
    		group = new SeriesGroup();
    		final CandleRenderers.ChartTool renderer = new CandleRenderers.ChartTool();
    		group.addSeries(new OhlcSeries((OhlcDataset) series, renderer, color));
    	}
    	// This is not an else-if, so a series that is both OHLC and labelled ends up as a labelled
    	// series, the opposite of the order in ChartDefaults.renderersFor.
    	if (series instanceof LabelledDataset) {
    		group = new SeriesGroup();
    		final LabelRenderer renderer = new LabelRenderer();
    		group.addSeries(new LabelledSeries((LabelledDataset) series, renderer, color));
    	}

    	// Plain series get the renderer the caller named, which falls back to a line renderer for
    	// unknown names.
    	if (group == null) {
    		group = new SeriesGroup();
    		final PlotRenderer renderer = ChartDefaults.rendererByName(rendererName);
    		group.addSeries(new SeriesBase(series, renderer, color));
    	}

    	final SeriesCollection multiRenderSeries = new SeriesCollection();

    	if (newPlot) {
        final ChartPlot newChartPlot = new ChartPlot();
        multiRenderSeries.addGroup(group);
        newChartPlot.addSeries(multiRenderSeries);
        chart.addPlot(newChartPlot);
    	}
    	else {
        // The cast requires the first plot to be a ChartPlot.
        final ChartPlot chartPlot = (ChartPlot) chart.getPlots().get(0);

        if (!separateCollection) {
	          final List aenderungsliste = chartPlot.getBindings();

	          // Join the series collection of the first binding.
	          if (!aenderungsliste.isEmpty()) {
	              ((AxisBinding) aenderungsliste.get(0)).getSeries().addGroup(group);
	              // Returning here leaves multiRenderSeries unused; the group lives only in the
	              // existing collection.
	              return;
	          }
        }

        multiRenderSeries.addGroup(group);
        chartPlot.addSeries(multiRenderSeries);
    	}
    }

    /**
     * Always uses a line renderer and a separate collection, so the series never joins an existing
     * binding's collection.
     */
    public static void addLineSeries(final Chart chart, final ChartSeries series, final Color2 color, final boolean newPlot) {
    	addSeries(chart, series, color, "Line", true, newPlot);
    }

	/**
	 * TimeSeries is tested before ChartSeries, so a time series becomes a TimeSeriesChart even if
	 * it also matches ChartSeries. The 0.05 right margin applies to every time-series chart, and
	 * OHLC time series also get a discrete domain scale. Any other dataset, null included, throws
	 * a RuntimeException.
	 */
	public static Chart createChartFor(final SeriesData dataset) {
		Chart chart = null;

        if (dataset instanceof TimeSeries) {
		    chart = new TimeSeriesChart();

		    chart.getModel().getMargins().right = 0.05;

		    if (dataset instanceof OhlcDataset) {
	        	chart.getModel().setDomainScale(new DiscreteScale());
		    }
        } else if (dataset instanceof ChartSeries) {
		    chart = new MathChart();
        } else {
        	throw new RuntimeException("The Dataset " + dataset + " is not supported.");
        }
        return chart;
	}

	/**
     * Finds the rightmost drawing series and scrolls to place it within view.
     *
     * @param chart
     *            The chart whose drawings are searched.
     */
    public static void updateLatestMarker(final Chart chart, final double separation) {
        final Drawing[] d2dArr = chart.getDataSeries();

        // Find the drawing with the maximum X-value.

        double max = 0d;
        // max starts at 0 but is compared only once rightmost is set, so series whose last X is
        // negative still compete.
        StyledDrawing rightmost = null;

        for (int i=0; i<d2dArr.length; i++) {
        	final Drawing drawing = d2dArr[i];

            if (drawing instanceof StyledDrawing) {
                final ChartSeries series = ((StyledDrawing) drawing).getModel().getSeries();

                try {
                	series.getWriteLock().lock();

                	// Empty series are skipped; because the comparison is strict, the earlier
                	// drawing in the array wins when last X values are equal.
                	if (series.length()!=0) {
                		final double x = series.getX(series.length()-1);

                		if (rightmost==null || max<x) {
                    		max = x;
                    		rightmost = (StyledDrawing) d2dArr[i];
                		}
                	}
                }
                finally {
                	series.getWriteLock().unlock();
                }
            }
        }

        // Scroll to the latest drawing with the highest X-value.

        if (rightmost!=null) {
            scrollToLatest(chart, rightmost, separation);
        }
    }

    /**
     * Pans the viewport to place the latest data marker in view.
     *
     * @param drawing
     *            The drawing whose latest values are brought into view.
     */
    public static void scrollToLatest(final Chart chart, final StyledDrawing drawing, final double separation) {
    	if (drawing==null) {
    		return;
    	}

        final Bounds bnds = drawing.getBounds().getDomain();

        final SeriesBase seriesDrawing = drawing.getModel();
        final ChartSeries seriesData = seriesDrawing.getSeries();

        final int length = seriesData.length();

        // Number of points that fit in the visible domain: a width of 100 and a separation of 2
        // give 50.
        final int windowSize = (int) Math.floor((bnds.width / separation));

        // Returning here also skips refreshAll, so nothing is redrawn when there is no data, no
        // minimum step or a zero-width domain.
        if (length==0 || seriesDrawing.getMinStep()==0d || bnds.width==0d) {
        	return; // No data to show or no domain!
        }

        // When there are fewer points than the window plus 5, the domain is reset instead of
        // scrolled: with windowSize 50, a series of 54 points resets and one of 55 scrolls.
        if (length<(windowSize+5)) {
        	chart.getModel().resetDomain();
        }
        else {
            final double min, max;

            try {
	        	seriesData.getWriteLock().lock();

	        	// The window starts windowSize - 5 points back from the end, and at least one
	        	// point back. With 100 points and windowSize 50 it starts at index 55 and ends 5
	        	// minimum steps past the last X, leaving a gap on the right.
	        	min = seriesData.getX(seriesData.length() - Math.max(windowSize - 5, 1));
	        	max = seriesData.getX(seriesData.length() - 1) + seriesDrawing.getMinStep() * 5;

	            chart.getModel().setDomainRange(min, max);
            }
            finally {
            	seriesData.getWriteLock().unlock();
            }

	        final Axis axis = chart.getModel().getDomainAxis();

	        // The style's vertical range is updated only for a visible drawing on a chart that has
	        // a domain axis; a null transform result leaves it unchanged.
	        if (drawing.getStyle().isVisible() && axis!=null) {
	            // Set scroll interval displayed to drawing coordinates.
	            final Range range = seriesDrawing.applyDomainTransform(axis.getInterval());

            	if (range!=null) {
	                drawing.getStyle().getRange().setRangeY(range);
        		}
	        }
        }

        chart.refreshAll();
    }
}
