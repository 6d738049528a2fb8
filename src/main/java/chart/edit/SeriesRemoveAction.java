package chart.edit;

import app.chart.layout.ChartPlot;
import chart.Chart;

import java.util.List;

/**
 * Removes a plot as soon as the action is built and saves its index. revert sets the marker-layer
 * weight to -1.0 and reinserts the plot at the saved index when that index still fits, otherwise
 * at the end.
 */
public class SeriesRemoveAction
        implements EditAction
{
    private Chart chart;
    private ChartPlot series;
    
    private int index;

    public SeriesRemoveAction(Chart chart, ChartPlot series)
    {
        this.series = series;
        this.chart  = chart;

        // indexOf returns -1 when the plot is not in the list. revert then fails the range check
        // and appends the plot.
        index = chart.getPlots().indexOf(series);
        chart.getPlots().remove(series);

        refresh();
    }

    @Override
    public void apply()
    {
        chart.getPlots().remove(series);
        refresh();
    }

    @Override
    public void revert()
    {
        series.getMarkerLayer().setWeight(-1.0);

        List list = chart.getPlots();
        // Example: an index of 2 with a list that now holds 1 plot is out of range, so the plot is
        // appended instead.
        if (index >= 0 && index <= list.size())
            chart.getPlots().add(index, series);
        else
            chart.getPlots().add(series);
        
        refresh();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
