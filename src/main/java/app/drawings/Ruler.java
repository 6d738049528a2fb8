/*
 * Measures the move between two handles. paint lays one horizontal child line at each handle's
 * value across the handles' time span. draw labels each visible line and writes a caption with
 * dates, day count, absolute and relative change and annualised growth. Values are used raw,
 * without scale conversion, and the number formats are static and shared by every Ruler.
 */
package app.drawings;

import time.DateUtils;
import app.chart2.ChartSeries;
import app.chart4.ChartCanvas;
import app.style.Color2;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import java.text.NumberFormat;
import java.util.Date;
import lib.drarivan.chart2d.drawings.patterns.core.CompositePattern;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.TimeType;

public class Ruler extends CompositePattern{
    /**
     * draw indexes this by child index: level 1 gets the change label, level 0 a zero label.
     */
    protected static double[] levels = new double[]{0.0,1.0};

    protected static NumberFormat percentFormat = NumberFormat.getPercentInstance();
    protected static DoubleType.MoneyType valueFormat = new DoubleType.MoneyType();

    public Ruler() {
        super("Ruler", "Ruler");
        percentFormat.setMinimumFractionDigits(2);
    }

    @Override
    public void paint(ChartSeries series, AxisMapping mapping) {
        double x1 = getHandle(0).getTime();
        double y1 = getHandle(1).getValue();
        double x2 = getHandle(1).getTime();
        double y2 = getHandle(0).getValue();

        double h  = Math.abs( y1 - y2);

        double y3;
        if (y2 < y1) {
            // Both branches reduce to y2: y1 = 120 and y2 = 100 give h = 20 and y3 = 100, so child
            // 0 sits at handle 0's value and child 1 at handle 1's.
            y3 = y1 - h;
        } else {
            y3 = y1 + h;
        }
        childAt(0).setEndpoints(x1, y3, x2, y3 );
        childAt(1).setEndpoints(x1, y1, x2, y1 );
        super.paint(series, mapping);
    }

    @Override
    public void draw(ChartCanvas g, ScalePair scalePair, PlotRect plotRect) {
        g.setFont( getFont() );
        g.setStroke( getStyle() );

        double y1 = getHandle(1).getValue();
        double x1 = getHandle(1).getTime();
        double y2 = getHandle(0).getValue();
        double x2 = getHandle(0).getTime();
        // Change runs from handle 0's value to handle 1's: 100 to 110 gives change 0.10 and abs
        // 10; the plus sign is added only when abs is positive.
        double change = (y1 / y2) - 1;
        double daysAhead = 0;
        double x = Math.min(x1,x2);
        double xe = Math.max(x1,x2);
        double ox1 = getHandle(0).getScreenX(scalePair, plotRect);
        double abs = y1 - y2;
        double ox2 = getHandle(1).getScreenX(scalePair, plotRect);

        for(int i=0;i<childCount();i++) {
            if (childAt(i).intersects(scalePair, plotRect, plotRect.toRect())) {
                String vl = levels[i]==1 ? (abs <= 0 ? "" : "+") + percentFormat.format(change) + " | " + (abs <= 0 ? "" : "+") + valueFormat.display((levels[i] ==1 ? abs : 0)) : valueFormat.display(0);
                g.setColor(getColor());
                double x3 = Math.min(ox1, ox2);
                double x4 = Math.max(ox1, ox2);
                double ly = childAt(i).getStartPoint().getScreenY(scalePair, plotRect);
                // Right-aligned against the leftmost handle, so the label sits just outside the
                // ruler.
                double ex = x3 - (double) g.stringWidth(vl);
                g.drawString(vl, ex, ly);
                double vx = (double) g.stringWidth(valueFormat.display(childAt(i).getStartPoint().y) + " ");
                // The price label is right-aligned at the right handle or the plot edge, whichever
                // is nearer, and only when it fits between the handles and between the left handle
                // and the plot's right edge.
                if (vx < Math.abs(ox1 - ox2) && vx < Math.abs(x3 - plotRect.right)) {
                    g.drawString(valueFormat.display(childAt(i).getStartPoint().y), Math.min(x4, plotRect.right) - vx, ly);
                }

                childAt(i).setColor(getColor());
                childAt(i).setStyle(getStyle());
                childAt(i).draw(g, scalePair, plotRect);
                daysAhead = DateUtils.daysBetween(new Date((long)x), new Date((long)xe));
                // Times are epoch milliseconds; CAGR is (1 + change)^(365 / days) - 1, so 10% over
                // 730 days gives about 4.88%.
                setCaption( describe() + "\n" + "Start Date" + "\t" + TimeType.dayFormat.format( new Date((long)x) ) + "\n" + "End Date" + "\t" + TimeType.dayFormat.format( new Date((long)xe) ) + "\n" + "Days" + "\t" + daysAhead + "\n" + "Abs. Change" + "\t" + valueFormat.display(abs)+ "\n" + "Rel. Change" + "\t" + percentFormat.format(change)+ "\n" + "CAGR" + "\t" + percentFormat.format((Math.pow((1+change), 1 / (daysAhead / 365)) - 1))+ "\n" );

            }
        }

        if (isDirty()) {
            g.setColor(Color2.withAlphaScale(g.getTheme().getHighlightColor(), 0.5));
            getHandleList().drawSegment(g, scalePair, plotRect, 0, 1);
            super.drawHandles(g, scalePair, plotRect);
        }
    }
}
