/*
 * Chart with a value axis; its model is built from the plot list after the superclass constructor
 * has added the default plot, so the model starts with that plot.
 */
package chart;

import chart.model.ChartModel;
import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.components.axis.ValueAxis;

public class MathChart extends AbstractChart {
    private ChartModel model = new ChartModel(getPlots());
    private AxisComponent.AxisHost axis = new ValueAxis();

    @Override
    public ChartModel getModel() {
        return model;
    }

    @Override
    public AxisComponent.AxisHost getAxis() {
        return axis;
    }

    @Override public String getChartTypeName() {
        return "MATH";
    }
}
