package lib.drarivan.platform.statistics.visualization;

import app.model.Identifier;
import app.pca.TimeSeriesStats;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Table of series related by a axis values<br>
 * Series contain values for observations from the same axis ( but not necessary
 * the same records )
 */

public class SeriesTable implements Serializable {

    /**
     * Factory method to create a series from a column and a dataseries containing all data values.<br>
     *
     * @param series
     * @param axisColumn
     * @param column
     * @param values
     * @param doubleValues
     * @return the new series
     */
    public static TimeSeries createSeries(DataSeries series, Column axisColumn,
                                          Column column, Object[] values,
                                          double[] doubleValues) {

        // The data series identifier becomes the axis and the column name the label. The values
        // take the data type of the axis column.
        return new TimeSeries(series.getIdentifier(), column.getName(),
                              series.getName(), axisColumn.getDataType(), values, doubleValues);
    }

    /**
     * Create a series object from a dataseries, axis and a underlying column which holds the values
     *
     * @param series
     * @param lock      if true, series is locked while getting the values
     * @param column
     * @return the new series
     */
    public static TimeSeries createSeriesFrom(DataSeries series, boolean lock, Column column) {
        // Axis values and doubles are read under one lock so both come from the same state;
        // setData rejects them if their lengths differ.
        try {
            if (lock)
                series.getWriteLock().lock();
            Column axis = series.getIdentifierColumn();
            return createSeries(series, axis, column, series.getValues(axis), series.getDoubleValues(false, column));
        } finally {
            if (lock)
                series.getWriteLock().unlock();
        }
    }

    /**
     * With root set, series match on equal axis identifiers, and a null axis never matches.
     * Otherwise TimeSeries.equals is used, which TimeSeries does not override, so only the same
     * object matches. Gives -1 if none matches.
     */
    public static int indexOfSeries(TimeSeries[] series, TimeSeries s, boolean root) {
        Identifier rootAxis;
        Identifier compare;
        for (int i = 0; i < series.length; i++) {
            rootAxis = series[i].axis;
            compare = s.axis;
            if (root && rootAxis != null && compare != null && rootAxis.equals(compare)) {
                return i;
            } else if (!root && series[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static List joinAllSeries(TimeSeries[] series) {
        int[] index = new int[series.length];
        for (int i = 0; i < index.length; i++)
            index[i] = i;
        return joinSeries(series, index);
    }

    /**
     * Joins all series which match all the same axis values by returning list of pairs<br>
     * of series index with matching axis value<br>
     *
     * @return list of pairs of indices
     */
    public static List joinSeries(TimeSeries[] series, int... indexes) {
        // Walks the first selected series in its stored order and keeps value i only if every
        // other selected series holds an equal axis value. Each int[] holds the original
        // positions, one per selected series. Example: first [d1,d2,d3], second [d2,d3] gives
        // [1,0] and [2,1].
        List points = new ArrayList();

        // An empty series array gives an empty list, but empty indexes with series present fail on
        // positions[0].
        if (series.length == 0)
            return points;
        int[] positions = indexes;
        TimeSeries first = series[positions[0]];
        int i = 0, k;
        boolean add;
        for (; i < first.values.length; i++) {
            add = true;
            int[] index = new int[positions.length];
            index[0] = i;
            for (k = 1; k < positions.length; k++) {
                // indexOf binary-searches the order set up by setData. With duplicate axis values
                // any one matching position may be returned.
                index[k] = series[positions[k]].indexOf(first.values[i]);
                if (index[k] < 0) {
                    add = false;
                    break;
                }
            }
            if (add)
                points.add(index);
        }
        return points;
    }

    private static TimeSeries[] alignSeries(TimeSeries[] series, boolean join, boolean transform, int... indexes) {
        if (series.length == 0)
            return new TimeSeries[0];

        //determine which series need to be joined
        int[] positions = indexes;
        TimeSeries[] raw = new TimeSeries[positions.length];
        // Without join the selected series come back in selection order, untransformed and not cut
        // to a common axis.
        if (!join) {
            for (int i = 0; i < positions.length; i++)
                raw[i] = series[positions[i]];
            return raw;
        }

        TimeSeries[] result = new TimeSeries[indexes.length];
        int[] resultIndexes = new int[indexes.length];
        TimeSeries s;
        for (int i = 0; i < raw.length; i++) {
            // Joining is done on the untransformed roots. The transforms are applied again
            // afterwards, so axis matching is not disturbed by them.
            raw[i] = (transform) ? series[positions[i]].getRoot() : series[positions[i]];
            // raw already follows the selection order, so later joins index it as 0..n-1.
            resultIndexes[i] = i;
        }

        //get common axis
        List joined = joinSeries(raw, resultIndexes);

        Transform[] branch;

        //create new tmp TimeSeries with matching values
        for (int i = 0; i < indexes.length; i++) {
            //join all series and transform new series object
            s = raw[i];
            Object[] slot = new Object[joined.size()];
            double[] value = new double[joined.size()];
            for (int k = 0; k < joined.size(); k++) {
                int l = ((int[]) joined.get(k))[i];
                slot[k] = s.values[l];
                value[k] = s.weights[l];
            }
            // The copy takes axis, label, unit and type, but no operations and no root.
            result[i] = new TimeSeries(s, slot, value);
        }

        //check if transforms keep series length
        if (transform) {
            boolean eq = true;
            for (int i = 0; i < indexes.length; i++) {
                // Operations come from the original series because the joined copy carries none.
                s = series[positions[i]];
                branch = s.getOperations();
                result[i] = (branch.length == 0) ? result[i] : result[i].applyOperations(branch);
                // Lengths are all equal exactly when each neighbouring pair is equal.
                if (i != 0)
                    eq = (result[i].values.length == result[i - 1].values.length) && eq;
            }
            // A transform may change the length, so the transformed series are joined again.
            // transform is false on this call, so it recurses at most once.
            if (!eq) //recursively align series
                return alignSeries(result, true, false, resultIndexes);
        }
        return result;

    }

    /**
     * Joins all series into new series containing all root series
     * which is then transformed aligning the series
     * @param series
     * @param join
     * @return the aligned series
     */
    public static TimeSeries[] alignSeriesAll(TimeSeries[] series, boolean join, int... indexes) {
        return alignSeries(series, join, true, indexes);
    }

    public TimeSeries addSeries(DataSeries series, Column column, Transform... operations) {
        // Locks the data series while reading by default.
        return addSeriesFrom(series, true, column, operations);
    }

    /**
     * Add series from a column in a dataseries
     * @param series
     * @param lock wheter to lock series or not
     * @param column
     * @param operations
     * @return the added series
     */
    public TimeSeries addSeriesFrom(DataSeries series, boolean lock, Column column, Transform... operations) {
        return applySeries(createSeriesFrom(series, lock, column), operations);
    }

    /**
     * The table stores the transformed series, not s. Its root points at the root of s.
     */
    public TimeSeries applySeries(TimeSeries s, Transform... operations) {
        TimeSeries ns = s.applyOperations(operations);
        list.add(ns);
        return ns;
    }

    /**
     * Throws ClassCastException for any argument that is not a TimeSeries.
     */
    public TimeSeries[] toSeriesArray(Object... s) {
        TimeSeries[] a = new TimeSeries[s.length];
        for (int i = 0; i < s.length; i++)
            a[i] = (TimeSeries) s[i];
        return a;
    }

    public int size() {
        return list.size();
    }

    public String[] getSeriesNames() {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TimeSeries) list.get(i)).getAxis().getId();
        return names;
    }

    public TimeSeries getSeriesAt(int i) {
        return (TimeSeries) list.get(i);
    }

    public TimeSeries[] getAllSeries() {
        return (TimeSeries[]) list.toArray(new TimeSeries[list.size()]);
    }

    /**
     * Represents A time series
     */
    public static class TimeSeries implements Serializable {
        /**
         * weights[i] belongs to values[i]; setData keeps the two arrays the same length.
         */
        public double[] weights;
        public Object[] values;
        /**
         * Permutation of value indices: order[k] is the index of the k-th smallest value under the
         * data type comparator.
         */
        public Integer[] order;
        private List operations = new ArrayList();
        public TimeSeries root = null;
        /**
         * Holds TimeSeriesStats.countNaN of the weights, set in setData.
         */
        public int sum = 0;

        /**
         * Axis the series values are joined on
         */
        public Identifier axis;
        public String unit;
        public String label;
        public DataType dataType;

        public TimeSeries(Identifier axis, String label, String unit,
                          DataType dataType, Object[] values, double[] weights) {
            this.axis = axis;
            this.dataType = dataType;
            this.label = label;
            this.unit = unit;
            setData(dataType, values, weights);
        }

        public TimeSeries(Identifier axis, String label, String unit,
                          double[] dates, double[] values) {
            // The dates are stored as boxed Doubles under the date type, not as Date objects.
            this(axis, label, unit, DataTypes.doubleType, toDoubles(dates), values);
        }

        private static Double[] toDoubles(double[] values) {
            Double[] out = new Double[values.length];
            for (int i = 0; i < out.length; i++)
                out[i] = new Double(values[i]);
            return out;
        }

        public TimeSeries(TimeSeries series, Object[] values, double[] weights) {
            this(series.axis, series.label, series.unit, series.dataType, values, weights);
        }

        /**
         * Returns a position in sorted order, an index into order rather than into values. When
         * absent it returns -(insertion point + 1), so the result is negative exactly when the key
         * is missing.
         */
        public int binarySearch(Object key) {
            int low = 0;
            int high = values.length - 1;
            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                Object pivot = values[order[mid].intValue()];

                int compare = dataType.comparator().compare(pivot, key);

                if (compare < 0)
                    low = mid + 1;
                else if (compare > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return -(low + 1);  // key not found.
        }

        /**
         * Filters the series for the range of values
         * @param start
         * @param end
         */
        public void filterRange(Object start, Object end) {
            // A null bound leaves the series unchanged.
            if (start == null || end == null)
                return;

            List group = new ArrayList();
            List series = new ArrayList();
            Comparator comparator = dataType.comparator();
            for (int i = 0; i < values.length; i++) {
                // Bounds are inclusive, and values not comparable with either bound are dropped.
                // Example: values 1..5 with start 2 and end 4 keep 2, 3 and 4.
                if (dataType.areComparable(values[i], start)
                        && dataType.areComparable(values[i], end)
                        && comparator.compare(values[i], start) >= 0
                        && comparator.compare(values[i], end) <= 0) {
                    group.add(values[i]);
                    series.add(new Double(weights[i]));
                }
            }

            // Replaces the data in place and rebuilds order; operations and root are kept.
            setData(dataType, group.toArray(), DataTypes.toDoubles(series.toArray()));

        }

        /**
         * Null series and null or empty weights count as empty. With no arguments the result is
         * true.
         */
        public static boolean allEmpty(TimeSeries... series) {
            for (TimeSeries serie : series) {
                if (serie != null && serie.getWeights() != null && serie.getWeights().length != 0)
                    return false;
            }
            return true;
        }

        /**
         * Returns the axis for the series
         *
         * @return the axis
         */
        public Identifier getAxis() {
            return axis;
        }


        /**
         * Each value is cast to Date, so this works only when the values are Date objects.
         */
        public Date[] getDates() {
            Date[] out = new Date[values.length];
            for (int i = 0; i < out.length; i++)
                out[i] = (Date) values[i];
            return out;
        }

        /**
         * Returns the series label
         *
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * Returns the axis text value
         *
         * @return the axis id
         */
        public String getAxisName() {
            return axis.getId();
        }

        public Object[] getValues() {
            return values;
        }

        public String getAxisDescription() {
            return axis.getLabel();
        }

        /**
         * Returns the root series with no transformations
         *
         * @return the root series
         */
        public TimeSeries getRoot() {
            // A null root marks a series that has no transforms applied.
            return root == null ? this : root;
        }

        public String getUnit() {
            return unit;
        }

        public String describeOperations() {
            String d = "";
            for (int i = 0; i < operations.size(); i++) {
                if (!(operations.get(i) instanceof Transform.NoTransform))
                    d += operations.get(i) + ((i == operations.size() - 1) ? "" : ", ");
            }
            return d;
        }

        public Transform[] getOperations() {
            return (Transform[]) operations.toArray(new Transform[operations.size()]);
        }

        /**
         * Gets the weights.
         *
         * @return the weights
         */
        public double[] getWeights() {
            return weights;
        }

        /**
         * Match a axis index
         *
         * @param value
         * @return index of the value, negative if not found
         */
        public int indexOf(Object value) {
            // Maps the sorted position back to the index in values. A negative result is passed
            // through unchanged.
            int pos = binarySearch(value);
            // binarySearch returns the position in sorted order
            return pos < 0 ? pos : order[pos].intValue();
        }

        /**
         * Sets the data values and weights.
         *
         * @param dataType the data type of the values
         * @param values the values
         * @param weights the weights
         */
        public void setData(DataType dataType, Object[] values, double[] weights) {
            // The check runs before any field is written, so on mismatch the series keeps its old
            // data.
            if (values.length != weights.length)
                throw new IllegalArgumentException("Input Data: Dimension mismatch for '" + axis + "'");
            order = new Integer[values.length];
            for (int i = 0; i < order.length; i++)
                order[i] = i;
            sum = TimeSeriesStats.countNaN(weights);
            this.weights = weights;
            this.dataType = dataType;
            this.values = values;
            //sort and index
            java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
                public int compare(Integer i2, Integer o2) {
                    return dataType.comparator().compare(values[i2.intValue()], values[o2.intValue()]);
                }
            });

        }

        @Override
        public String toString() {
            return getAxisDescription();
        }

        /**
         * Applies Transform operation to the series and returns a new series of same length<br>
         * The original series is not modified
         *
         * @param operations
         * @return copy of the series after the operations are applied
         */
        public TimeSeries applyOperations(Transform... operations) {
            // Each transform starts from the previous result. The root always points at the
            // untransformed origin. With no operations this series itself is returned.
            TimeSeries r = this;
            for (Transform operation : operations) {
                r = operation.transform(r, true);
                r.operations.add(operation);
                r.root = getRoot();
            }
            return r;
        }
    }

    public static class MatrixSeries extends TimeSeries implements Serializable {
        /**
         * Null until setMatrix is called.
         */
        double[][] matrix = null;

        public double[][] getMatrix() {
            return matrix;
        }

        public void setMatrix(double[][] matrix) {
            this.matrix = matrix;
        }

        public MatrixSeries(Identifier axis, String label, String unit,
                            DataType dataType, Object[] values, double[] weights) {
            super(axis, label, unit, dataType, values, weights);
        }

        public MatrixSeries(Identifier axis, String label, String unit,
                            double[] dates, double[] values) {
            super(axis, label, unit, dates, values);
        }
    }

    /**
     * Indexes refer to positions in this table. The series are joined on their roots and then
     * transformed again.
     */
    public TimeSeries[] getAlignedSeries(boolean join, int... indexes)  {
        return SeriesTable.alignSeriesAll(getAllSeries(), join, indexes);
    }

    public int indexOf(TimeSeries s) {
        // Matches on equals, which TimeSeries leaves as identity; -1 if the series was not added
        // here.
        return list.indexOf(s);
    }

    public int[] indexesOf(TimeSeries... series) {
        int[] pos = new int[series.length];
        for (int i = 0; i < pos.length; i++)
            pos[i] = indexOf(series[i]);
        return pos;
    }

    /**
     * Series held by the table
     */
    private List list = new ArrayList();

}
