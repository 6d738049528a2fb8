package chart;

import chart.model.ChartModel;
import lib.drarivan.chart2d.components.axis.DateAxis;

/**
 * A chart with a time axis.
 */
public class TimeSeriesChart extends AbstractChart {
    /*
     * The model for the plots of this chart.
      */
    private ChartModel model = new ChartModel(getPlots());
    /*
     * The time axis of this chart.
     */
    private DateAxis axis = new DateAxis(model);

    public TimeSeriesChart() {
        super();
        // This runs after the field initializers, so the model and drawing manager exist. The
        // margin and padding are set before any layout.
        model.getOptions().margin=0.1;
        getDrawingManager().setPadded(false);
    }

    @Override public DateAxis getAxis() {
        return axis;
    }

    @Override public ChartModel getModel() {
        return model;
    }

    @Override public String getChartTypeName() {
        return "TIMESERIES";
    }
}
