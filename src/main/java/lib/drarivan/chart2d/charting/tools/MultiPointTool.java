/*
 * Builds a polyline drawing one point at a time. The first press creates the drawing and sets
 * handle 0. Each later release fixes the next handle, and moves or drags keep the following handle
 * on the cursor as a preview. The drawing is finished by cancelDrawing once getShapeType handles
 * are placed, or on a secondary release, or on a click whose getPrice is at least 2. State is
 * shared through the inherited drawing, selection and press fields, with pointIndex as the last
 * fixed handle.
 */
package lib.drarivan.chart2d.charting.tools;

import chart.Chart;
import chart.Chart.ChartComponent;
import app.drawing.DrawingContext;
import app.events2.ChartEventListener.CursorRequest;
import app.events2.ChartMouseEvent;
import graph.geometry.AxisMapping;
import lib.drarivan.chart2d.drawings.PolylineDrawing;
import app.chart2.ChartSeries;

public class MultiPointTool extends DrawingTool {
	
	private int pointIndex				= 0;
	
	/**
	 * Only PolylineDrawing subtypes are accepted. drawing starts null so the first press begins a
	 * new line.
	 */
	public MultiPointTool (Class<?> drawType) {
		super(drawType);
		
		if (!PolylineDrawing.class.isAssignableFrom(drawType)) {
			throw new IllegalArgumentException("Unsupported class: " + drawType);			
		}
		
		drawing								= null;	
	}
	
	@Override
	public void onClicked(ChartMouseEvent e, DrawingContext context) {
		if (drawing != null && e.getPrice() >= 2) {			
			PolylineDrawing poliline		= (PolylineDrawing) drawing;			
			super.cancelDrawing(context);
		}		
		
		e.getChart().setComponentTypes(ChartComponent.Drawings);
	}
	
	@Override
	public void onDragged(ChartMouseEvent e, DrawingContext context) {
		addPoint(e.getX(), e.getY(), context);
	}
	
	@Override
	public void onMoved(ChartMouseEvent e, DrawingContext context) {
		addPoint(e.getX(), e.getY(), context);
	}
	
	@Override
	public void onPressed(ChartMouseEvent e, DrawingContext context) {
		Chart chart				= e.getChart();
		AxisMapping bounds		= context.getBounds();
		
		pressX					= bounds.mapX(e.getX());
		pressY					= bounds.mapY(e.getY());
		
		if (drawing == null) {
			pointIndex			= 0;
			selection			= findSelection(e.getX(), e.getY(), context);
			
			ChartingTool.refreshDrawings(chart);			
			drawing				= createDrawing();
			
			context.getStyle().getElements().addElement(drawing);
			
			chart.notifyChartEvent(CursorRequest.CrossHairMouseCursorRequested);						
			
			ChartSeries series	= selection == null? null : selection.getModel().getSeries();
			PolylineDrawing line		= (PolylineDrawing) drawing;			

			line.setSeriesIdentifier(series == null? null : series.getIdentifier());

			line.setHandle(0, pressX, pressY);
			line.paint(series, bounds);

		}
		
		chart.setComponentTypes(ChartComponent.Drawings, ChartComponent.ChartingTool);
	}
	
	@Override
	public void onReleased(ChartMouseEvent e, DrawingContext context) {
		if (e.isSecondaryButton()) {
			super.cancelDrawing(context);
			return;
		}
		
		if (drawing != null) {
			pointIndex++;
			ChartSeries series	= selection == null ? null : selection.getModel().getSeries();
			PolylineDrawing line		= (PolylineDrawing) drawing;
			AxisMapping bounds	= context.getBounds();

			if (pointIndex + 1 >= line.getShapeType()) {
				cancelDrawing(context);
				return;
			}
			
			line.setHandle(pointIndex, bounds.mapX(e.getX()), bounds.mapY(e.getY()));			
			line.paint(series, bounds);
		}		
		
		e.getChart().setComponentTypes(ChartComponent.Drawings);

	}
	
	// Moves the handle after the last fixed point to the cursor
	private void addPoint(int x, int y, DrawingContext context) {
		if (drawing == null) {
			return;
		}

		// The drawing is marked dirty before the bound check, so even a finished preview position
		// is repainted.
		drawing.markDirty();
		
		Chart chart			= context.getContext();
		ChartSeries series	= selection == null ? null : selection.getModel().getSeries();
		AxisMapping bounds	= context.getBounds();
		PolylineDrawing line		= (PolylineDrawing) drawing;
		
		// Uses the same bound as onReleased, so the preview never writes past handle shapeType-1.
		if (pointIndex+1>=line.getShapeType()) {
			return;
		}
		
		line.setHandle(pointIndex+1, bounds.mapX(x), bounds.mapY(y));
		line.paint(series, bounds);
		
		chart.setComponentTypes(ChartComponent.Drawings, ChartComponent.ChartingTool);
	}
}
