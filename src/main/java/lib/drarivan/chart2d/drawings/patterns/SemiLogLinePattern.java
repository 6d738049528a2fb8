/*
 * Describes an exponential curve through the first two handles, returned through getRange as a
 * bounded function whose logarithm is linear in x. getRange captures handle values and extension
 * flags when called, so later edits need a new call. updateBounds is overridden to do nothing.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart2.ChartSeries;
import app.params.Parameter;
import lib.drarivan.chart2d.drawings.patterns.core.TickPattern;
import lib.drarivan.datastructure.datatype.DataTypes;

public class SemiLogLinePattern extends TickPattern {

    protected String propertiesTitle = setParameterName("P", "Properties");

    private Parameter rightExtension = addParameter("P:RE", "Right extension", DataTypes.booleanType, false);
    private Parameter leftExtension = addParameter("P:LE", "Left extension", DataTypes.booleanType, false);

    @Override
    protected void updateBounds(ChartSeries series, double x, double y) {
    }

    @Override
    public BoundedFunction getRange() {
        final boolean rightExtended = this.isRightExtended();
        final boolean leftExtended = this.isLeftExtended();
        final double x1 = getHandle(0).getX();
        final double y1 = getHandle(0).getY();
        final double x2 = getHandle(1).getX();
        // Logarithmic slope
        final double r = (Math.log(getHandle(1).getY()) - Math.log(y1)) / (x2 - x1);
        return new BoundedFunction() {
            @Override
            public double value(double x) {
                return y1 * Math.exp(r * (x - x1));
            }

            @Override
            public double getMin() {
                // Without an extension the domain is the handles' x span in either order; an
                // extension opens that side to infinity.
                return leftExtended ? Double.NEGATIVE_INFINITY : Math.min(x1, x2);
            }

            @Override
            public double getMax() {
                return rightExtended ? Double.POSITIVE_INFINITY : Math.max(x1, x2);
            }
        };
    }

    public boolean isLeftExtended() {
        return this.leftExtension.getBoolean();
    }

    public boolean isRightExtended() {
        return this.rightExtension.getBoolean();
    }

    public SemiLogLinePattern() {
        super("SemiLogLine", "Semi-log Line");
    }

}
