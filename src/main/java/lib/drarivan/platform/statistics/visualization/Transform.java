/*
 * Builds new time series from old ones by rewriting their weight arrays, with an option to drop
 * missing entries first. Each subclass does that optional step, then wraps the result in a
 * TimeSeries built from the source series plus new value and weight arrays. Settings such as
 * order, lag or a follow-up transform are parameters held on the transform itself. allTransforms
 * hands out one fresh instance of each of ten kinds. The rate-of-return kinds first difference the
 * series and then pass it to a second transform picked from a six-entry list.
 */
package lib.drarivan.platform.statistics.visualization;

import java.io.Serializable;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.pca.TimeSeriesStats;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;

@SuppressWarnings("serial")
public abstract class Transform extends ParameterContainer implements Serializable
{
    /**
     * Implementations take removeMissing into account and return a new series. Only NoTransform,
     * and Differencing when order is below 1, hand back the input series itself.
     */
    public abstract TimeSeries transform(TimeSeries s, boolean removeMissing);
    protected String label;
    
    public Transform()
    {
        super("Transform");
        label = setParameterName("T", "Transform");
    }
    
    /**
     * Takes s0.sum as the count of entries to drop and keeps only those whose weight is not NaN,
     * with each value kept alongside its weight. For example, weights [1, NaN, 3] with sum 1 give
     * arrays of length 2 holding [1, 3].
     */
    protected static TimeSeries removeMissing(TimeSeries s0)
    {
        int d = s0.sum;
        // With nothing to drop, the input series is returned unchanged, without a copy.
        if (d == 0)
        {
            return s0;
        }
        double[] wnew = new double[s0.weights.length - d];
        Object[] vnew = new Object[s0.weights.length - d];
        d = 0;
        for (int i=0; i < s0.weights.length; i++)
        {
            if (!Double.isNaN(s0.weights[i]))
            {
                wnew[d] = s0.weights[i];
                vnew[d] = s0.values[i];
                d++;
            }
        }
        return new TimeSeries(s0, vnew, wnew);
    }
    
    /**
     * Creates new objects on each call, so parameter changes on one returned set do not reach
     * another.
     */
    public static Transform[] allTransforms()
    {
        return new Transform[]{new NoTransform(), new RateOfChange(), new RateOfReturn(), new LogRateOfReturn(),
                new Differencing(),  new Logarithm(), new Inverse(), new Square(), new SquareRoot(), new Standardize()};
    }
    
    /**
     * Applies lag differencing order times by recursion, and each pass drops the first lag
     * entries. Entry j gets the value from position j+lag and the weight w[j+lag]-w[j], or
     * w[j+lag]/w[j]-1 when ratio is set. For example, weights [2, 4, 8] with lag 1 give [2, 4], or
     * [1, 1] with ratio set. A second pass turns [2, 4] into [2].
     */
    protected static TimeSeries difference(TimeSeries s0, int order, int lag, boolean ratio)
    {
        if (order < 1)
        {
             return s0;
        }
        double[] d = s0.weights;
        int n = d.length - lag;
        // A lag at or above the length yields empty arrays, because the loop below then never
        // runs.
        Object[] newv = new Object[n < 0 ? 0 : n];
        double[] newd = new double[n < 0 ? 0 : n];
        for (int i=lag; i < d.length; i++)
        {
            int j = i - lag;
            newv[j] = s0.values[i];
            double n0 = ratio ? d[i] / d[j] : d[i];
            double n1 = ratio ? 1.0 : d[j];
            newd[j] = n0 - n1;
        }
        return difference(new TimeSeries(s0, newv, newd), order - 1, lag, ratio);
    }
    
    /******************************************* Identity Transformation ********************************************/
    public static class NoTransform extends Transform
    {
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return s1;
        }
        public String toString(){return "None";}
    }
    
    /*********************************************** Logarithm Transformation ******************************************************/
    public static class Logarithm extends Transform
    {
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return new TimeSeries(s1, s1.values, TimeSeriesStats.log(s1.weights));
        }
        public String toString(){return "Logarithm";}
    }
    
    /*********************************************** Inverse Transformation ********************************************************/
    public static class Inverse extends Transform
    {
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {          
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return new TimeSeries(s1, s1.values, TimeSeriesStats.reciprocals(s1.weights));
        }
        public String toString(){return "Inverse";}
    }
    
    /********************************************* Seasonal Differencing Transformation ****************************************/
    public static class Differencing extends Transform
    {
        /**
         * Both default to 1, so the default result is a first difference at lag 1.
         */
        Parameter order = addParameter("T:O", "Order", DataTypes.shortType, 1L);
        Parameter lag = addParameter("T:L", "Lag", DataTypes.shortType, 1L);
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return difference(s1, order.getInteger(), lag.getInteger(), false);
        }    
        public String toString(){return "Differencing";}
    }
    
    /**************************************************** Rate of Return Transformation *****************************/
    public static class RateOfReturn extends Transform
    {
        /**
         * The candidate follow-up transforms. NoTransform is the default, so by default the result
         * is the plain ratio difference.
         */
        Transform[] transforms = new Transform[]{new NoTransform(), new Logarithm(), new Inverse(), new Square(), new SquareRoot(), new Standardize()};
        Parameter lag = addParameter("T:L", "Lag", DataTypes.shortType, 1L);
        Parameter postTransform = addParameter("T:T", "Post Transformation", DataTypes.timeType, transforms[0], transforms);                                              
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            // One pass of ratio differencing, so each weight becomes w[i]/w[i-lag]-1.
            s1 = difference(s1, 1, lag.getInteger(), true);
            // Missing entries were already handled above, so the follow-up transform is told not
            // to remove any.
            return ((Transform)postTransform.getValue()).transform(s1, false);
        }
        public String toString(){return "Rate of Return";}
    }
    
    /***************************************************** Log Rate of Return Transformation *************************/
    public static class LogRateOfReturn extends RateOfReturn
    {
        /**
         * Takes the logarithm of every weight and then a plain difference at the chosen lag,
         * giving log(w[i]) - log(w[i-lag]) before the follow-up transform.
         */
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            s1 = new TimeSeries(s1, s1.values, TimeSeriesStats.log(s1.weights));
            s1 = difference(s1, 1, lag.getInteger(), false);
            return ((Transform)postTransform.getValue()).transform(s1, false);
        }
        public String toString(){return "Log Rate of Return";}
    }
    
    /**************************************************** Rate of Change Transformation ***************************/
    public static class RateOfChange extends RateOfReturn
    {
        /**
         * Inherits the ratio-difference transform from RateOfReturn unchanged, so only its display
         * name differs.
         */
        public String toString(){return "Rate of Change";}
    }
    
    /******************************************** Square Transformation ******************************************************/
    public static class Square extends Transform
    {
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return new TimeSeries(s1, s1.values, TimeSeriesStats.power(s1.weights, 2.0));
        }
        public String toString(){return "Square";}
    }
    
    /****************************************** Square Root Transformation *********************************************/
    public static class SquareRoot extends Transform
    {
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return new TimeSeries(s1, s1.values, TimeSeriesStats.power(s1.weights, .5));
        }
        public String toString(){return "Square Root";}
    }
    
    /******************************************** Standardization Transformation **************************************/
    public static class Standardize extends Transform
    {
        /**
         * TimeSeriesStats.standardize works on the whole weight array at once, so removing missing
         * entries first can change the result for every entry.
         */
        public TimeSeries transform(TimeSeries s0, boolean removeMissing)
        {         
            TimeSeries s1 = removeMissing ? removeMissing(s0) : s0;
            return new TimeSeries(s1, s1.values, TimeSeriesStats.standardize(s1.weights));
        }
        public String toString(){return "Standardize";}
    }
    
    
    @Override
    public ParameterSet[] getSets() {return super.getSets(); }
}
