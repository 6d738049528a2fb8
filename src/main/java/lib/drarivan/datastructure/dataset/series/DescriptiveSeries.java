/*
 * Builds a table of descriptive results where each row is keyed by a variable id and each value is
 * stored in a column named after its variable. The typed put methods choose a DataType and forward
 * to putValue. putValue reuses a column found by name or builds a new one, then stores the value
 * through the superclass's setValue. SummaryColumns holds shared column constants and groups them
 * into arrays by kind, and its identity group begins with this class's own id and name columns.
 * The show flags and format are plain public fields with fixed starting values.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.Date;

import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.TimeType;

/**
 * Rows are keyed by variable id; each distinct variable name becomes a column.
 */
public class DescriptiveSeries extends KeyValueSeries {
	/**
	 * Column constants shared by every instance, grouped at the end into arrays so one group can
	 * be passed where a Column array is expected. For example, summaryColumns holds six columns
	 * from mean to maximum, and normalityColumns holds three.
	 */
	public static class SummaryColumns {
		// Observations description
		public static final Column seriesColumn = new Column("SERIES", DataTypes.textType, null, "Series");
		public static final Column dataFieldColumn = new Column("DATA_FIELD", DataTypes.textType, null, "Data Field");
		public static final Column observationsColumn = new Column("OBSERVATIONS", DataTypes.textType, null, "Observations");
		public static final Column transformationColumn = new Column("TRANSFORMATION", DataTypes.textType, null, "Transformation");
		
		// Summary statistics columns
		public static final Column meanColumn = new Column("MEAN", DataTypes.dateType, null, "Mean");
		public static final Column minimumColumn = new Column("MINIMUM", DataTypes.dateType, null, "Minimum");
		public static final Column firstQuartileColumn = new Column("1Q", DataTypes.dateType, null, "1Q");
		public static final Column medianColumn = new Column("MEDIAN", DataTypes.dateType, null, "Median");
		public static final Column thirdQuartileColumn = new Column("3Q", DataTypes.dateType, null, "3Q");
		public static final Column maximumColumn = new Column("MAXIMUM", DataTypes.dateType, null, "Maximum");
		
		// Moments columns
		public static final Column skewnessColumn = new Column("SKEWNESS", DataTypes.dateType, null, "Skewness");
		public static final Column kurtosisColumn = new Column("KURTOSIS", DataTypes.dateType, null, "Kurtosis");
		public static final Column secondMomentColumn = new Column("SECOND_MOMENT", DataTypes.dateType, null, "Second Moment");
		public static final Column thirdMomentColumn = new Column("THIRD_MOMENT", DataTypes.dateType, null, "Third Moment");
		public static final Column fourthMomentColumn = new Column("FOURTH_MOMENT", DataTypes.dateType, null, "Fourth Moment");
		
		// Dispersion columns
		public static final Column rangeColumn = new Column("RANGE", DataTypes.dateType, null, "Range");
		public static final Column interquartileRangeColumn = new Column("INTERQUARTILE_RANGE", DataTypes.dateType, null,
				"Interquartile Range");
		public static final Column standardDeviationColumn = new Column("STANDARD_DEVIATION", DataTypes.dateType, null, "Standard Deviation");
		
		public static final Column varianceColumn = new Column("VARIANCE", DataTypes.dateType, null, "Variance");
		
		public static final Column coefficientOfVariationColumn = new Column("COEFFICIENT_OF_VARIATION", DataTypes.dateType, null,
				"Coefficient of Variation");
		
		public static final Column varianceToMeanRatioColumn = new Column("VARIANCE_TO_MEAN_RATIO", DataTypes.dateType, null,
				"Variance to Mean Ratio");
		
		// Normality test columns
		public static final Column normalityH0Column = new Column("NORMALITY_H0", DataTypes.textType, "Data is normally distributed",
				"Null Hypothesis");
		public static final Column jarqueBeraStatColumn = new Column("NORMALITY_TEST_STAT", DataTypes.dateType, null, "Jarque-Bera Test");
		public static final Column jarqueBeraPValueColumn = new Column("NORMALITY_TEST_PVALUE", DataTypes.dateType, null,
				"p-Value (Jarque-Bera)");
		
		/**
		 * Identity columns start with the outer class's variable id and name columns.
		 */
		public static final Column[] identityColumns = { variableIdColumn, variableNameColumn, seriesColumn, dataFieldColumn,
				observationsColumn, transformationColumn };
		
		public static final Column[] summaryColumns = { meanColumn, minimumColumn, firstQuartileColumn, medianColumn, thirdQuartileColumn,
				maximumColumn, };
		
		public static final Column[] momentColumns = { skewnessColumn, kurtosisColumn, secondMomentColumn, thirdMomentColumn,
				fourthMomentColumn, };
		
		public static final Column[] dispersionColumns = { rangeColumn, interquartileRangeColumn, standardDeviationColumn, varianceColumn,
				coefficientOfVariationColumn, varianceToMeanRatioColumn, };
		
		public static final Column[] normalityColumns = { normalityH0Column, jarqueBeraStatColumn, jarqueBeraPValueColumn, };
	}
	
	// Metrics data columns
	public static final Column variableIdColumn = new Column("VARIABLE_ID", DataTypes.textType, null, "Variable");
	public static final Column variableNameColumn = new Column("VARIABLE_NAME", DataTypes.textType, null, "Label");
	
	// Column to display.
	public boolean showMean = false;
	public boolean showMedian = false;
	public boolean showRange = false;
	
	// Display mode.
	public MatrixSeries.Layout format = MatrixSeries.Layout.Table;
	
	/**
	 * Relies on the superclass's no-argument constructor, so no title is set, unlike the
	 * constructor that takes a title.
	 */
	public DescriptiveSeries() {
	}
	
	public void putDate(String variableId, String variableName, Date value) {
		// Dates are stored as day-formatted text in a text column, not as a date type.
		putValue(variableId, variableName, DataTypes.textType, TimeType.dayFormat.format(value));
	}
	
	/**
	 * Each typed put method only picks the DataType handed to putValue; for example, putLong
	 * passes longType. That type matters only if no column with this name exists yet.
	 */
	public void putDouble(String variableId, String variableName, Double value) {
		putValue(variableId, variableName, DataTypes.dateType, value);
	}
	
	public void putFloat(String variableId, String variableName, Double value) {
		putValue(variableId, variableName, DataTypes.moneyType, value);
	}
	
	public void putBigDecimal(String variableId, String variableName, Double value) {
		putValue(variableId, variableName, DataTypes.percentType, value);
	}
	
	public void putLong(String variableId, String variableName, Long value) {
		putValue(variableId, variableName, DataTypes.longType, value);
	}
	
	public void putString(String variableId, String variableName, String value) {
		putValue(variableId, variableName, DataTypes.textType, value);
	}
	
	/**
	 * The type is used only when the column is new; an existing column with this name keeps its
	 * type. A new column uses the variable name as both name and label.
	 */
	public void putValue(String variableId, String variableName, DataType type, Object value) {
		// The lookup is by name across the whole table, so a second variable id with the same name
		// reuses the column the first one created.
		Column column = findColumn(variableName);
		if (column == null)
			column = new Column(variableName, type, null, variableName);
		// Calling super directly means any override of setValue(String, Column, Object) in a
		// subclass of this class is bypassed.
		super.setValue(variableId, column, value);
	}
	
	/**
	 * The title goes to the superclass constructor; this class keeps no title of its own.
	 */
	public DescriptiveSeries(String title) {
		super(title);
	}
}
