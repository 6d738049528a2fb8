/*
 * Holds a drawing and a target series collection. apply appends the drawing to the collection's
 * element list, and revert removes it. The constructor only refreshes the chart and adds nothing,
 * so the drawing is attached only once apply runs.
 */
package chart.edit;

import chart.Chart;
import chart.series.SeriesCollection;
import lib.drarivan.chart2d.drawings.ChartDrawing;

public class DrawingAttachAction
        implements EditAction
{
    private Chart chart;
    private SeriesCollection plotItem;
    private ChartDrawing drawing;

    public DrawingAttachAction(Chart chart, ChartDrawing drawing, SeriesCollection plotItem)
    {
        this.chart      = chart;
        this.drawing    = drawing;
        this.plotItem   = plotItem;
        
        refresh();
    }

    @Override
    public void apply()
    {
        plotItem.getElements().getElements().add(drawing);
        chart.enableAllComponents();
    }

    @Override
    public void revert()
    {
        plotItem.getElements().getElements().remove(drawing);
        chart.enableAllComponents();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
