/*
 * Draws a shape made of LinePattern children that all take the parent's color and style. childAt
 * creates children on demand, drawChildren draws them in index order, and hit testing treats them
 * as a group, so a subclass only has to position the lines it asks for.
 */
package lib.drarivan.chart2d.drawings.patterns.core;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

/**
 * <p>
 * 
 *          A pattern which is composed of other patterns. Implements
 *          functionality to manage the child patterns which represent a single
 *          pattern.
 */
public abstract class CompositePattern extends ChartDrawing
    {

    protected void drawChildren(ChartCanvas canvas,
            ScalePair scales, PlotRect bounds, boolean leftExtension,
            boolean rightExtension)
        {
        // Just before each child draws, it gets the parent's color, style and both extension
        // flags, so these are overwritten on every frame.
        for (int i = 0; i < super.childCount(); i++)
            {
            LinePattern lp = childAt(i);

            lp.setColor(this.getColor());
            lp.setStyle(this.getStyle());
            lp.setRightExtended(rightExtension);
            lp.setLeftExtended(leftExtension);
            lp.draw(canvas, scales, bounds);
            }

        // Sets the stroke back to the parent style after the children draw, so the handles draw
        // with it.
        canvas.setStroke(this.getStyle());

        super.drawHandles(canvas, scales, bounds);
        }

    protected LinePattern childAt(int index)
        {
        int len = this.childCount();
        // Grows the child list on demand. With 2 children, childAt(4) appends 3 new LinePatterns
        // so that indices 2 to 4 exist. The cast below expects every child to be a LinePattern.
        if (len - 1 < index)
            {
            for (int i = len; i <= index; i++)
                {
                super.addChild(new LinePattern());
                }
            }

        return (LinePattern) super.getChild(index);
        }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r)
        {
        this.drawChildren(canvas, sp, r, false, false);
        }

    @Override
    public boolean intersects(ScalePair sp, PlotRect bounds, Bounds screenBounds)
        {
        return super.anyChildIntersects(sp, bounds, screenBounds);
        }

    protected CompositePattern(String label, String caption)
        {
        super(label, caption);
        }

    }
