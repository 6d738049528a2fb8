/*
 * Duplicates a drawing as an undoable edit. The constructor finds the layer that holds the drawing
 * item's model, matched by reference. It adds a deep copy of that model, shifted upward in scale
 * space, to the same layer. When the cursor tool is active, it also points the drawing item at the
 * copy and selects it. apply and revert later add and remove that same copy. Both rely on the
 * constructor having found a match, because layer and drawing stay null otherwise.
 */
package chart.edit;

import app.chart.layout.AxisBinding;
import app.drawing.SeriesDrawing;
import chart.Chart;
import chart.series.ElementList;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import graph.scale.Scale;
import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.CursorTool;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;

import java.util.List;

public class DrawingAddAction
        implements EditAction
{
    private Chart chart;
    private ElementList layer;
    private ChartDrawing drawing;

    public DrawingAddAction(Chart chart, SeriesDrawing drawingItem) throws IllegalAccessException, InstantiationException
    {
        this.chart = chart;

        List bindings = drawingItem.getChart().getBindings();
        for (Object entry1 : bindings)
        {
            AxisBinding entry = (AxisBinding)entry1;
            ElementList layer1 = entry.getSeries().getElements();
            for (Object item : layer1.getElements())
                if (item instanceof ChartDrawing)
                {

                    ChartDrawing drawing1 = (ChartDrawing)item;
                    if (drawing1 == drawingItem.getModel())
                    {
                        // Clears the flag on the source drawing before copying. Only the new copy
                        // gets markDirty, and that happens only when the cursor tool is active.
                        drawing1.clearDirty();

                        layer = layer1;
                        drawing = drawing1.deepCopy();
                        offsetDrawing(drawingItem.getSeries(), drawing);

                        // The method returns right after this add, so the element loop never moves
                        // on over the list it just changed. Only the first matching drawing is
                        // copied.
                        layer.getElements().add(drawing);

                        ChartingTool tool = chart.getTool();
                        if (tool instanceof CursorTool)
                        {
                            drawing.markDirty();
                            drawingItem.setDrawing(drawing);
                            ((CursorTool)tool).getSelection().setSelected(drawingItem);
                        }
                        
                        refresh();
                        return;
                    }
                }
        }
    }
    
    // Moves every handle vertically by 2.5% of the scaled range.
    private void offsetDrawing(AxisBinding ab, ChartDrawing drawing)
    {
        ScalePair scalePair = ab.getSeries().getRange();
        Range rangeY = scalePair.getRangeY();
        Scale scaleY = scalePair.getScaleY();

        // Example on a linear scale with min 0 and max 200: dy is 0.025 × 200 = 5. The abs keeps
        // dy positive whichever end is larger, so copies always shift toward higher scaled values.
        double dy = 0.025 * Math.abs(scaleY.toScale(rangeY.getMax()) - scaleY.toScale(rangeY.getMin()));
        
        int corners = drawing.getHandleList().size();
        for (int i = 0; i < corners; i++)
        {
            HandlePoint corner = drawing.getHandle(i);
            // The shift is applied in scale space and then mapped back to data values. On a
            // non-linear scale, handles at different heights therefore move by different data
            // amounts.
            double y = scaleY.fromScale(scaleY.toScale(corner.getY()) + dy);
            
            corner.setPosition(corner.getX(), y);
        }
    }

    @Override
    public void apply()
    {
        // Unlike the constructor, this does not call refreshLayout. It only re-enables the chart's
        // components.
        layer.getElements().add(drawing);
        chart.enableAllComponents();
    }

    @Override
    public void revert()
    {
        layer.getElements().remove(drawing);
        chart.enableAllComponents();
    }
    
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
}
