/*
 * Draws a two-row time axis under a chart. The upper row uses the coarsest calendar unit that fits
 * the visible range more than once. The lower row uses the next finer unit and shows the full
 * start and end dates at its edges. drawAxisBounds must run before painting, because it caches the
 * layout metrics, label widths and colours. paintAxis then picks the level and calls drawTickLevel
 * once for each row. drawTickLabels draws a boxed time and date readout at a given time value.
 */
package lib.drarivan.chart2d.components.axis;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.chart4.ChartCanvas;
import app.chart4.ChartCanvas.Layout;
import chart.Chart;
import app.style.Color2;
import time.DateUtils;
import time.TimeUnit;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import lib.drarivan.datastructure.datatype.DataTypes;
import model.ScaleOwner;
import app.params.Parameter;
import app.params.ParameterListener;
import app.chart.layout.ChartPlot;
import graph.scale.ContinuousScale;
import graph.scale.DiscreteScale;
import graph.scale.Scale;
import app.chart.SeriesBuilder;

public class DateAxis extends AxisComponent implements AxisComponent.AxisHost{
	/**
	 * Choices offered by the Scale parameter; the first entry is its default.
	 */
	private static Scale[] scaleTypes = new Scale[] {
			new ContinuousScale.LinearScale(),
			new DiscreteScale()
	};
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final TimeUnit[] units = new TimeUnit[] {
	    TimeUnit.Year,
	    TimeUnit.Month,
	    TimeUnit.Day,
	    TimeUnit.Hour,
	    TimeUnit.Minute,
	    TimeUnit.Second,
	    TimeUnit.Millisecond
	};
	/**
	 * One row per entry of units, in the same order; the columns are the short, middle and long
	 * (edge) label styles for that unit.
	 */
	private static final SimpleDateFormat[][] formats = new SimpleDateFormat[][] { 
		{new SimpleDateFormat("yy"), new SimpleDateFormat("yyyy"), new SimpleDateFormat("dd-MMM-yyyy")},
		{new SimpleDateFormat("MM"), new SimpleDateFormat("MMM"), new SimpleDateFormat("dd-MMM-yyyy")},
		{new SimpleDateFormat("dd"), new SimpleDateFormat("dd"), new SimpleDateFormat("dd-MMM-yyyy HH:mm")},
		{new SimpleDateFormat("HH:"), new SimpleDateFormat("HH:mm"), new SimpleDateFormat("dd-MMM-yyyy HH:mm")},
		{new SimpleDateFormat(":mm"), new SimpleDateFormat("HH:mm"), new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")},
		{new SimpleDateFormat("ss"), new SimpleDateFormat(":mm:ss"), new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")},
		{new SimpleDateFormat(".SSS"), new SimpleDateFormat(":ss.SSS"), new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS")}
	};
	
	private ScaleOwner plot;
	
	private PlotRect plotArea, seriesArea;
	/**
	 * Per-paint scratch state shared between paintAxis and drawTickLevel; it is overwritten on
	 * every call.
	 */
	private double rangeMin, rangeMax, rangeSpan, tickX, nextTickX, unitCount;
	private double left, right, tickTop, tickBottom;
	private long tickTime, unitMillis;
	private Layout layout;
	private double axisHeight, padding, labelGap, labelPad, tickLength;
	private Color2 lineColor, gridColor, tickColor;
			
	DateUtils tickIterator;

	private String startLabel, endLabel;
	private PlotRect axisArea;
	private Parameter scaleParameter;
	
	private int levelCount;
	/**
	 * Pixel width per level and style, measured from the pattern text itself (for example "yyyy"),
	 * not from a formatted date, plus labelGap and labelPad.
	 */
	private double[][] labelWidths;
	private double markerSize;
	
	public DateAxis(ScaleOwner plot) {
		scaleParameter = addParameter("P:Scale", "Scale", DataTypes.timeType, DateAxis.scaleTypes[0], DateAxis.scaleTypes);
		this.levelCount = units.length;
		this.labelWidths = new double[levelCount][3];
		this.markerSize = 9.0;
		

		this.plot = plot;
		this.scaleParameter.setValue(plot.getScale(), false);
		// Pushes a scale chosen through the parameter into the plot; values that are not a Scale
		// are ignored.
		this.scaleParameter.addListener(new ParameterListener() {
			@Override
			public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
				if(newValue instanceof Scale) {
					plot.applyScale(((Scale)newValue));
				}
			}
		});
	}
	
	/**
	 * Draws one row of ticks for units[level] with its baseline at y. When forEnds is set, both
	 * ends are inset by the long-label width so the start and end labels have room.
	 */
	private void drawTickLevel(double y, ChartCanvas canvas, List plots, ScalePair scales, int level, boolean forEnds) {
		
		TimeUnit unit = units[level];
		tickIterator = new DateUtils((long) rangeMin, unit);		
		
		double leftInset = 0;
		double rightInset = 0;
		if(forEnds) {
			leftInset = labelWidths[level][2];
			rightInset = labelWidths[level][2];
		}
		
		left = plotArea.left + leftInset;
		tickTop = y - layout.span;
		right = plotArea.right - rightInset;
		tickBottom = tickTop + padding;
		unitMillis = unit.millis;
		// Number of units across the visible range; for example, a 3-day span at hour level gives
		// unitCount 72.
		unitCount = rangeSpan / unitMillis;
		
		// Ticks are drawn only if each unit gets at least half a tick length of pixels. For
		// example, a width of 600 with tickLength 6 allows up to 200 units; otherwise a plain grid
		// band is drawn instead.
		boolean ticksVisible = plotArea.width / (tickLength / 2) >= unitCount;
		boolean seriesTicksVisible = plotArea.width / labelWidths[level][0] >= unitCount;
	    
		if(ticksVisible) {
			if(forEnds) {
				canvas.setColor(gridColor);
				canvas.drawRect(plotArea.left, tickTop, left - plotArea.left, padding); // draw in-between end lines for start
				canvas.drawRect(right, tickTop, plotArea.right - right, padding); // draw in-between end lines for end
			}
			
			// Walks unit boundaries from rangeMin until one passes rangeMax; peek(1) supplies the
			// next position so a label can be checked against the space before it.
			while((tickTime = tickIterator.next()) <= rangeMax) {
				tickX = scales.projectX(tickTime, plotArea);
				nextTickX = scales.projectX(tickIterator.peek(1), plotArea);
				
				if(tickX >= left && tickX <= right) {
					canvas.setColor(tickColor);
					canvas.drawLine(tickX, tickTop, tickX, tickBottom);
					
					// paint date tick
					Format format;
					// Prefers the middle style and falls back to the short style; the label is
					// dropped when neither fits before the next tick or the right inset.
					if(tickX + labelWidths[level][1] < Math.min(nextTickX, right)) { // middle style
						canvas.setColor(canvas.getTheme().getTextColor());
						format = formats[level][1];
						canvas.drawString(format.format(tickTime), tickX + labelGap, y);
					}
					else if(tickX + labelWidths[level][0] < Math.min(nextTickX, right)) { // short style
						canvas.setColor(canvas.getTheme().getTextColor());
						format = formats[level][0];
						canvas.drawString(format.format(tickTime), tickX + labelGap, y);
					}
				}
				
				// series marker tick
				if(isVisible2() && seriesTicksVisible) {
					canvas.setColor(canvas.getTheme().getMarkerColor());
					for(int s = 0; s < plots.size(); s++) {	
						seriesArea = ((ChartPlot)plots.get(s)).getTitleLayer().getBounds();
						canvas.drawLine(tickX, seriesArea.top + 1, tickX, seriesArea.bottom - 2);
					}					
				}
			}			
		}
		else {		
			canvas.setColor(gridColor);
			canvas.drawRect(plotArea.left, tickTop, plotArea.width, padding);
		}	
		
		// paint edges
		if(forEnds) {
			double start = rangeMin, end = rangeMax;
			// On a DiscreteScale the indexes are clamped to 1 and size-2.
			if(scales.getScaleX() instanceof DiscreteScale) {
				// On a trading-day scale the edges are the first and last bar in view; the scale's
				// outer values are the one-step pads that SeriesBase.applyRangeTransform adds.
				DiscreteScale days = (DiscreteScale) scales.getScaleX();
				start = days.valueAt(Math.max(days.indexFor(rangeMin), 1));
				end = days.valueAt(Math.min(days.indexFor(rangeMax), days.getValues().size() - 2));
			}
			// Both edge labels use the long style of this row's unit; the end label is
			// right-aligned inside plotArea.
			startLabel = formats[level][2].format(start);
			endLabel = formats[level][2].format(end);
			canvas.setColor(canvas.getTheme().getTextColor());
			canvas.drawString(startLabel, plotArea.left + labelGap, y);
			canvas.drawString(endLabel, plotArea.right - canvas.stringWidth(endLabel) - labelGap, y);
		}
		
		// axis line
		canvas.setColor(lineColor);
		canvas.drawLine(plotArea.left, y + layout.right, plotArea.right, y + layout.right);
	}
	
	
	@Override
	public void paintAxis(ChartCanvas canvas, ScalePair scales, List plots) {
		if(scales == null || scales.getRangeX() == null || !isVisible() ) return;
		if(plots.size() == 0) return;
		
		canvas.setFont(canvas.getTheme().getFont());
		canvas.setStroke(canvas.getTheme().getStroke());
		
		applyLayout(canvas);
		axisArea = getBounds();
		plotArea = ((ChartPlot) plots.get(0)).getTitleLayer().getBounds();
		rangeMin = scales.getRangeX().min;
		rangeSpan = (rangeMax = scales.getRangeX().max) - rangeMin;
		
		// find the coarsest time unit that fits into the range more than once
		int level = 0;
		// For example, a span of three days stops at Day (level 2) when it is shorter than a
		// month. The cap at levelCount-2 keeps Millisecond free for the second row.
		while(level < levelCount) {
			if(rangeSpan / units[level].millis > 1) break;
			if(level == levelCount - 2) break; // keep one finer level for the second row
			level++;
		}	
		
		// The coarse row sits one padding below the edge row.
		double leaveMargin = axisArea.top + layout.span + padding;
		drawTickLevel(leaveMargin, canvas, plots, scales, level, false);
		if(level < levelCount - 1) {
			drawTickLevel(axisArea.top + layout.span, canvas, plots, scales, level + 1, true);
		}    
	}
	
	
	@Override
	public void mouseClicked(Chart chart, int layerNumber, int zoneNumber, int partNumber) {
		if(layerNumber != 2) return;
		
		// update latest point markers with the marker size
		SeriesBuilder.updateLatestMarker(chart, markerSize);
		
		super.mouseClicked(chart, layerNumber, zoneNumber, partNumber);		
	}
	
	
	@Override
	public void drawTickLabels(ChartCanvas canvas, ScalePair range, PlotRect bounds, double x, Color2 textColor, Color2 borderColor, Color2 fillColor) {	
		if(range == null || range.getRangeX() == null || this.layout == null || !isVisible()) return;
		
		canvas.setFont(canvas.getTheme().getFont());
		canvas.setStroke(canvas.getTheme().getStroke());
		
		
		double interpX = range.projectX((double)x, bounds);		
		
		// make labels
		Date date = new Date((long) x);
		String timestr = timeFormat.format(date);
		String datestr = dateFormat.format(date);
		double timeWidth = canvas.stringWidth(timestr);
		double dateWidth = canvas.stringWidth(datestr);
		double rightMargin = layout.span;
		// The box is as wide as the longer string plus layout.span on each side.
		double maxWidth = Math.max(timeWidth, dateWidth);
		
		double left = interpX - maxWidth / 2 - rightMargin;
		// paint fill
		canvas.setColor(fillColor);
		canvas.fillRect(left, getBounds().top, maxWidth + rightMargin * 2, getBounds().height);
		
		// paint edges
		canvas.setColor(borderColor); 
		canvas.drawRect(left, getBounds().top, maxWidth + rightMargin * 2, getBounds().height);
				
		// paint label
		canvas.setColor(textColor);
		canvas.drawString(timestr, interpX - timeWidth / 2, getBounds().top + layout.span);
		canvas.drawString(datestr, interpX - dateWidth / 2, getBounds().top + layout.span * 2 + layout.right);		
	}	
	

	@Override
	public void drawAxisLine(ChartCanvas canvas, ScalePair range, PlotRect axisBounds, double y) {
		Color2 textColor = canvas.getTheme().getTextColor();
		Color2 borderColor = canvas.getTheme().getAccentColor();
		Color2 fillColor = canvas.getTheme().getFillColor();
		drawTickLabels(canvas, range, axisBounds, y, textColor, borderColor, fillColor);
	}
	
	@Override
	public void drawAxisBounds(ChartCanvas canvas, ScalePair range, double plotWidth, double width) {
		scaleParameter.setValue(plot.getScale(), false);
		canvas.setFont(canvas.getTheme().getFont());
		
		// Metrics are rebuilt only on first use or when the theme font reference changes.
		if(layout == null || layout.font != canvas.getTheme().getFont()) {
			markerSize = canvas.transformX(9);
			labelPad = canvas.transformX(6);
			labelGap = canvas.transformX(2);
			tickLength = canvas.transformX(6);
			layout = canvas.getLayout();
			padding = layout.span + layout.right;
			axisHeight = Math.ceil(padding * 2);
			
			for (int l = 0; l < labelWidths.length; l++) {
				for (int w = 0; w < labelWidths[l].length; w++) {
					labelWidths[l][w] = labelGap + canvas.stringWidth(formats[l][w].toPattern()) + labelPad;
				}
			}
	    }
		// The grid band and tick colours are derived from the accent colour at 30% and 60% alpha,
		// and are recomputed only when the accent colour reference changes.
		if(lineColor != canvas.getTheme().getAccentColor()) {
			lineColor = canvas.getTheme().getAccentColor();
			gridColor = Color2.withAlphaScale(lineColor, 0.30);
			tickColor = Color2.withAlphaScale(lineColor, 0.60);
		}	
		
		offsetY = axisHeight;
		offsetX = -1;
	}
}
