/*
 * Draws two Fibonacci trend channels from a pair of handles. paint places both child channels from
 * the handles' positions, draw styles and renders them, and intersects hit-tests only through
 * them. Values go into the y scale's space before the offset is computed and come back out when
 * endpoints are set, so the geometry follows the axis scale. paint must run before draw so the
 * children have current endpoints.
 */
package app.drawings;

import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.scale.Scale;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.datastructure.datatype.DataTypes;
import fibonacci.FibonacciSequence;
import graph.geometry.Bounds;

public class FibonacciTrendGrid extends ChartDrawing {

    protected String properties = setParameterName("P", "Properties");
    private Parameter rightExtension = addParameter("P:RE", "Right extension", DataTypes.bigDecimalType, Boolean.TRUE);

    public FibonacciTrendGrid() {
        super("FibonacciTrendGrid", "Fibonacci Trend Grid");
        // Child order and type matter: paint and draw cast getChild(0) and getChild(1) to
        // FibonacciTrendChannelDrawing.
        addChild( new FibonacciTrendChannelDrawing() );
        addChild( new FibonacciTrendChannelDrawing() );
    }

    @Override
    public void paint(ChartSeries series, AxisMapping mapping) {
        Scale yScale = mapping.getScale().getScaleY();
        FibonacciTrendChannelDrawing f1 = (FibonacciTrendChannelDrawing)getChild(0);
        FibonacciTrendChannelDrawing f2 = (FibonacciTrendChannelDrawing)getChild(1);
        double x1 = getHandle(0).getTime();
        double y1 = yScale.toScale(getHandle(0).getValue());
        double x2 = getHandle(1).getTime();
        double y2 = yScale.toScale(getHandle(1).getValue());

        // the second channel runs backwards, shifted by (2 - golden ratio) of the first channel's height
        double height  = Math.abs( y1 - y2) * (1-(FibonacciSequence.goldenRatio - 1));

        // Example in scale space: y1 = 10 and y2 = 50 give a rising first channel, so y1 < y2 and
        // both ends of the second channel shift up by height; a falling channel shifts them down.
        f1.setEndpoints(x1, yScale.fromScale(y1), x2, yScale.fromScale(y2) );
        f2.setEndpoints(x2,
                yScale.fromScale(y1 < y2 ? y1 + height : y1 - height),
                x1,
                yScale.fromScale(y1 < y2 ? y2 + height : y2 - height));
        super.paint(series, mapping);
    }

    @Override
    public void draw(ChartCanvas g, ScalePair scalePair, PlotRect plotRect) {
        for(int i=0; i < childCount(); i++) {
            FibonacciTrendChannelDrawing h = (FibonacciTrendChannelDrawing) getChild(i);
            // Colour, with alpha scaled by 1.5, style and extension are pushed to each child on
            // every draw, so the children always match the grid's current settings.
            h.setColor(scaleAlpha(getColor(),1.5));
            h.setStyle(getStyle());
            h.setRightExtended(rightExtension.getBoolean());
            h.draw(g, scalePair, plotRect);
        }

        if (isDirty()) {
            g.setColor(Color2.withAlphaScale(g.getTheme().getHighlightColor(), 0.5));
            super.drawHandles(g, scalePair, plotRect);
        }
    }

    @Override
    public boolean intersects(ScalePair s, PlotRect p, Bounds r) {
        return anyChildIntersects(s, p, r);
    }
}
