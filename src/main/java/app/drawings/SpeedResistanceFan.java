/*
 * Draws a speed resistance fan. paint aims three lines from handle 0 to handle 1's time at
 * fractions of the vertical span, and draw renders them with optional right extension, then the
 * handles. Only values pass through the y scale's space; times are used as they are. While dirty,
 * the handle rectangle is filled in translucent highlight.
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
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DataTypes;

public class SpeedResistanceFan extends CompositePattern {
    /**
     * paint uses childAt(0) through childAt(2), one child per ratio.
     */
    private static final double[] ratios = new double[]{(double)1/4, (double)1/2, (double)3/4};

    protected String properties = setParameterName("P", "Properties");
    private Parameter rightExtension = addParameter("P:RE", "Right extension", DataTypes.bigDecimalType, Boolean.TRUE);


    public SpeedResistanceFan() {
        super("SpeedResistanceFan", "Speed Resistance Fan");
    }

    @Override
    public void paint(ChartSeries series, AxisMapping mapping) {
        Scale yScale = mapping.getScale().getScaleY();
        double x1 = getHandle(0).getTime();
        double y1 = yScale.toScale(getHandle(0).getValue());
        double x2 = getHandle(1).getTime();
        double y2 = yScale.toScale(getHandle(1).getValue());

        double hh = Math.abs( y1 - y2);

       for(int i=0;i<ratios.length;i++) {
            double h  = hh * ratios[i];
            // Example in scale space: y1 = 0 and y2 = 100 give ends at 25, 50 and 75; y1 = 100 and
            // y2 = 0 give 75, 50 and 25.
            double y = y1 < y2 ? h + y1 : y1 - h;
            childAt(i).setEndpoints(x1, yScale.fromScale(y1), x2, yScale.fromScale(y) );
        }

        super.paint(series, mapping);
    }

    @Override
    public void draw(ChartCanvas g, ScalePair scalePair, PlotRect plotRect) {
        super.drawChildren(g, scalePair, plotRect, false, rightExtension.getBoolean());

        if (isDirty()) {
            g.setStroke( getStyle() );
            g.setColor(Color2.withAlphaScale(g.getTheme().getHighlightColor(),0.5));
            double x1 = getHandle(0).getScreenX(scalePair, plotRect);
            double y1 = getHandle(0).getScreenY(scalePair, plotRect);
            double x2 = getHandle(1).getScreenX(scalePair, plotRect);
            double y2 = getHandle(1).getScreenY(scalePair, plotRect);
            g.fillRect(Math.min(x1,x2),Math.min(y1,y2),Math.abs(x1-x2),Math.abs(y1-y2));
        }

        // Handles are drawn every time, not only while dirty.
        super.drawHandles(g, scalePair, plotRect);
    }
}
