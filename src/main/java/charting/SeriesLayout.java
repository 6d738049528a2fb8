/*
 * Stacks a chart's plots top to bottom inside the chart rectangle, above a shared axis. attach
 * must run before layout, because it reads the axis and the chart rectangle and derives the total
 * height (totalSpan) and plot width (baseline) that the other methods use. layout turns each
 * marker-layer weight into a height, lines all plots up on the widest left and right extents and
 * places the axis under the last plot. adjustBoundary moves the border between two neighbouring
 * plots and rewrites the weights from the new heights.
 */
package charting;

import app.chart.layout.ChartPlot;
import app.chart4.ChartCanvas;
import chart.Chart;
import graph.geometry.PlotRect;
import java.util.List;
import lib.drarivan.chart2d.components.axis.AxisComponent;

public class SeriesLayout {
	
	private Chart chart;
	private AxisComponent axis;
	private List series;
	private boolean padded = true;
	
	private PlotRect bounds;
	private double baseline;
	private double axisWidth;
	private double totalSpan;
	
	
	public SeriesLayout(Chart chart) {
		this.chart = chart;
		this.series = chart.getPlots();
	}
	
	/**
	 * Returns true if any weight is negative or the weights sum below 0.99; for example, weights
	 * 0.5 and 0.4 sum to 0.9 and trigger the equal split.
	 */
	private boolean needsNormalize() {
		double totalWeight = 0;
		for (int i = 0; i < series.size(); i++) {
			ChartPlot plot = (ChartPlot)series.get(i);
			double weight = plot.getMarkerLayer().getWeight();
			totalWeight += weight;
			if (weight < 0) {
				return true;
			}
			
		}
		return totalWeight < 0.99;
	}
	
	/**
	 * Each weight becomes the plot's current height over totalSpan, so a height of 150 out of 300
	 * gives 0.5; a zero totalSpan gives non-finite weights.
	 */
	private void normalizeWeights() {
		for (int i = 0; i < series.size(); i++) {
			ChartPlot plot = (ChartPlot)series.get(i);
			PlotRect bounds = plot.getBounds();
			double scale = bounds.height / totalSpan;
			double normalizedWeight = ((i * 0) + (scale));
			plot.getMarkerLayer().setWeight(normalizedWeight);
		}
	}
    
	
	public void layout(ChartCanvas canvas) {
		if (needsNormalize()) {
			// Padded splits totalSpan into n equal slots, otherwise n+1 slots: 300 over three
			// plots gives 100 each, or 75 each with the first plot taking 150.
			double eqSize = totalSpan / (series.size() + (padded ? 0 : 1));
			for (int i = 0; i < series.size(); i++) {
				ChartElement plot = (ChartPlot)series.get(i);
				if (!padded && i == 0) {
					plot.setBounds(bounds.x, bounds.y, baseline, eqSize * 2);
				} else {
					// Plot i starts (i+1) slots below the top, so unpadded plots follow directly
					// under the double-height first plot.
					plot.setBounds(bounds.x, bounds.y + eqSize + i * eqSize, baseline, eqSize);
				}
			}
			// The provisional heights cover (n+1) or n slots, which equals totalSpan either way,
			// so the rebuilt weights sum to about one.
			normalizeWeights();
		}
		for (int i = 0; i < series.size(); i++) {
			ChartPlot plot = (ChartPlot)series.get(i);
			
			plot.getGridLayer().computeItems(canvas, baseline, -1);          // underlying grid
			double minHeight = plot.getGridLayer().offsetY;
			double seriesHeight = totalSpan * plot.getMarkerLayer().getWeight();            // proportional series height
			
			double minY;
			double minX;
			if (i == 0) {
				minX = bounds.x;
				minY = bounds.y;
			} else {
				PlotRect prevBounds = ((ChartPlot)series.get(i - 1)).getBounds();
				minX = bounds.x;
				minY = prevBounds.maxY;
				
				// last plot takes the remaining height
				if (i == series.size() - 1) {
					// For example, with totalSpan 300 and the previous maxY lying 240 below
					// bounds.y, 60 is left; a negative remainder falls back to the minimum height.
					seriesHeight = totalSpan - (prevBounds.maxY - bounds.y);
				}
			}
			
			// The grid minimum wins over the weighted share, so the stack can run past totalSpan.
			plot.setBounds(minX, minY, baseline, Math.max(seriesHeight, minHeight));
			plot.getGridLayer().layoutContent(canvas);
		}
		
		// give all plots the widest left and right margins so they line up
		double maxWPrefixWidth = 0;
		double maxWPrefixHeight = 0;
		for (int i = 0; i < series.size(); i++) {
			ChartPlot plot = (ChartPlot)series.get(i);
			// maxWPrefixHeight collects the largest right extent, not a height.
			plot.layoutAt(canvas, bounds.width, -1);
			maxWPrefixWidth = Math.max(maxWPrefixWidth, plot.getMarkerLayer().getLeftExtent());
			maxWPrefixHeight = Math.max(maxWPrefixHeight, plot.getMarkerLayer().getRightExtent());
		}
		for (int i = 0; i < series.size(); i++) {
			ChartPlot plot = (ChartPlot)series.get(i);
			plot.getMarkerLayer().setLeftInset(maxWPrefixWidth);
			plot.getMarkerLayer().setRightInset(maxWPrefixHeight);
		}
		
		if (series.size() != 0) {
			ChartPlot plot = (ChartPlot) series.get(series.size() - 1);
			PlotRect box = plot.getBounds();
			// The axis sits under the last plot, narrowed by both insets: a width of 500 with
			// insets of 40 and 20 gives 440, and its height is axisWidth.
			axis.setBounds(box.x + maxWPrefixWidth, box.y + box.height, box.width - maxWPrefixWidth - maxWPrefixHeight, axisWidth);
		}
	}
	
	
	public void attach(ChartCanvas canvas) {
		axis = (AxisComponent)chart.getAxis();
		axis.drawAxisBounds(canvas, null, -1, -1);
		bounds = chart.getBoundsRect();
		
		axisWidth = axis.getOffsetY();
		// The axis offset is read only after drawAxisBounds has run on the canvas; the remaining
		// height is shared by the plots.
		totalSpan = bounds.height - axisWidth;
		baseline = bounds.width;
	}
	
	public void setPadded(boolean padded) {
		this.padded = padded;
	}
	
	/* Moves the border between the plot before priorSeriesIndex and the plot at priorSeriesIndex,
	 * giving the lower plot the requested height while keeping both above their minimum heights.
	 */
	public void adjustBoundary(int priorSeriesIndex, int verticalOffset) {
		
		// Index 0 has no plot above it; an index past the end throws from List.get.
		if (verticalOffset < 0 || priorSeriesIndex <= 0) {
			return;
		}
		
		ChartPlot plotA = (ChartPlot)series.get(priorSeriesIndex - 1);
		ChartPlot plotB = (ChartPlot)series.get(priorSeriesIndex);
		
		PlotRect a = plotA.getBounds();
		PlotRect b = plotB.getBounds();
		
		double minHeightA = plotA.getGridLayer().getBounds().height;
		double minHeightB = plotB.getGridLayer().getBounds().height;
		
		double hB = verticalOffset;
		// Requests below the minimum plus 5 snap to the minimum: with a minimum of 20, asking for
		// 22 gives 20.
		if (hB < minHeightB + 5) {
			hB = minHeightB;
		}
		// The combined height stays fixed: A at 100 and B at 80, with B set to 50, makes A 130.
		double hA = a.height + (b.height - hB);         // self-correcting border shift
		if (hA < minHeightA || hB < minHeightB) {
			return;             //hit height barrier
		}
		// Edits the rectangles from getBounds in place and does not rerun layout.
		a.setSize(a.width, hA);           // make adjustments
		b.setSize(b.width, hB);
		b.setPosition(b.x, a.y + a.height);    // place B directly below A
		normalizeWeights();     // recalculate weights
	}
}
