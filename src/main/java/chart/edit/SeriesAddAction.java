package chart.edit;

import app.chart.layout.ChartPlot;
import chart.Chart;

/**
 * Appends a plot to the chart as soon as the action is built. apply adds it again, and revert
 * removes it. Unlike the constructor, apply first sets the plot's marker-layer weight to -1.0.
 * Each step re-lays out the chart.
 */
public class SeriesAddAction
        implements EditAction
{
    private Chart chart;
    private ChartPlot series;

    public SeriesAddAction(Chart chart, ChartPlot series)
    {
        this.chart  = chart;
        this.series = series;

        chart.getPlots().add(series);
        refresh();
    }

    @Override
    public void apply()
    {
        series.getMarkerLayer().setWeight(-1.0);
        chart.getPlots().add(series);

        chart.refreshLayout();
        chart.enableAllComponents();
    }

    @Override
    public void revert()
    {
        chart.getPlots().remove(series);

        chart.refreshLayout();
        chart.enableAllComponents();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
