/*
 * Draws a numeric X axis under the chart. paintAxis builds tick values in two passes, first
 * estimating the label width and then spacing the ticks by it. It then draws labels, full ticks,
 * half ticks between them and marker lines through each plot. drawAxisBounds must run first,
 * because it sets the layout-derived metrics and the vertical space the axis reserves.
 * drawTickLabels reuses the tick format from the last paint to draw a boxed readout at a single
 * value.
 */
package lib.drarivan.chart2d.components.axis;

import java.util.List;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import app.chart4.ChartCanvas.Layout;
import app.style.Color2;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import app.chart.layout.ChartPlot;

public class ValueAxis extends NumericAxis implements AxisComponent.AxisHost {	
	private Layout layout;
	private double span, labelPadding, tickLength, minSpacing, labelBlock;
	/**
	 * Holds the ticks from the last paintAxis; drawTickLabels uses its format.
	 */
	private Ticks ticks = new Ticks(new double[] { 0 });
	private PlotRect axisBounds;

	public ValueAxis() {		
		this.axisBounds = getBounds();
	}
	
	/**
	 * Centres the label on x, below the tick and padding, with its baseline one span lower.
	 */
	public void drawTickLabel(boolean visible, ChartCanvas canvas, Color2 color, String label, double x, double y) {
		if(visible) {
			canvas.setColor(color);
			canvas.drawString(label, x - canvas.stringWidth(label)/ 2, y + tickLength + labelPadding + span);
		}
	}
	
	@Override
	public void paintAxis(ChartCanvas canvas, ScalePair scales, List plots) {
		if(scales == null || !isVisible() || scales.getRangeX() == null) return;
		
		canvas.setFont(canvas.getTheme().getFont());
		canvas.setStroke(canvas.getTheme().getStroke());
		
		// Uses the first plot's area and assumes the list is non-empty.
		PlotRect plotArea = ((ChartPlot) plots.get(0)).getTitleLayer().getBounds();
		
		// initial ticks to estimate the label width
		ticks = ticks(scales.getRangeX(), 3);
		
		// calculate minimum tick spacing
		minSpacing = ticks.measureLongest(canvas);
		
		// make main ticks
		ticks = ticksFor(plotArea.width, scales.getRangeX(), minSpacing + canvas.transformX(30));
		
		// get minimum spacing for current text
		minSpacing = ticks.measureLongest(canvas);
		
		double lastTickX = plotArea.left;
		// Inset by half a label width so that a centred label never runs past either edge.
		double tickX, rangeStart = plotArea.left + minSpacing / 2, rangeEnd = plotArea.left + plotArea.width - minSpacing / 2;
		boolean visible;
		
		for (int i = 0; i < ticks.values.length; i++) {
			// paint tick labels
			tickX = scales.projectX(ticks.values[i], plotArea);
			// Hides a label that sits within minSpacing of the last shown one; lastTickX is
			// updated before the range check, so an out-of-range tick can still become the
			// reference.
			visible = Math.abs(tickX - lastTickX) > minSpacing;
			lastTickX = visible ? tickX : lastTickX;
			
			// Ticks outside the inset range get no label, tick or marker lines.
			if(tickX < rangeStart || tickX > rangeEnd) continue;
			
			drawTickLabel(visible, canvas, canvas.getTheme().getTextColor(), 
					ticks.labels[i], tickX, axisBounds.top);
			
			// paint marker ticks
			drawSeriesTicks(canvas, plots, tickX);
			
			// draw whole tick
			canvas.setColor(canvas.getTheme().getAccentColor());
			canvas.drawLine(tickX, axisBounds.top, tickX, axisBounds.top + tickLength);
			
			// paint small ticks in between
			if(i == 0) continue;
			// A half-length tick goes at the value midpoint, for example 15 between 10 and 20; it
			// is drawn in the accent colour set above.
			double midTickX = scales.projectX((ticks.values[i - 1] + ticks.values[i]) / 2, plotArea);
			
			if(midTickX > rangeStart && midTickX < rangeEnd) {
				canvas.drawLine(midTickX, axisBounds.top, midTickX, axisBounds.top + tickLength / 2);
			}
		}
		
		// axis name showing under labels
		drawLabels(canvas, layout, AxisComponent.AxisOwner.AxisSide.Buttom, labelPadding);
	}	
	
	
	@Override
	public void drawAxisLine(ChartCanvas canvas, ScalePair range, PlotRect axisBounds, double y) {	
		Color2 textColor = canvas.getTheme().getTextColor();
		Color2 borderColor = canvas.getTheme().getAccentColor();
		Color2 fillColor = canvas.getTheme().getFillColor();
		drawTickLabels(canvas, range, axisBounds, y, textColor, borderColor, fillColor);
	}
		
	@Override
	public void drawTickLabels(ChartCanvas canvas, ScalePair range, PlotRect bounds, double value, Color2 textColor, Color2 borderColor, Color2 fillColor) {	
		if(range == null || range.getRangeX() == null || this.layout == null || !isVisible()) return;
		
		canvas.setFont(canvas.getTheme().getFont());
		canvas.setStroke(canvas.getTheme().getStroke());
		
		String label = ticks.format.format(value);
		
		double interpX = range.projectX((double)value, bounds);
		double labelWidth= canvas.stringWidth(label);
		double rightMargin = layout.span;
		
		// paint fill
		canvas.setColor(fillColor);
		canvas.fillRect(interpX - labelWidth/ 2 - rightMargin, getBounds().top, labelWidth + rightMargin * 2, getBounds().height);
		
		// paint edges
		canvas.setColor(borderColor); 
		canvas.drawRect(interpX - labelWidth/ 2 - rightMargin, getBounds().top, labelWidth + rightMargin * 2, getBounds().height);
		
		// paint label		
		canvas.setColor(textColor);
		drawTickLabel(true, canvas, textColor, label, interpX, getBounds().top);
	}
	
	/**
	 * Draws vertical lines through each plot's title-layer bounds, inset 1 pixel at the top and 2
	 * at the bottom; it does nothing unless isVisible2 holds.
	 */
	public void drawSeriesTicks(ChartCanvas canvas, List plots, double tickX) {
		if(!isVisible2()) return;
		
		canvas.setColor(canvas.getTheme().getMarkerColor());
		ChartPlot plot;
		Bounds bounds2;
		
		for(int s = 0; s < plots.size(); s++) {
			plot = ((ChartPlot)plots.get(s));
			// draw line
			bounds2 = plot.getTitleLayer().getBounds();
			canvas.drawLine(tickX, bounds2.top + 1, tickX, bounds2.top + bounds2.height - 2);
		}
	}
	
	
	@Override
	public void drawAxisBounds(ChartCanvas canvas, ScalePair range, double plotWidth, double width) {
		canvas.setFont(canvas.getTheme().getFont());
		
		// Metrics are refreshed only on first use or when the theme font reference changes.
		if(layout == null || layout.font != canvas.getTheme().getFont()) {
			layout = canvas.getLayout();
			span = layout.span;
			labelPadding = layout.top * 2;
			tickLength = layout.left / 2;
	    }	
		
		// Space for the axis name is reserved only when a non-empty label is set.
		labelBlock = 0;
		if(getLabel() != null && !getLabel().isEmpty()) {
			labelBlock = layout.span + layout.right + labelPadding;
		}
		
		// Height is tick, padding, label line, padding and name block. For example, tickLength 3,
		// labelPadding 4, span 12, right 2 and no name give ceil(25) = 25.
		offsetY = Math.ceil(tickLength + labelPadding + span + layout.right + labelPadding + labelBlock);
		offsetX = -1;
	}
}
