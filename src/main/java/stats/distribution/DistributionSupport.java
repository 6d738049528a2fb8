/*
 * Describes an evenly spaced grid over [lower, upper]: count cells of width step, each represented
 * by its midpoint. pointAt and indexOf convert between cell index and value.
 */
package stats.distribution;

public class DistributionSupport
{
    private double                  lower;
    private double                  upper;
    private double                  step;
    private double                  firstPoint;
    private double                  lastPoint;
    private int                     count;
    private SupportType2            type;

    public enum SupportType2
    {
        DISCRETE, CONTINUOUS;
    }

    public DistributionSupport()
    {
        this(0, 1, 0.1, SupportType2.CONTINUOUS);
    }

    /**
     * A point below lower gives -1 and a point above upper gives count, which cdf reads as
     * probability 0 and 1. Inside the range it rounds to the nearest midpoint, capped at count-1
     * so upper itself maps to the last cell.
     */
    public int indexOf(double point)
    {
        int i = 0;

        if (point < lower)
            i = -1;
        else if (point > upper)
            i = count;
        else
            i = Math.min(count-1, (int)Math.rint((point-firstPoint)/step));

        return i;
    }

    public double getLower()
    {
        return lower;
    }

    public double getFirstPoint()
    {
        return firstPoint;
    }

    public int getCount()
    {
        return count;
    }

    public SupportType2 getType()
    {
        return type;
    }

    public double getUpper()
    {
        return upper;
    }

    public double getLastPoint()
    {
        return lastPoint;
    }

    public double pointAt(int i)
    {
        return firstPoint + i*step;
    }

    public double getStep()
    {
        return step;
    }

    /**
     * A non-positive step becomes 1. Discrete supports widen the range by half a step on each side
     * so every value sits on a cell midpoint, and continuous supports always get at least one
     * cell. Example: discrete with lower 0, upper 5 and step 1 gives range -0.5 to 5.5, firstPoint
     * 0, lastPoint 5 and count 6.
     */
    public DistributionSupport(double lower, double upper, double step, SupportType2 supportType)
    {
        if (step <= 0)
            step = 1;

        this.step = step;
        type      = supportType;
        if (type == SupportType2.DISCRETE )
        {
            upper = lower > upper ? lower : upper;
            lower = lower - step*0.5;
            upper = upper + step*0.5;
        }
        else
        {
            upper = upper < lower + step ? lower + step : upper;
        }
        this.lower = lower;
        this.upper = upper;
        firstPoint = this.lower + 0.5*step;
        lastPoint  = this.upper - 0.5*step;
        count      = (int)Math.rint((this.upper-this.lower)/step);
    }
}
