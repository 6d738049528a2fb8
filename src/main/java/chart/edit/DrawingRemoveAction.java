package chart.edit;

import app.chart.layout.AxisBinding;
import app.drawing.SeriesDrawing;
import chart.Chart;
import chart.series.ElementList;
import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.CursorTool;
import lib.drarivan.chart2d.drawings.ChartDrawing;

import java.util.List;

/**
 * Deletes a drawing as an undoable edit. The constructor searches each binding's layer for the
 * drawing item's model, matched by reference. It removes the model from that layer right away and
 * clears the cursor tool's selection. apply removes the same object again, and revert adds it
 * back. If no match is found, layer and drawing stay null, which apply and revert do not check.
 */
public class DrawingRemoveAction
        implements EditAction
{
    private Chart chart;
    private ElementList layer;
    private ChartDrawing drawing;


    public DrawingRemoveAction(Chart chart, SeriesDrawing drawingItem)
    {
        this.chart = chart;

        List bindings = drawingItem.getChart().getBindings();
        for (Object b : bindings)
        {
            AxisBinding entry = (AxisBinding)b;
            ElementList layer1 = entry.getSeries().getElements();
            for (Object el : layer1.getElements())
                if (el instanceof ChartDrawing)
                {
                    ChartDrawing drawing1 = (ChartDrawing)el;
                    if (drawing1 == drawingItem.getModel())
                    {
                        drawing1.clearDirty();

                        layer = layer1;
                        // The method returns immediately after this removal, so iteration never
                        // continues over the changed list.
                        layer.getElements().remove(drawing1);
                        drawing = drawing1;

                        ChartingTool tool = chart.getTool();
                        if (tool instanceof CursorTool)
                            ((CursorTool)tool).setSelection(null);
                        
                        refresh();
                        return;
                    }
                }
        }
    }


    @Override
    public void apply()
    {
        layer.getElements().remove(drawing);
        chart.enableAllComponents();
    }

    @Override
    public void revert()
    {
        // The original position in the layer is not saved, so revert appends the drawing at the
        // end of the element list.
        layer.getElements().add(drawing);
        chart.enableAllComponents();
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
