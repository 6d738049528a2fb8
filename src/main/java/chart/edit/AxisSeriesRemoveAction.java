/*
 * Undoable removal of an axis from the plot that binds it. The constructor searches every plot's
 * bindings for the entry whose axis base is the given axis, matched by reference. It records that
 * plot, the entry and the entry's position, then applies the removal at once. revert puts the
 * entry back at the saved position, and both directions re-lay out the chart.
 */
package chart.edit;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import chart.Chart;
import lib.drarivan.chart2d.components.axis.AxisComponent;

import java.util.List;

public class AxisSeriesRemoveAction
        implements EditAction
{
    private Chart chart;
    private ChartPlot series;
    
    private AxisBinding seriesEntry;
    /**
     * Position the entry had before apply removed it. revert uses it to restore the original
     * order.
     */
    private int seriesIndex;

    public AxisSeriesRemoveAction(Chart chart, AxisComponent.AxisOwner axis)
    {
        this.chart = chart;
                
        outer:
        for (ChartPlot series1 : (List<ChartPlot>)chart.getPlots())
        {
            List bindings1 = series1.getBindings();
            for (Object item : bindings1)
            {
                AxisBinding entry = (AxisBinding)item;

                if (axis == entry.getAxisBase())
                {
                    series = series1;
                    seriesEntry = entry;
                    seriesIndex = series.getBindings().indexOf(seriesEntry);
                    // Skips the rest of this plot's bindings but keeps scanning later plots. If
                    // several plots bind the same axis, the last match overwrites the earlier
                    // ones.
                    continue outer;
                }
            }
        }

        apply();
    }


    @Override
    public void apply()
    {
        // If no binding matched, series stays null, and both apply and revert become no-ops.
        if (series == null)
            return;
        series.getBindings().remove(seriesEntry);
        refresh();
    }

    @Override
    public void revert()
    {
        if (series == null)
            return;
        List list = series.getBindings();
        // Falls back to appending when the saved index no longer fits the list. For example, an
        // index of 3 against a list that now holds 2 entries appends the entry at the end.
        if (seriesIndex >= 0 && seriesIndex <= list.size())
            list.add(seriesIndex, seriesEntry);
        else
            list.add(seriesEntry);

        refresh();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
