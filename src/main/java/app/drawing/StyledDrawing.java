/*
 * A drawing that wraps a SeriesBase model and a SeriesGroup, labelled by the getName2 value of the
 * model's series.
 */
package app.drawing;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.chart2.SeriesBase;
import chart.Chart;
import chart.series.SeriesGroup;

public class StyledDrawing extends Drawing {
	private SeriesBase model;
	private SeriesGroup style;
	
	public String getLabel() { return model.getSeries().getName2(); }
	
	public SeriesBase getModel() { return model; }
	
	/**
	 * Returns the SeriesGroup given at construction, unlike the inherited getStyle, which returns
	 * the context's SeriesCollection.
	 */
	public SeriesGroup getStyle3() { return style; }
	
	public String toString() { return getLabel(); }
	
	public StyledDrawing(DrawingContext context,SeriesGroup style,SeriesBase source) {
		super(context);
		this.style = style;
		model = source;
	}

	/**
	 * Builds the context itself, then defers to the other constructor.
	 */
	public StyledDrawing(Chart c,ChartPlot cp,AxisBinding axisMapping,SeriesGroup style,SeriesBase source) {
		this(new DrawingContext(c,cp,axisMapping),style,source);
	}

}
