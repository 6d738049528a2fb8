/*
 * Builds a Gann fan from two handles: paint turns the rectangle they span into ten lines from
 * handle 0, and draw renders them with optional right extension, then the handles. Both axes are
 * taken into scale space for the split and converted back when endpoints are set. While the
 * drawing is dirty, the handle rectangle is filled with the theme highlight colour at half alpha.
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

public class GannFan extends CompositePattern {
    /**
     * paint addresses childAt(0) through childAt(2 * ratios.length - 1), so the composite needs
     * ten children. Ratio 1 gives the diagonal to handle 1 in both loops.
     */
    private static final double[] ratios = new double[]{1, 2, 3, 4, 8};

    protected String properties = setParameterName("P", "Properties");
    private Parameter rightExtension = addParameter("P:RE", "Right extension", DataTypes.bigDecimalType, Boolean.TRUE);

    public GannFan() {
        super("GannFan", "Gann Fan");
    }

    @Override
    public void paint(ChartSeries series, AxisMapping mapping) {

        Scale yScale = mapping.getScale().getScaleY();
        Scale xScale = mapping.getScale().getScaleX();
        double x1 = xScale.toScale(getHandle(0).getTime());
        double y1 = yScale.toScale(getHandle(0).getValue());
        double x2 = xScale.toScale(getHandle(1).getTime());
        double y2 = yScale.toScale(getHandle(1).getValue());

        double w = Math.abs(x1-x2);
        double h = Math.abs(y1-y2);

        int size = ratios.length;

        // first half of the lines divides the width, the second half divides the height
        for(int i=0;i<size;i++) {
            double width = w / ratios[i];
            // Example: w = 80 and ratio 4 put the end 20 units from x1 toward x2, at handle 1's
            // height.
            double x = x1 < x2 ? x1 + width : x1 - width;
            childAt(i).setEndpoints(xScale.fromScale(x1), yScale.fromScale(y1), xScale.fromScale(x), yScale.fromScale(y2) );
        }
        for(int i=size;i<size*2;i++) {
            double height = h / ratios[i-size];
            // Same split on the vertical: h = 60 and ratio 3 end at x2, 20 units from y1 toward
            // y2.
            double y = y1 < y2 ? height + y1 : y1 - height;
            childAt(i).setEndpoints(xScale.fromScale(x1), yScale.fromScale(y1), xScale.fromScale(x2), yScale.fromScale(y) );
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

        // Handles are drawn whether or not the drawing is dirty.
        super.drawHandles(g, scalePair, plotRect);
    }
}
