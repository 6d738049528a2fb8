/*
 * Detaches a series group, the one returned by getStyle3, from its parent collection, the one
 * returned by getStyle, as an undoable edit. The constructor removes the group immediately, clears
 * the cursor selection and refreshes the chart. apply removes the group again, and revert puts it
 * back through addGroup. The group's former position is not recorded, so revert places it wherever
 * addGroup does.
 */
package chart.edit;

import app.drawing.StyledDrawing;
import chart.Chart;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.CursorTool;

public class ScaleDetachAction
        implements EditAction
{
    private Chart chart;
    private SeriesGroup plotItem;
    private SeriesCollection plotGroup;

    public ScaleDetachAction(Chart chart, StyledDrawing styledDrawing)
    {
        this.chart = chart;

        SeriesGroup plotItem1 = styledDrawing.getStyle3();
        SeriesCollection plotGroup1 = styledDrawing.getStyle();

        // The group and collection are both read from the drawing before the removal and kept
        // afterward. revert needs them because the removal cuts the link between the two.
        plotGroup1.getGroups().remove(plotItem1);

        plotItem = plotItem1;
        plotGroup = plotGroup1;

        ChartingTool tool = chart.getTool();
        
        if (tool instanceof CursorTool)
            ((CursorTool)tool).setSelection(null);
        
        refresh();
    }

    @Override
    public void apply()
    {
        plotGroup.getGroups().remove(plotItem);
        chart.refreshLayout();
        chart.enableAllComponents();
    }

    @Override
    public void revert()
    {
        plotGroup.addGroup(plotItem);
        chart.refreshLayout();
        chart.enableAllComponents();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
