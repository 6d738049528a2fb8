/*
 * Collects scatter points grouped by x. Each row holds one x, every y added at that x, and the
 * mean of those y values. addPoint looks up the x and either appends y to that row's array and
 * recomputes the mean, or adds a new row holding a one-element array. The XYDataSource getters
 * then read, per row, the x, the mean, or the full array of y values.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Arrays;

import chart.XYDataSource;
import app.pca.TimeSeriesStats;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class ScatterSeries extends DataSeries implements XYDataSource {
    public static final Column xColumn = new Column("X", DataTypes.doubleType, 0.0, "X-Value");
    public static final Column yColumn = new Column("Y", DataTypes.vectorType, new double[0], "Y-Values");
    public static final Column yMeanColumn = new Column("Y-MEAN", DataTypes.doubleType, Double.NaN, "Y-Mean");

    public static final Column[] columns = new Column[]{xColumn, yColumn, yMeanColumn};

    private ColumnTable.ColumnHandle[] valueColumns;

    public ScatterSeries() {
        this(null);
    }

    public ScatterSeries(String label) {
        super(xColumn, columns);

        setDataColumn(yMeanColumn);
        getIdentifier().setLabel(label);

        valueColumns = getColumnInfos(columns);
    }

    public void addPoint(double x, double y) {
        // A non-negative index means a row with this exact x already exists. For example, adding
        // (2, 5) and then (2, 7) leaves one row with y values {5, 7} and mean 6.
        int index = indexOf(x);
        if (index >= 0) {
            Column yColumn = ScatterSeries.yColumn;
            double[] yValues = (double[]) getValue(yColumn, index);
            // The array is copied one element longer and stored back with setValue, so the grown
            // array replaces the old cell.
            yValues = Arrays.copyOf(yValues, yValues.length + 1);
            yValues[yValues.length - 1] = y;
            setValue(yColumn, yValues, index);
            setValue(yMeanColumn, TimeSeriesStats.mean(yValues), index);
        } else {
            double[] yValues = new double[]{y};
            // The values follow the order of columns: the x, the y array, then its mean.
            Object[] values = new Object[]{x, yValues, TimeSeriesStats.mean(yValues)};
            addRowToColumns(columns, values);
        }
    }

    public void addPoints(double[] xValues, double[] yValues) {
        // Mismatched lengths throw before any point is added.
        if (xValues.length != yValues.length) {
            throw new IllegalArgumentException("Input array dimensions disagree.");
        }
        for (int i = 0; i < xValues.length; i++) {
            double x = xValues[i];
            double y = yValues[i];
            addPoint(x, y);
        }
    }

    @Override
    public String getTypeName() {
        return "SCATTER-SERIES";
    }

    @Override
    public double getY(int row) {
        return getDoubleValue(valueColumns[2], row);
    }

    @Override
    public double getX(int index) {
        return getDoubleValue(valueColumns[0], index);
    }

    @Override
    public double[] getYValues(int index) {
        return (double[]) getValue(yColumn, index);
    }

    @Override
    public int length() {
        return size();
    }

}
