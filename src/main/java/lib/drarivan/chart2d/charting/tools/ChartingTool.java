/*
 * Base for chart mouse tools. It supplies a static pass that clears the dirty flag on every
 * ChartDrawing bound to any plot, and no-op paint and mouse hooks for subclasses to override. It
 * also has two painting helpers: one draws axis readouts and guide lines at a pointer position,
 * the other draws a text label. Both helpers draw nothing unless the current scale has both an X
 * and a Y range.
 */
package lib.drarivan.chart2d.charting.tools;

import app.chart4.ChartCanvas;
import chart.Chart;
import charting.ChartDecoration;
import charting.ChartElement;
import app.drawing.DrawingContext;
import app.events2.ChartMouseEvent;
import app.events2.ChartMouseEvent.MouseAction;
import app.events2.ToolPoint;
import graph.geometry.AxisMapping;
import java.util.Iterator;
import java.util.List;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.drawings.ChartDrawing;

public abstract class ChartingTool {
	
	/**
	 * Walks each plot's bindings and each binding series' element list. Only ChartDrawing
	 * instances get clearDirty; other decorations are left as they are.
	 */
	public static void refreshDrawings(Chart chart) {
		List<ChartPlot> plots = chart.getPlots();
		for (ChartPlot plot : plots) {
			Iterator<?> bindings = plot.getBindings().iterator();
			while (bindings.hasNext()) {
				AxisBinding binding = (AxisBinding) bindings.next();
				for (ChartDecoration decoration : (List<ChartDecoration>) binding.getSeries().getElements().getElements()) {
					if (decoration instanceof ChartDrawing) {
						((ChartDrawing) decoration).clearDirty();
					}
				}
			}			
		}		
	}
	
	public abstract String getToolName();
	
	public void paint (ChartCanvas g) {	}
	
	/**
	 * The x and y values are pixel positions. They are mapped to data values for the axis labels
	 * but passed unmapped to the guide lines. Any exception is printed and swallowed, so a readout
	 * may be left half drawn.
	 */
	public void paintAxisValues (ChartCanvas g, DrawingContext drawingContext, double x, double y) {
		
		try {
			g.setStroke(g.getTheme().getStroke());
			
			AxisMapping mapping				= drawingContext.getBounds();
			
			// Without both ranges the mapping cannot place values, so return before anything is
			// drawn.
			if (mapping.getScale().getRangeX() == null) {
				return;
			}
			
			if (mapping.getScale().getRangeY() == null) {
				return;
			}
				
			// The X axis comes from the chart context and the Y axis from the series, so each
			// series can carry its own vertical axis.
			AxisComponent xAxis	= (AxisComponent) drawingContext.getContext().getAxis();			
			AxisComponent yAxis	= drawingContext.getSeries().getAxis();
			
			xAxis.drawAxisLine(g, mapping.getScale(), mapping.getDomain(), mapping.mapX(x));
			yAxis.drawAxisLine(g, mapping.getScale(), mapping.getDomain(), mapping.mapY(y));
			
			xAxis.drawVerticalLine(g, x, mapping.getDomain(), g.getTheme().getAxisColor());
			yAxis.drawHorizontalLine(g, y, mapping.getDomain(), g.getTheme().getAxisColor());
		} catch (Exception e) { e.printStackTrace(); }
		
	}

	/**
	 * Uses the same range guard as paintAxisValues but has no exception handling, so failures
	 * reach the caller.
	 */
	public void paintText (ChartCanvas g, DrawingContext drawingContext, String text) {		
		AxisMapping mapping	= drawingContext.getBounds();
		
		if (mapping.getScale().getRangeX() == null) {
			return;
		}
		
		if (mapping.getScale().getRangeY() == null) {
			return;
		}
		
		drawingContext.getChart().getTitleLayer().drawLabel(g, mapping.getScale(), mapping.getDomain(), text);
	}
	
	public void onMouseWheel (ToolPoint e) {	}
	
	public void onMouseDragged (MouseAction action, ChartMouseEvent e) {	}
	
	public void onMouseObjectEvent (MouseAction action, ChartMouseEvent e, ChartElement object) {	}
	
	public void onMouseToolEvent (MouseAction action, ChartMouseEvent e, DrawingContext context) {	}
	
}
