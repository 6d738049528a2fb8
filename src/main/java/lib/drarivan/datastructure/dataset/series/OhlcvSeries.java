/*
 * Stores price bars as rows of time, open, high, low, close and volume, plus optional dividend and
 * split columns that appear only when loaded. Bar fields are read through column handles cached in
 * the constructor, while the dividend and split handles are refreshed by a listener each time the
 * series notifies a change. Adjusted closes are derived by dividing earlier closes by later split
 * factors and scaling earlier prices by a ratio for each dividend. updateBar folds a tick into the
 * bar of its calendar period, so a calendar must be set first. Dividend and split rows can be
 * exported to, or loaded from, financials series.
 */
package lib.drarivan.datastructure.dataset.series;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import access.SeriesAccess;
import app.model.Identifier;
import app.params.Parameter;
import app.pca.TimeSeriesStats;
import time.DateUtils;
import time.Periodicity;
import time.TimeUnit;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class OhlcvSeries extends TimeSeries implements SeriesAccess, SeriesAccess.PriceAccess, SeriesAccess.ValueAccess, rangeplot.OhlcDataset {

    public static final Column timeColumn = new Column("TIME", DataTypes.dateType, null, "Time");
    public static final Column openColumn;
    public static final Column highColumn;
    public static final Column lowColumn;
    public static final Column closeColumn;
    public static final Column volumeColumn;
    public static final Column dividendColumn;
    public static final Column splitColumn;
    public static final Column[] ohlcvColumns;
    /**
     * Compressed view of this series; applyInterval sets its time frame.
     */
    private CompressedTimeSeries helper = new CompressedTimeSeries(this);
    protected Parameter benchmark = attributes.addParameter("time-series:benchmark", "Benchmark", DataTypes.datasetIdentifierType, null);
    /**
     * Positions follow ohlcvColumns: 0 time, 1 open, 2 high, 3 low, 4 close, 5 volume.
     */
    private ColumnTable.ColumnHandle[] valueColumns;
    /**
     * Starts as two null handles and is replaced by the dividend and split handles whenever
     * listeners are notified; readers fall back to defaults while a handle is null.
     */
    private ColumnTable.ColumnHandle[] extraColumns;


    /**
     * Walks dividends from last to first; a nonzero dividend at i multiplies every earlier price
     * by 1 minus the dividend over the unadjusted price at i-1, so factors from several dividends
     * compound. Example: prices [10, 11], dividends [0, 0.5] gives 1 - 0.5/10 = 0.95 and [9.5,
     * 11]. A dividend at index 0 changes nothing, and dividends needs at least as many entries as
     * prices.
     */
    public static double[] applyDividendAdjustment(double[] prices, double[] dividends) {
        double[] adjusted = TimeSeriesStats.copy(prices);
        for (int i = prices.length - 1; i >= 0; i--) {  // reverse order
            double dividend = dividends[i];
            if (dividend != 0.0) {
                double adjustment = 1.0;
                int adjustIndex = i - 1;
                if (adjustIndex >= 0) {
                    double pre = prices[adjustIndex];
                    adjustment = 1.0 - Math.abs(dividend) / pre;
                }
                for (int j = adjustIndex; j >= 0; j--) {
                    adjusted[j] = adjusted[j] * adjustment;
                }
            }
        }
        return adjusted;
    }

    /**
     * Returns zeros when there is no dividend column; otherwise returns the raw dividends, divided
     * by the factors passed in (split factors from the callers) unless the dividend-adjusted flag
     * is set.
     */
    private double[] computeDividendFactors(double[] prices) {
        Column column = dividendColumn;
        if (!containsColumn(column)) {
            return new double[size()];
        }
        double[] dividendFactors = this.getDoubleValues(false, column);
        if (!isDividendAdjusted()) {
            dividendFactors = divideByFactors(dividendFactors, prices);
        }
        return dividendFactors;
    }


    /**
     * Same scheme for closes: zeros without a close column, and division by the given factors only
     * when prices are not flagged as split adjusted.
     */
    private double[] computeCloseAdjustment(double[] prices) {
        Column column = closeColumn;
        if (!containsColumn(column)) {
            return new double[size()];
        }
        double[] closeFactors = this.getDoubleValues(false, column);
        if (!isSplitAdjusted()) {
            closeFactors = divideByFactors(closeFactors, prices);
        }
        return closeFactors;
    }

    /**
     * Each factor other than 1.0 at i divides every earlier value, so older values end up divided
     * by the product of all later factors. Example: values [100, 100, 50], factors [1, 1, 2] gives
     * [50, 50, 50]. Null or empty factors return an unchanged copy; a non-empty array needs at
     * least as many entries as the values.
     */
    public static double[] divideByFactors(double[] columnValues, double[] factors) {
        double[] adjustedValues = TimeSeriesStats.copy(columnValues);
        if (factors == null || factors.length == 0) {
            return adjustedValues;
        }
        for (int i = columnValues.length - 1; i >= 0; i--) {  // reverse order
            double splitFactor = factors[i];
            if (splitFactor != 1.0) {
                for (int j = i - 1; j >= 0; j--) {
                    adjustedValues[j] /= splitFactor;
                }
            }
        }
        return adjustedValues;
    }

    @Override
    public double getClose(int index) {
        return this.getDoubleValue(valueColumns[4], index);
    }

    @Override
    public double getOpen(int index) {
        return this.getDoubleValue(valueColumns[1], index);
    }


    @Override
    public double getAnnualizationFactor() {

        // A negative stored factor is used by its absolute value; a null or zero one triggers the
        // derivation below.
        double factor = annualizationFactor.isNull() ? 0.0 : Math.abs(annualizationFactor.getDouble().doubleValue());

        if (factor == 0.0) {
            if (calendar == null || this.isEmpty2()) {
                return super.getAnnualizationFactor();
            }
            Periodicity interval = calendar;

            if (interval.getUnit() == TimeUnit.Day) {

                // calendar days if the series has entries on day 1 of the week, trading days otherwise
                int daysInYear = this.containsDayOfWeek(1) ? 365 : 252;

                int divider = interval.getQuantity();

                // Integer division before widening to double: a 2-day interval gives 252 / 2 =
                // 126, and a 3-day calendar-day interval gives 365 / 3 = 121.
                return daysInYear / divider;
            }
        }

        // Reached for any non-day unit as well as for a stored nonzero factor.
        return super.getAnnualizationFactor();

    }


    @Override
    public String getTypeName() {
        return "OHLCV-TIMESERIES";
    }

    @Override
    public Number getVolumeValue(int index) {
        ColumnTable.ColumnHandle handle = extraColumns[1];
        return handle == null ? 1 : (Number) this.getRawValue(handle, index);
    }

    @Override
    public double getHigh(int index) {
        return this.getDoubleValue(valueColumns[2], index);
    }

    @Override
    public void setCalendar(Periodicity interval) {
        super.setCalendar(interval);
        // Clears the helper's time frame; applyInterval and this line both notify listeners, which
        // also refreshes the dividend and split handles.
        this.applyInterval(null);
        this.notifyListeners();
    }

    @Override
    public double getY(int index) {
        return this.getDoubleValue(valueColumns[4], index);
    }

    /**
     * Returns the date of the bar written, or null when no calendar is set or the date is null.
     */
    public Date updateBar(Date date, double value, double amount) {
        if (calendar == null) {
            System.out.println("Interval is not set for time series '" + this.getName2() + "'.");
            return null;
        }
        if (date == null) {
            return null;
        }

        long targetStart;
        long targetEnd;

        double open;
        double high;
        double low;
        Date barDate;

        // Period bounds: start of the calendar period containing the date, and the end after the
        // calendar's quantity of units.
        DateUtils dUtil = new DateUtils(date.getTime(), calendar);
        targetStart = dUtil.getStartTime();
        targetEnd = dUtil.getEndTime(calendar.getQuantity());

        // set all properties of new bar
        if (isEmpty2()) {
            barDate = new Date(targetStart);
            open = value;
            high = value;
            low = value;
        } else {
            int sign = -1;
            // A negative result is turned into -index - 1 (for example -3 becomes 2), and a
            // position past the end is clamped to the last row; the bar at that position is the
            // one compared with the target period.
            int index = this.findIndex(date);
            if (index < 0) {
                index = sign * index;
                index--;
            }
            if (index >= this.size()) {
                index = this.size() - 1;
            }
            long lastBarDate = this.getDate(index).getTime();

            // A bar outside [targetStart, targetEnd) starts a fresh bar dated at the period start,
            // with open, high and low all equal to the tick value.
            if (lastBarDate < targetStart || lastBarDate >= targetEnd) {
                barDate = new Date(targetStart);
                open = value;
                high = value;
                low = value;
            } else {
                // Inside the period the open and date are kept and high and low are widened to the
                // tick; close becomes the tick and volume is set to amount as given, not added to
                // the old volume.
                barDate = this.getDate(index);
                open = this.getOpen(index);
                high = Math.max(this.getHigh(index), value);
                low = Math.min(this.getLow(index), value);
            }
        }

        this.putBar(barDate, open, high, low, value, amount);

        return barDate;
    }

    /**
     * A null date is ignored; values are written in the order of ohlcvColumns.
     */
    public void putBar(Date date, double open, double high, double low, double close, double volume) {
        if (date == null)
            return;

        addRowToColumns(ohlcvColumns, new Object[]{date, open, high, low, close, volume});
    }

    public Identifier getBenchmark() {
        return (Identifier) this.benchmark.getValue();
    }

    @Override
    public CompressedTimeSeries getHelper() {
        return this.helper;
    }

    public double[] getAdjustedCloses() {
        boolean dividendAdjusted = this.isDividendAdjusted();
        boolean splitAdjusted = this.isSplitAdjusted();
        // Split factors are fetched only when at least one adjustment flag is false; both flags
        // default to true when their parameters are absent.
        double[] splitFactors = dividendAdjusted && splitAdjusted ? null : this.getSplitFactors();
        double[] closes = this.computeCloseAdjustment(splitFactors);
        if (!this.containsColumn(dividendColumn)) {
            return closes;
        }
        double[] dividendFactors = this.computeDividendFactors(splitFactors);
        return applyDividendAdjustment(closes, dividendFactors);
    }

    @Override
    public double getX(int index) {
        return this.getDate(index).getTime();
    }

    /**
     * The result always carries the dividend columns and is empty when this series has no dividend
     * column; with lock true the write lock is held while reading and released in finally.
     */
    public FinancialsSeries toDividendSeries(boolean lock) {
        FinancialsSeries financialsSeries = new FinancialsSeries();
        financialsSeries.setIdentifier(this.getIdentifier());
        Column[] columns = FinancialsSeries.Dividends.DIVIDEND_COLUMNS;
        financialsSeries.addColumns(columns);
        Column column = dividendColumn;
        if (!this.containsColumn(column)) {
            return financialsSeries;
        }
        Column[] finColumns = new Column[]{FinancialsSeries.REPORT_DATE, FinancialsSeries.Dividends.EX_DIVIDEND_DATE, FinancialsSeries.Dividends.DIVIDEND_PER_SHARE, FinancialsSeries.Dividends.SHARE_PRICE};
        try {
            if (lock) {
                this.getWriteLock().lock();
            }
            boolean dividendAdjusted = this.isDividendAdjusted();
            boolean splitAdjusted = this.isSplitAdjusted();
            double[] splitFactors = dividendAdjusted && splitAdjusted ? null : this.getSplitFactors();
            double[] adjustedCloses = this.computeCloseAdjustment(splitFactors);
            double[] dividendFactors = this.computeDividendFactors(splitFactors);
            // Starts at 1 because the exported share price is the previous row's adjusted close,
            // so a dividend on the first row is never exported.
            for (int i = 1; i < this.size(); ++i) {
                if (dividendFactors[i] == 0.0) continue;
                financialsSeries.addRowToColumns(finColumns, new Object[]{this.getDate(i), this.getDate(i), dividendFactors[i], adjustedCloses[i - 1]});
            }
        } finally {
            if (lock) {
                this.getWriteLock().unlock();
            }
        }
        return financialsSeries;
    }

    /**
     * Unlike getAdjustedCloses, split factors are always fetched here; they are still applied only
     * when prices are not flagged as split adjusted.
     */
    public double[] getCloseFactors() {
        double[] splitFactors = this.getSplitFactors();
        return this.computeCloseAdjustment(splitFactors);
    }


    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public Number getDividendValue(int i) {
        ColumnTable.ColumnHandle handle = extraColumns[0];
        return handle == null ? 0 : (Number) this.getRawValue(handle, i);
    }

    public double[] getSplitFactors() {
        Column column = splitColumn;
        // An empty array without a split column makes divideByFactors leave values unchanged.
        return this.containsColumn(column) ? this.getDoubleValues(false, column) : new double[0];
    }

    /**
     * Same shape as toDividendSeries, with one row per effective split carrying the ex-split date
     * and factor.
     */
    public FinancialsSeries toSplitSeries(boolean lock) {
        FinancialsSeries financialsSeries = new FinancialsSeries();
        financialsSeries.setIdentifier(this.getIdentifier());
        Column[] columns = FinancialsSeries.Splits.SPLIT_COLUMNS;
        financialsSeries.addColumns(columns);
        Column column = splitColumn;
        if (!this.containsColumn(column)) {
            return financialsSeries;
        }
        Column[] finColumns = new Column[]{FinancialsSeries.REPORT_DATE, FinancialsSeries.Splits.EX_SPLIT_DATE, FinancialsSeries.Splits.SPLIT_TO_FACTOR};
        try {
            if (lock) {
                this.getWriteLock().lock();
            }
            // Null, zero and 1.0 (no split) entries are skipped.
            for (int i = 0; i < this.size(); ++i) {
                Number number = (Number) this.getValue(column, i);
                if (number == null || number.doubleValue() == 0.0 || number.doubleValue() == 1.0) continue;
                financialsSeries.addRowToColumns(finColumns, new Object[]{this.getDate(i), this.getDate(i), number});
            }
        } finally {
            if (lock) {
                this.getWriteLock().unlock();
            }
        }
        return financialsSeries;
    }

    /**
     * Defaults to true when the parameter is missing or has no value.
     */
    public boolean isDividendAdjusted() {
        boolean returnValue = true;
        Parameter parameter = attributes.getParameter(FinancialsSeries.Dividends.DIVIDENDS_SPLIT_ADJUSTED.getIdentifier().toKey());
        if (parameter != null && parameter.getValue() != null) {
            returnValue = parameter.getBoolean();
        }
        return returnValue;
    }

    @Override
    public void applyInterval(Periodicity interval) {
        this.helper.setTimeFrame(interval);
        this.notifyListeners();
    }

    public boolean isSplitAdjusted() {
        boolean returnValue = true;
        Parameter parameter = attributes.getParameter(FinancialsSeries.Splits.PRICES_SPLIT_ADJUSTED.getIdentifier().toKey());
        if (parameter != null && parameter.getValue() != null) {
            returnValue = parameter.getBoolean();
        }
        return returnValue;
    }

    @Override
    public Periodicity[] getSupportedIntervals() {
        if (this.getCalendar() == null) {
            return new Periodicity[0];
        }
        // Returns the tail of TIMEFRAMES starting at the first entry that compares greater than
        // the calendar; empty when there is no calendar or no such entry.
        Periodicity[] allIntervals = CompressedTimeSeries.TIMEFRAMES;
        for (int i = 0; i < allIntervals.length; ++i) {
            if (allIntervals[i].compareTo(this.getCalendar()) <= 0) continue;
            return Arrays.copyOfRange(allIntervals, i, allIntervals.length);
        }
        return new Periodicity[0];
    }

    @Override
    public double getVolume(int i) {
        return this.getDoubleValue(valueColumns[5], i);
    }

    @Override
    public double getLow(int i) {
        return this.getDoubleValue(valueColumns[3], i);
    }

    @Override
    public boolean addRowToColumns(Column[] columns, Object[] values) {
        return super.addRowToColumns(columns, values);
    }

    @Override
    public Date getDate(int i) {
        return (Date) this.getRawValue(valueColumns[0], i);
    }

    /**
     * The order matters: the base table must hold ohlcvColumns before their handles are cached,
     * and the listener is registered last so later changes refresh the dividend and split handles.
     */
    public OhlcvSeries() {
        super(timeColumn, ohlcvColumns);

        this.setDataColumn(closeColumn);

        valueColumns = getColumnInfos(ohlcvColumns);

        extraColumns = new ColumnTable.ColumnHandle[2];

        benchmark.setEnabled(false);

        this.addListener(new SeriesListener() {
            @Override
            public void onSeriesChanged(DataSeries series) {
                extraColumns = getColumnInfos(dividendColumn, splitColumn);
            }
        });
    }

    @Override
    public int length() {
        return this.size();
    }

    /**
     * Drops bars whose low exceeds high, whose open or close lies outside [low, high], or whose
     * four prices are all zero. Dates are collected first and each row is found again by date
     * before removal, because every removal shifts later row indices.
     */
    @Override
    public void onReset() {
        List<Date> incorrect = new ArrayList<>();
        for (int i = 0; i < this.size(); ++i) {
            double open = this.getOpen(i);
            double high = this.getHigh(i);
            double low = this.getLow(i);
            double close = this.getClose(i);
            if (low > high || open < low || open > high || close < low || close > high) {
                incorrect.add(this.getDate(i));
            }
            if (open != 0.0 || high != 0.0 || low != 0.0 || close != 0.0) continue;
            incorrect.add(this.getDate(i));
        }
        for (Date date : incorrect) {
            int index = this.indexOf(date);
            if (index < 0) continue;
            if (this.isValidRow(index)) this.removeRows(index, index);
        }
    }

    public void setBenchmark(Identifier id) {
        this.benchmark.setValue(id);
    }

    /**
     * Copies ex-dividend date and per-share amount pairs from the source into the dividend column,
     * skipping zero amounts; flag is passed through to forEachValue unchanged.
     */
    public void loadDividends(DataSeries srcSeries, boolean flag) {
        this.forEachValue(srcSeries, FinancialsSeries.Dividends.EX_DIVIDEND_DATE, FinancialsSeries.Dividends.DIVIDEND_PER_SHARE, flag, new DateValueHandler() {
            @Override
            public void handle(Date date, Number number) {
                if (number.doubleValue() != 0.0) {
                    OhlcvSeries.this.setValueAt(dividendColumn, date, number.doubleValue());
                }
            }
        });
    }

    /**
     * Same as loadDividends for ex-split dates and split factors, written to the split column.
     */
    public void loadSplits(DataSeries srcSeries, boolean flag) {
        this.forEachValue(srcSeries, FinancialsSeries.Splits.EX_SPLIT_DATE, FinancialsSeries.Splits.SPLIT_TO_FACTOR, flag, new DateValueHandler() {
            @Override
            public void handle(Date date, Number number) {
                if (number.doubleValue() != 0.0) {
                    OhlcvSeries.this.setValueAt(splitColumn, date, number.doubleValue());
                }
            }
        });
    }

    static {
        Double zero = 0.0;
        openColumn = new Column("OPEN", DataTypes.doubleType, zero, "Open");
        highColumn = new Column("HIGH", DataTypes.doubleType, zero, "High");
        lowColumn = new Column("LOW", DataTypes.doubleType, zero, "Low");
        closeColumn = new Column("CLOSE", DataTypes.doubleType, zero, "Close");
        volumeColumn = new Column("VOLUME", DataTypes.doubleType, zero, "Volume");
        dividendColumn = new Column("DIVIDEND", DataTypes.doubleType, zero, "Dividend per Share");
        // The split default is 1.0 because divideByFactors treats 1.0 as no split, while every
        // other price column defaults to zero.
        splitColumn = new Column("SPLIT_FACTOR", DataTypes.doubleType, 1.0, "Split Factor");
        // This order fixes the positions used by valueColumns and by putBar's value array.
        ohlcvColumns = new Column[]{timeColumn, openColumn, highColumn, lowColumn, closeColumn, volumeColumn};

    }


}
