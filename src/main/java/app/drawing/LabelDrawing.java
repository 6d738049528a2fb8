/*
 * A drawing whose model is a LabelModel. Its label is the model's toString text, and getModel
 * narrows the return type to LabelModel.
 */
package app.drawing;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.Chart;
import chart.series.SeriesGroup;
import chart.label.LabelModel;

public class LabelDrawing extends Drawing {
	private LabelModel model;
	private SeriesGroup style;
	
	public String getLabel() { return model.toString(); }
	
	public LabelDrawing(Chart c,ChartPlot cp,AxisBinding context,SeriesGroup style,LabelModel labels) {
		super(c,cp,context);
		this.style = style;
		model = labels;
	}

	public LabelModel getModel() {
		return model;
	}
}
