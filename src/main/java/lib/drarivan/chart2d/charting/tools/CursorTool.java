/*
 * Default pointer tool. It selects drawings and chart elements, moves whole drawings or single
 * handles, pans by dragging and zooms with the wheel. One Selection holds a single object, either
 * a Drawing or a ChartElement, and paint draws overlays for whatever it holds. onMouseToolEvent
 * picks and drags drawings: a press on the already selected drawing records grabPoint and
 * pendingDrawing, which later drag events use. onMouseDragged pans from the press position saved
 * in pressPixel and pressValue. onMouseObjectEvent selects and drags chart elements using
 * lastPoint deltas. Each tool event stores lastMouseEvent and lastContext so paint can draw the
 * axis readout.
 */
package lib.drarivan.chart2d.charting.tools;

import app.chart4.ChartCanvas;
import chart.Chart;
import chart.Chart.ChartComponent;
import charting.ChartElement;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.SeriesDrawing;
import app.drawing.StyledDrawing;
import app.events2.ChartEventListener.Callback;
import app.events2.ChartEventListener.CursorRequest;
import app.events2.ChartEventListener.ObjectEvent;
import app.events2.ChartMouseEvent;
import app.events2.ChartMouseEvent.MouseAction;
import app.events2.ToolPoint;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.chart.layout.LegendPanel;
import app.chart.layout.TitleRenderer;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;
import app.model.Identifier;
import app.params.ParameterSetProvider;
import app.chart2.ChartSeries;
import graph.geometry.PixelPoint;
import chart.renderer.Renderer;
import graph.scale.Scale;
import chart.series.SeriesCollection;
import chart.series.SeriesData;

public class CursorTool extends ChartingTool {
	
	/**
	 * Data-space point where the drawing was last grabbed. It is set on a press that re-hits the
	 * selected drawing and reset to the cursor's value after each drag step. Drawings only move
	 * while it is non-null.
	 */
	private PixelPoint grabPoint						= null;	
	/**
	 * Handle under the cursor at press time. Null means a drag moves the whole drawing instead of
	 * one handle.
	 */
	private HandlePoint pendingDrawing					= null;
	/**
	 * Pixel position of the last object event. It is set on press, nulled on release and advanced
	 * on drag, so each drag delta covers only the latest step.
	 */
	private PixelPoint lastPoint						= null;

	private Selection selection		= new Selection();		
	
	public Selection getSelection() {
		return selection;
	}
	
	/**
	 * A deselect notice goes through the old element's own context only when clearing to null. A
	 * non-null element gets ObjectSelected through its context before it is stored.
	 */
	public void setSelection(Drawing element) {
		
		if (element == null && selection.hasElement()) {
			Drawing old	= selection.getSelectedElement();
			old.getContext().notifyStateChanged(ObjectEvent.ObjectDeselected, old);
		}
		
		if (element != null) {
			element.getContext().notifyStateChanged(ObjectEvent.ObjectSelected, element);
		}
		
		selection.setSelected(element);
	}	
	
	// Keeps the current selection if it is hit again, prefers a series drawing over its styled point
	private void pickObject (Chart g, int x, int y, boolean multi, final Callback callback) {
		Drawing elements[]	= g.getElementsAt(x, y);		
		Drawing best			= selection.getSelectedElement();
		
		// If a Drawing is selected and any hit shares its model (compared by reference), the
		// selected drawing itself is returned. Repeated presses on an overlapping stack therefore
		// keep the same drawing.
		for (Drawing element : elements) {			
			if (selection.hasElement() && 
				(best.getModel() == (element == null? null : element.getModel()))) {
				callback.handle(best);
				return;
			}
		}
		
		// With exactly two hits, a styled point and a series drawing, the series drawing wins in
		// either order. For example [StyledDrawing, SeriesDrawing] hands elements[1] to the
		// callback.
		if (elements.length > 1) { 
			if (elements.length == 2) {
				if (elements[0] instanceof StyledDrawing && elements[1] instanceof SeriesDrawing) {
					callback.handle(elements[1]);
					return;
				}
				
				if (elements[1] instanceof StyledDrawing && elements[0] instanceof SeriesDrawing) {
					callback.handle(elements[0]);
					return;
				}
			}
		
			// In multi mode the chart resolves the ambiguous hits and is given the callback.
			// Otherwise the first hit is taken.
			if (multi) {
				g.notifyDataSelected(elements, callback);
			} else {
				callback.handle(elements.length == 0? null : elements[0]);
			}
			
			return;
		}
		
		// Zero or one hit. The callback still runs with null when nothing was hit, so callers can
		// clear their state.
		callback.handle(elements.length == 0? null : elements[0]);
	}
	
	/**
	 * Returns null when no series matches the key or when the match is not a ChartSeries.
	 */
	public static ChartSeries findPlotFor(SeriesCollection z, Identifier s) {
		SeriesData series		= z.findSeriesByKey(s);
		return (series instanceof ChartSeries)? ((ChartSeries) series) : null;
	}	
	
	public CursorTool () {

	}
	
	/**
	 * Draws in order: the selected point's label, the selected drawing's caption (or its label
	 * when the caption is null), a full relayout of a selected chart element, then the axis
	 * readout at the last tool event.
	 */
	@Override
	public void paint (ChartCanvas g) {	
				
		if (selection.hasPoint()) {
			StyledDrawing point	= selection.getSelectedPoint();
			Renderer.paintPoint(g, point);
			paintText(g, point.getDrawingContext(), point.getLabel());
		}
		
		if (selection.hasDrawing()) {
			SeriesDrawing drawing	= selection.getSelectedDrawing();
			String caption			= drawing.getModel().getCaption();			
			paintText(g, drawing.getDrawingContext(), caption == null? drawing.getLabel() : caption);
		}		
		
		if (selection.hasObject()) {
			ChartElement selectedObject		= selection.getSelectedObject();
			selectedObject.applyLayoutFull(g);
		}
		
		if (lastMouseEvent != null && lastContext != null) {
			paintAxisValues(g, lastContext, lastMouseEvent.getX(), lastMouseEvent.getY());	
		}
	}
	
	@Override
	public String getToolName() {
		return "Cursor Tool";
	}
	
	/**
	 * The event value is a zoom factor. For example 1.1 gives zoomIn(0.1) and 0.9 gives
	 * zoomOut(0.1). Exactly 1 zooms neither way but still refreshes.
	 */
	@Override
	public void onMouseWheel(ToolPoint e) {
		try {
			Chart chart			= e.getChart();
			if (chart == null) {
				return;
			}
				
			double zoom			= e.getValue();
			if (zoom > 1) {
				chart.getModel().zoomIn(Math.abs(1-zoom));
			}
			if (zoom < 1) {
				chart.getModel().zoomOut(Math.abs(1-zoom));
			}
			
			chart.refreshAll();
		} catch (Exception e2) {
			e2.printStackTrace();
		}			
	}
	
	/**
	 * Pixel position and data value at the last press, used for panning. pressValue stores data
	 * values in a PixelPoint.
	 */
	PixelPoint pressPixel					= new PixelPoint(0, 0);
	PixelPoint pressValue					= new PixelPoint(0, 0);
	
	@Override
	public void onMouseDragged(MouseAction action, ChartMouseEvent e) {
		try {
			// Works on the plot under the cursor and its selected binding. If the plot, binding or
			// series range is missing, the event is ignored.
			ChartPlot plot			= e.getChart().getPlotAt(e.x, e.y);
			AxisBinding binding		= plot == null? null : plot.getSelectedBinding();
			PlotRect plotRect		= plot == null? null : plot.getTitleLayer().getBounds();
			ScalePair scale			= binding == null? null : binding.getSeries().getRange();
			
			if (plot == null || binding == null || scale == null) {
				return;
			}
			
			if (action == MouseAction.PRESSED) {
				pressPixel.set(e.x, e.y);
				pressValue.set(scale.interpolateX(e.x, plotRect), scale.interpolateY(e.y, plotRect));
			}
				
			if (action == MouseAction.DRAGGED) {
				
				// Panning happens only when nothing is selected.
				if (!this.getSelection().hasSelection()) {
					
					// Horizontal gap between the cursor and where the pressed value is drawn now,
					// as a fraction of plot width. For example, width 500, value drawn at 200,
					// cursor at 250 gives 0.1 and panRight(0.1). Measuring from the current
					// projection, not the press pixel, makes each step depend on earlier pan
					// steps.
					double panFactor	= (e.x-scale.projectX(pressValue.x, plotRect))/ plotRect.width;
					
					if (panFactor > 0) {
						e.getChart().getModel().panRight(Math.abs(panFactor));
					}
					
					if (panFactor < 0) {
						e.getChart().getModel().panLeft(Math.abs(panFactor));
					}
					
					Range range			= scale.getRangeY();
					Scale scaleY		= scale.getScaleY();
					
					// Vertical panning needs a Y range and a press inside the plot rectangle. The
					// range is shifted in scale space: with aa 0, bb 100 and factor 0.1, the span
					// is 10 and the new scaled bounds are 10 and 110. The span is negated on
					// inverted scales.
					if (range != null && plotRect.contains(pressPixel.x, pressPixel.y)) {
						
						panFactor	= (e.y-scale.projectY(pressValue.y, plotRect))/ plotRect.height;
						
						double aa	= scaleY.toScale(range.min);
						double bb	= scaleY.toScale(range.max);						
						double span = Math.abs(bb - aa)*panFactor;
						
						if (scaleY.isInverted()) {
							span	= -1*span;
						}
						
						double min	= scaleY.fromScale(aa+span);
						double max	= scaleY.fromScale(bb+span);
	
						// If either shifted bound falls outside the scale's bounds, the Y range is
						// left unchanged.
						if (scaleY.inBounds(min) && scaleY.inBounds(max)) {
							range.setBounds(min, max);
						}
					}
				}
				
				// Refreshes on every drag, even when a selection blocked panning.
				e.getChart().refreshAll();				
			}
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
	}

	/**
	 * Handles events on chart elements such as legends and titles. Only CLICKED and DRAGGED fall
	 * through to enableAllComponents; every other path returns first.
	 */
	@Override
	public void onMouseObjectEvent (MouseAction action, ChartMouseEvent e, ChartElement object) {
		
		Chart chart = e.getChart();
		
		switch (action) {
			
			case PRESSED: {
				// Selection is stored directly here, skipping setSelection, so notices go through
				// the chart rather than a drawing context. The element at the point may be null,
				// which clears the selection.
				if (!(object instanceof TitleRenderer)) {
					ChartElement newSelection		= chart.getElementAt(e.getX(), e.getY());											
					ChartElement oldSelection		= selection.getSelectedObject();
					
					selection.setSelected(newSelection);
					
					if (oldSelection != null) {
						chart.notifySelectionChanged(ObjectEvent.ObjectDeselected, oldSelection);
					}
					
					if (newSelection != null) {
						chart.notifySelectionChanged(ObjectEvent.ObjectSelected, newSelection);
					}
					
					refreshDrawings(chart);
					chart.setComponentTypes(ChartComponent.Chart);
					
				} else if (selection.hasObject()) {
					ChartElement oldSelection		= selection.getSelectedObject();
	
					if (oldSelection != null) {
						chart.notifySelectionChanged(ObjectEvent.ObjectDeselected, oldSelection);
					}
	
					selection.clear();				
					chart.setComponentTypes(ChartComponent.Chart);
				} 
				
				lastPoint	= new PixelPoint(e.getX(), e.getY());
				
				return;
			}
				
			case RELEASED: {
				
				// Releasing the primary button over a different plot than the selected point's own
				// reports the point and the target plot, then clears the selection.
				if (e.isPrimaryButton() && selection.hasPoint()) {
					StyledDrawing point				= selection.getSelectedPoint();
					ChartPlot plot					= chart.getPlotAt(e.getX(), e.getY());
					if (plot != null && (point.getChart() != plot)) {
						chart.notifyItemChanged(point, plot);						
						selection.clear();
					}
				}
				
				lastPoint	= null;
				return;
			}
				
			case CLICKED: {
				if (!selection.hasObject()) {
					return;
				}
					
				ChartElement element		= selection.getSelectedObject();
				
				if (element instanceof TitleRenderer) {
					return;
				}
				
				// Forwards the click to the selected element along with e.price, except for
				// titles.
				element.mouseClicked(chart, e.price, e.getX(), e.getY());						
				break;
			}
				
			case MOVED:  {
									
				// Both requests can be sent for a legend: the default cursor first, then the
				// vertical resize cursor when the point lies inside the legend bounds.
				if (!(object instanceof TitleRenderer)) {
					chart.notifyChartEvent(CursorRequest.DefaultMouseCursorRequested);
										
				}
				
				if (object instanceof LegendPanel) {
					LegendPanel legendPanel	= (LegendPanel) object;
					
					if (legendPanel.getBounds().contains(e.getX(), e.getY())) {
						chart.notifyChartEvent(CursorRequest.VResizeMouseCursorRequested);						
					}					
				}
				
				return;
			}
				
			case DRAGGED: {
				if (!selection.hasObject() || lastPoint == null) {
					return;
				}
					
				ChartElement selectedObject		= selection.getSelectedObject();
				
				if (selectedObject instanceof TitleRenderer) {
					return;
				}
				
				// The delta is truncated to int. For example, lastPoint (100,50) and cursor
				// (104,47) give (4,-3).
				double mx			= e.getX()-lastPoint.getX();
				double my			= e.getY()-lastPoint.getY();
				
				selectedObject.mouseDragged(chart, e.getX(), e.getY(), (int)mx, (int)my);
				
				lastPoint.set(e.getX(), e.getY());

				break;
			}
			
			default:
				return;
		};

		chart.enableAllComponents();
	}
	
	/**
	 * Holds one object. The has and get methods test its runtime type; a getter returns null when
	 * the object is of another type. One object may pass several tests.
	 */
	public static class Selection {
		private Object selected;
		
		public void setSelected(Object element) {
			this.selected = element;
		}
		
		public void clear() {
			this.selected = null;
		}
		
		public boolean hasSelection() {
			return selected != null;			
		}
		
		public boolean hasDrawing() {
			return (selected instanceof SeriesDrawing);			
		}
		
		public boolean hasElement() {
			return (selected instanceof Drawing);			
		}
		
		public boolean hasPoint() {
			return (selected instanceof StyledDrawing);			
		}
		
		public boolean hasObject() {
			return (selected instanceof ChartElement);			
		}
		
		public StyledDrawing getSelectedPoint() {
			return (selected instanceof StyledDrawing)? ((StyledDrawing) selected) : null;			
		}
		
		public ChartElement getSelectedObject() {
			return (selected instanceof ChartElement)? ((ChartElement) selected) : null;			
		}
		
		public SeriesDrawing getSelectedDrawing() {
			return (selected instanceof SeriesDrawing)? ((SeriesDrawing) selected) : null;			
		}
		
		public Drawing getSelectedElement() {
			return (selected instanceof Drawing)? ((Drawing) selected) : null;			
		}
		
		/**
		 * A selected drawing's model is preferred. Otherwise a chart element that is itself a
		 * ParameterSetProvider is returned, else null.
		 */
		public ParameterSetProvider getSelectedTarget() {
			if (hasElement() && (getSelectedElement().getModel() instanceof ParameterSetProvider)) {
				return (ParameterSetProvider) getSelectedElement().getModel();
			}
			
			if (hasObject() && (getSelectedObject() instanceof ParameterSetProvider)) {
				return (ParameterSetProvider) getSelectedObject();
			}
			
			return null;	
		}	
	}

	/**
	 * Last tool event and context, overwritten by every onMouseToolEvent and read by paint for the
	 * axis readout.
	 */
	private ChartMouseEvent lastMouseEvent		= null;
	private DrawingContext lastContext			= null;
	
	@Override
	public void onMouseToolEvent (MouseAction action, ChartMouseEvent e, DrawingContext context) { 
		
		Chart chart = e.getChart();
		lastMouseEvent		= e;
		lastContext			= context;
			
		switch (action) {
			
			case PRESSED: {
				
				if (e.isPrimaryButton()) {
					// pickObject returns the selected drawing itself when its model is hit, so the
					// reference check below detects a re-press. With nothing selected and nothing
					// hit, both sides are null and nothing changes.
					pickObject(chart, e.getX(), e.getY(), false, new Callback() {						
						@Override
						public void handle(Drawing dElement) {
							
							if (dElement == getSelection().getSelectedElement()) {
								
								if (getSelection().hasDrawing()) {
									SeriesDrawing drawing	= getSelection().getSelectedDrawing();
									AxisMapping bounds		= drawing.getBounds();
									
									double mouseX		= bounds.mapX(e.getX());
									double mouseY		= bounds.mapY(e.getY());
									
									// grabPoint is stored in data values and unmapped back to
									// pixels on drag.
									grabPoint			= bounds.mapPoint(e.getX(), e.getY());
									// A null result means the press missed every handle, so a drag
									// moves the whole drawing.
									pendingDrawing		= drawing.getModel().getHandleList().findHandleAt(bounds.getScale(), bounds.getDomain(), mouseX, mouseY);									
								}

								if (getSelection().hasPoint()) {
																		
								}
								
							} else {							
								// A press on anything else clears the selection. A new selection
								// is made only by CLICKED.
								ChartElement oldSelection	= getSelection().getSelectedObject();
								
								if (oldSelection != null) {
									chart.notifySelectionChanged(ObjectEvent.ObjectDeselected, oldSelection);
								}
								
								setSelection(null);
								
								refreshDrawings(chart);

								chart.enableAllComponents();
							}
						}
					});
					
				}
				
				break;
			}
			
			case RELEASED: {
				if (e.isPrimaryButton()) {
					if (getSelection().hasDrawing()) {
						
					}
				}
				
				// A secondary release with a drawing selected asks for its properties.
				if (e.isSecondaryButton()) {
					
					if (getSelection().hasElement()) {
						chart.notifyStateChanged(ObjectEvent.ObecjtProppertiesRequested, getSelection().getSelectedElement());
					}					
				}
				
				break;
			}
				
			case DRAGGED: {

				// Runs only after a press has set grabPoint on the selected drawing.
				if (getSelection().hasDrawing() && grabPoint != null) {
					SeriesDrawing drawing	= getSelection().getSelectedDrawing();
					AxisMapping bounds		= drawing.getBounds();
					ChartDrawing model		= drawing.getModel();
					
					double mouseX		= bounds.mapX(e.getX());
					double mouseY		= bounds.mapY(e.getY());
					
					// Pixel gap between the cursor and where the grab point is drawn now. For
					// example, grab drawn at 300 with the cursor at 310 gives 10. grabPoint is
					// then reset to the cursor's value, so the next step moves only by the new
					// distance.
					double xOffset		= e.getX()-bounds.unmapX(grabPoint.getX());
					double yOffset		= e.getY()-bounds.unmapY(grabPoint.getY());
					
					// Series looked up from the drawing's style by the model's identifier. It may
					// be null.
					ChartSeries series	= findPlotFor(drawing.getStyle(), model.getSeriesIdentifier());				
					
					if (pendingDrawing == null) {
						model.transformHandles(bounds, xOffset, yOffset);							
					} else {						
						model.setHandlePosition(pendingDrawing, mouseX, mouseY);
					}
										
					model.paint(series, bounds);
					grabPoint.set(mouseX, mouseY);
					
					// Repaints only the drawings and tool layers, not the whole chart.
					chart.setComponentTypes(ChartComponent.Drawings, ChartComponent.ChartingTool);
				}

				break;
			}		
			
			case CLICKED: {
				if (e.isPrimaryButton()) {
					pickObject(chart, e.getX(), e.getY(), true, new Callback() {						
						@Override
						public void handle(Drawing dElement) {							
							// refreshDrawings clears every dirty flag, then the new selection is
							// marked dirty. In the reverse order the mark would be wiped.
							setSelection(dElement);							
							refreshDrawings(chart);
							
							if (selection.hasDrawing()) {
								selection.getSelectedDrawing().getModel().markDirty();
							}
							
							chart.enableAllComponents();
						}
					});						
				}
			
				// When getPrice() returns 2 on the primary button, the chart zooms in by 0.2 and
				// refreshes.
				if (e.getPrice() == 2 && e.isPrimaryButton()) {
					chart.getModel().zoomIn(0.2f);
					chart.refreshAll();
				}
				
				break;
			}				
				
			case MOVED:  {												
				chart.notifyChartEvent(CursorRequest.DefaultMouseCursorRequested);

				break;
			}			
		};

	}

}
