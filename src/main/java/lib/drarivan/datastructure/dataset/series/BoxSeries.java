/*
 * Stores one box-plot row per labelled group of values and serves it through the BoxDataset
 * accessors. addBoxStatistics turns a raw value array into a row of summary statistics. The
 * getters then read that row back through column handles resolved once in the constructor. The X
 * position is a 1-based running index and the Y value is the median, so point-based consumers plot
 * each box at its median.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.ArrayList;
import java.util.List;

import app.pca.TimeSeriesStats;
import boxplot.BoxDataset;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class BoxSeries extends DataSeries implements BoxDataset
{
    public static final Column INDEX_COLUMN = new Column("INDEX", DataTypes.doubleType, 0.0, "Index");
    public static final Column LABEL_COLUMN = new Column("LABEL", DataTypes.textType, 0.0, "Label");
    public static final Column MEAN_COLUMN = new Column("MEAN", DataTypes.doubleType, 0.0, "Mean");
    public static final Column MEDIAN_COLUMN = new Column("MEDIAN", DataTypes.doubleType, 0.0, "Median");
    public static final Column Q1_COLUMN = new Column("Q1", DataTypes.doubleType, 0.0, "Q1");
    public static final Column Q3_COLUMN = new Column("Q3", DataTypes.doubleType, 0.0, "Q3");
    public static final Column LOWER_LIMIT_COLUMN = new Column("LOWER LIMIT", DataTypes.doubleType, 0.0, "Lower Limit");
    public static final Column UPPER_LIMIT_COLUMN = new Column("UPPER LIMIT", DataTypes.doubleType, 0.0, "Upper Limit");
    public static final Column OUTLIERS_COLUMN = new Column("OUTLIERS", DataTypes.vectorType, new double[0], "Outliers");
    /**
     * Column order here fixes both the value order in addBoxStatistics and the positions used in
     * columnRefs, so reordering it breaks every getter.
     */
    public static final Column[] COLUMNS =
    {
         INDEX_COLUMN, LABEL_COLUMN, MEAN_COLUMN, MEDIAN_COLUMN, Q1_COLUMN, Q3_COLUMN, LOWER_LIMIT_COLUMN, UPPER_LIMIT_COLUMN, OUTLIERS_COLUMN
    };
    /**
     * Handles resolved from COLUMNS in the same order, so columnRefs[7] is the upper limit and
     * columnRefs[8] the outliers.
     */
    private ColumnTable.ColumnHandle[] columnRefs;
    
    public BoxSeries()
    {
        this(null);
    }

    @Override
    public double getUpperLimit(int index)
    {
        return getDoubleValue(columnRefs[7], index);
    }

    @Override
    public String getLabel(int index)
    {
        return (String) getRawValue(columnRefs[1], index);
    }

    @Override
    public double getQ1(int index)
    {
        return getDoubleValue(columnRefs[4], index);
    }

    @Override
    public double getMean(int index)
    {
        return getDoubleValue(columnRefs[2], index);
    }

    @Override
    public double getMedian(int index)
    {
        return getDoubleValue(columnRefs[3], index);
    }
    
    /**
     * Adds a row with the quartiles, mean, whisker limits (1.5 times the
     * interquartile range beyond Q1 and Q3) and the outliers of the values.
     */
    public void addBoxStatistics(String label, double[] values)
    {
        // An empty array adds no row at all, so size() and the next index stay unchanged.
        if (values.length == 0)
        {
            return;
        }
        // Rows get X positions 1, 2, 3 and so on, based on the row count before this row is added.
        double index = size() + 1;
        double q1 = TimeSeriesStats.quantile(values, 0.25);
        double median = TimeSeriesStats.quantile(values, 0.50);
        double q3 = TimeSeriesStats.quantile(values, 0.75);
        // With q1 = 2 and q3 = 4 the whisker is 3, giving limits -1 and 7, so a value of 100 is
        // listed as an outlier while 5 is not.
        double whisker = (q3 - q1) * 1.5;
        double lowerLimit = q1 - whisker;
        double upperLimit = q3 + whisker;
        List<Double> outliers = new ArrayList<>();
        // Values exactly on a limit are kept inside the whiskers because the comparisons are
        // strict.
        for (int i = 0; i < values.length; i++)
        {
            double value = values[i];
            if (value < lowerLimit || value > upperLimit)
            {
                outliers.add(value);
            }
        }
        double[] outliersArray = DataTypes.toDoubles(outliers.toArray());
        super.addRowToColumns(COLUMNS, new Object[]
        {
            index, label, TimeSeriesStats.mean(values), median, q1, q3, lowerLimit, upperLimit, outliersArray
        });
    }

    @Override
    public String getTypeName()
    {
        return "BOX-SERIES";
    }

    @Override
    public double getLowerLimit(int index)
    {
        return getDoubleValue(columnRefs[6], index);
    }

    @Override
    public double getY(int index)
    {
        // Y is the median, matching the data column set in the constructor.
        return getMedian(index);
    }

    @Override
    public double getX(int index)
    {
        return getDoubleValue(columnRefs[0], index);
    }

    @Override
    public double getQ3(int index)
    {
        return getDoubleValue(columnRefs[5], index);
    }

    @Override
    public double[] getOutliers(int index)
    {
        return (double[]) getRawValue(columnRefs[8], index);
    }

    /**
     * The constructor makes INDEX the key column and MEDIAN the data column, and it resolves
     * column handles before any getter can run.
     */
    public BoxSeries(String name)
    {
        super(INDEX_COLUMN, COLUMNS);
        super.setDataColumn(MEDIAN_COLUMN);
        super.getIdentifier().setLabel(name);
        columnRefs = getColumnInfos(COLUMNS);
    }

    @Override
    public int length()
    {
        return size();
    }
}
