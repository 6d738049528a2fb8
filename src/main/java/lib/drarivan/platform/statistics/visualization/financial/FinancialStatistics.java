/*
 * Builds point-in-time snapshots of a set of data series for charting, together with
 * dividend-yield series for OHLCV inputs and tables of financial-report fields. The constructors
 * call initSeries first, then initBase if a base series is given. initSeries locks every input,
 * snapshots each one, registers it through applySeries and builds its ReturnData while the locks
 * are held. applyRange then trims every snapshot to one range, including the base series and the
 * dividend components. FinancialReport and FundamentalsSeries are separate: they copy numeric and
 * text columns out of a dataset's named resources so a caller can look them up by report date.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.dataset.Dataset;
import app.dataset.NamedSeries;
import app.model.Identifier;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import app.pca.TimeSeriesStats;

/**
 * Price snapshots, dividend returns and financial reports for a set of series.
 */
public class FinancialStatistics extends SeriesTable implements Serializable {
    /**
     * PortfolioFinancials reuses these names by index as the first three of its SOURCE_NAMES.
     */
    public static final String[] TYPE_NAMES = {"HISTORICAL","DIVIDENDS","SPLITS"};

    protected SeriesTable.TimeSeries           baseSeries;
    /**
     * Annualization factor of the base series, or 0 when there is no base or it is not a time
     * series.
     */
    protected double           baseValue;
    protected ReturnData[]     historicalReturns = new ReturnData[0];
    protected FinancialReport[] reports           = new FinancialReport[0];
    protected SeriesTable.TimeSeries[]         priceReturns      = new SeriesTable.TimeSeries[0];
    protected SeriesTable.TimeSeries[]         adjustedReturns   = new SeriesTable.TimeSeries[0];
    protected double[]         baseValues        = new double[0];
    /**
     * Chooses whether OHLCV inputs are snapshotted from their adjusted closes; each public
     * constructor overwrites it.
     */
    protected boolean          adjusted          = true;
    /**
     * Only stored here and returned by getScale.
     */
    protected double             scale;

    /**
     * Leaves all arrays empty so a subclass can set the flags and then call initSeries and
     * initBase in its own order.
     */
    protected FinancialStatistics() { }

    /**
     * A null argument fails the instanceof test, so null gives 0 rather than an exception.
     */
    public static double seriesValue(DataSeries base) {
        return (base instanceof lib.drarivan.datastructure.dataset.series.TimeSeries) ? ((lib.drarivan.datastructure.dataset.series.TimeSeries)base).getAnnualizationFactor() : 0;
    }

    /**
     * Pass lock=false when the caller already holds the series' write lock, as initSeries does;
     * the finally block unlocks only when this call took the lock.
     */
    public static SeriesTable.TimeSeries snapshotOf(FinancialsSeries tp, boolean lock, Column t, Column by) {
        try {
            if (lock)  {
                tp.getWriteLock().lock();
            }
            return createSeries(tp, t, by, tp.getValues(t), tp.getDoubleValues(false, by));
        } finally {
            if (lock)  {
                tp.getWriteLock().unlock();
            }
        }
    }

    /**
     * Keys the snapshot on the series' identifier column; for an OHLCV series with isAdj set, the
     * numbers come from the adjusted closes instead of the requested column.
     */
    public static SeriesTable.TimeSeries snapshotOfSeries(DataSeries tp, boolean lock, Column by, boolean isAdj) {
        try {
            if (lock)  {
                tp.getWriteLock().lock();
            }
            boolean isOhlcv = (tp instanceof OhlcvSeries);
            return createSeries(tp, tp.getIdentifierColumn(), by, tp.getValues(tp.getIdentifierColumn()),
                                isOhlcv && isAdj ? ((OhlcvSeries)tp).getAdjustedCloses() : tp.getDoubleValues(false, by));
        } finally {
            if (lock)  {
                tp.getWriteLock().unlock();
            }
        }
    }

    public double[] getBaseValues() {
        return baseValues;
    }

    public SeriesTable.TimeSeries[] getPriceReturns() {
        return priceReturns;
    }

    public ReturnData[] getHistoricalReturns() {
        return historicalReturns;
    }

    public FinancialReport[] getReports() {
        return reports;
    }

    /**
     * Snapshots with locking, because the base series is not among those locked by initSeries.
     */
    protected void initBase(DataSeries base) {
        if (base != null)  {
            baseSeries = snapshotOfSeries(base, true, base.getDataColumn(), adjusted);
        }
        baseValue = seriesValue(base);
    }

    /**
     * Each output array gets one slot per input, so index i of priceReturns, adjustedReturns,
     * baseValues and historicalReturns all describe all[i].
     */
    protected void initSeries(DataSeries[] all) {
        priceReturns    = new SeriesTable.TimeSeries[all.length];
        adjustedReturns = new SeriesTable.TimeSeries[all.length];
        baseValues      = new double[all.length];
        historicalReturns = new ReturnData[all.length];

        for (int i = 0; i < all.length; i++) {
            baseValues[i] = seriesValue(all[i]);
        }

        // Every write lock is taken before any snapshot, so all series are read in one consistent
        // state; the finally block releases all of them even when a snapshot throws.
        try {
            for (DataSeries s : all) {
                s.getWriteLock().lock();
            }

            for (int i = 0; i < all.length; i++) {
                // lock=false because the lock is already held from the loop above.
                priceReturns[i] = snapshotOfSeries(all[i], false, all[i].getDataColumn(), adjusted);
                adjustedReturns[i] = new SeriesTable.TimeSeries(priceReturns[i], priceReturns[i].values, priceReturns[i].weights);
                applySeries(priceReturns[i]);

                // A failure building dividend data is printed and leaves this slot null, so one
                // bad series does not stop the rest.
                try {
                    // Non-OHLCV series also get null here; applyRange skips null entries.
                    historicalReturns[i] = (all[i] instanceof OhlcvSeries) ? new ReturnData((OhlcvSeries)all[i]) : null;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            for (DataSeries s : all) {
                s.getWriteLock().unlock();
            }
        }
    }

    public void setReports(FinancialReport[] reports) {
        this.reports = reports;
    }

    /**
     * Filter each series (including returns series) to the given range.
     */
    public void applyRange(Object min, Object max) {
        // Trims, in turn, the registered series, the price returns, the base series and the
        // components of each dividend record.
        SeriesTable.TimeSeries[] all = getAllSeries();
        for(SeriesTable.TimeSeries s : all) {
            s.filterRange(min, max);
        }

        SeriesTable.TimeSeries[] returnSeries = getPriceReturns();
        for(SeriesTable.TimeSeries s : returnSeries) {
            s.filterRange(min, max);
        }

        if (baseSeries != null)  {
            baseSeries.filterRange(min, max);
        }

        if (historicalReturns != null) {
            for (ReturnData d : historicalReturns) {
                if (d == null) {
                    continue;
                }
                // getComponents may hold nulls when a series had no dividends, hence the
                // per-element check.
                for(SeriesTable.TimeSeries s : d.getComponents()) {
                    if (s != null) {
                        s.filterRange(min, max);
                    }
                }
            }
        }
    }

    public double getScale() {
        return scale;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public SeriesTable.TimeSeries getBaseSeries() {
        return baseSeries;
    }

    public FinancialStatistics(DataSeries[] all, double scale, boolean adjusted) {
        this(all, null, scale, adjusted);
    }

    public FinancialStatistics(DataSeries[] all, DataSeries base, double scale, boolean adjusted) {
        this.scale = scale;
        this.adjusted = adjusted;
        initSeries(all);

        if (base != null) {
            initBase(base);
        }
    }

    /**
     * Dividend yield at each ex-dividend date of one OHLCV series, alongside the series' close
     * factors.
     */
    public static class ReturnData implements Serializable {

        public SeriesTable.TimeSeries    primary;   // dividend per share at each ex-dividend date
        public SeriesTable.TimeSeries    secondary; // share price at each ex-dividend date
        public SeriesTable.TimeSeries    tertiary;  // price series of the OHLCV data
        public SeriesTable.TimeSeries    result;    // primary divided by secondary
        /**
         * Built from primary in the constructor; getComponents leaves it out, so applyRange does
         * not trim it.
         */
        public SeriesTable.TimeSeries    adjustedSeries;

        private static final Column returnColumn = new Column("Return", DataTypes.returnType, 0D);

        /**
         * Order is result, secondary, primary, tertiary; any of them is null when the constructor
         * returned early.
         */
        public SeriesTable.TimeSeries[] getComponents() {
            return new SeriesTable.TimeSeries[] { result, secondary, primary, tertiary };
        }

        /**
         * Builds the dividend series of the given OHLCV series; leaves all series unset when it has no dividends.
         */
        public ReturnData(OhlcvSeries pojo) {
            FinancialsSeries dividends = pojo.toDividendSeries(false);
            if(dividends == null || dividends.isEmpty2()) {
                return;
            }

            Column dateColumn = FinancialsSeries.Dividends.EX_DIVIDEND_DATE;
            // Both snapshots come from the same dividends table and date column, and the loop
            // below pairs them by index.
            primary = snapshotOf(dividends, true, dateColumn, FinancialsSeries.Dividends.DIVIDEND_PER_SHARE);
            secondary = snapshotOf(dividends, true, dateColumn, FinancialsSeries.Dividends.SHARE_PRICE);
            // Uses the OHLCV series' close factors as the numbers, keyed on its time column.
            tertiary = createSeries(pojo, OhlcvSeries.timeColumn, OhlcvSeries.closeColumn, pojo.getValues(OhlcvSeries.timeColumn), pojo.getCloseFactors());

            // The numeric array starts as zeros of the same length as the dates and is filled in
            // by the loop.
            result = createSeries(dividends, dateColumn, returnColumn, primary.values, new double[primary.values.length]);
            adjustedSeries = new SeriesTable.TimeSeries(primary, primary.values, primary.weights);

            // Yield per date, for example a dividend of 0.50 at a share price of 25.00 gives 0.50
            // / 25.00 = 0.02.
            for(int i = 0; i < result.values.length; i++) {
                result.weights[i] = primary.weights[i] / secondary.weights[i];
            }
        }
    }

    /**
     * Numeric and text fields of one financial resource, indexed by their dates.
     * Key-value resources hold a single value per field, dated with the time of loading.
     */
    public static class FundamentalsSeries implements Serializable {
        protected Identifier        frequency;
        /**
         * Maps each Column to a double[] aligned with dates; key-value fields store a one-element
         * array.
         */
        protected Map               numericValues  = new HashMap();
        /**
         * Maps each Column to the text of a key-value field.
         */
        protected Map               stringValues   = new HashMap();
        protected Date[]            dates          = new Date[0];

        /**
         * Null or no dates both count as empty, so lookupValue answers NaN for them.
         */
        public static boolean isEmpty(FundamentalsSeries f) {
            return (f == null) || (f.dates.length == 0);
        }

        /**
         * Load the Column-mapped numeric series.
         * @param tp        source series
         * @param column    data column
         */
        public void loadSeriesField(FinancialsSeries tp, Column column) {
            try {
                numericValues.put(column, tp.getDoubleValuesOrDefault(false, column, Double.NaN));
            }
            catch (Exception e) {
                System.out.println("Financials '" + tp + "': Unable to read data field: " + column);
                e.printStackTrace();
            }
        }

        /**
         * Load the field column. Only the first value in a series is stored.
         * @param tp            source series
         * @param column        data column
         */
        public void loadFieldValue(KeyValueSeries tp, Column column) {
            try {
                Object value = (tp.size() == 0) ? null : tp.getValue(column, 0);
                if(value instanceof Number)
                    numericValues.put(column, new double[] {((Number) value).doubleValue()} );
                if(value instanceof String)
                    stringValues.put(column, (String) value);
            }
            catch (Exception e) {
                System.out.println("Financials '" + tp + "': Unable to read data field: " + column);
                e.printStackTrace();
            }
        }

        /**
         * An unloaded column yields a new NaN array of dates.length; it is not stored, so each
         * such call allocates afresh.
         */
        public double[] getNumericSeries(Column column) {
            double[] series = (double[]) numericValues.get(column);

            if(series == null) {
                series = new double[dates.length];
                TimeSeriesStats.fill(series, Double.NaN);
            }
            return series;
        }

        public Date[] getDates() {
            return dates;
        }

        /**
         * Needs dates in ascending order for the binary search and only accepts an exact date
         * match; the offset steps back that many entries whatever its sign. For example, with
         * three quarterly dates, seeking the third with offset -1 reads index 2 - 1 = 1.
         */
        public double lookupValue(Date seek, Column column, int offset, double defaultValue) {
            if(isEmpty(this)) {
                return Double.NaN;
            }

            int idx = Arrays.binarySearch(getDates(), seek);
            double[] all = (double[]) numericValues.get(column);
            offset = Math.abs(offset);

            // An unloaded column gives defaultValue, while an empty table, an unmatched date or an
            // offset past the start gives NaN.
            if(all == null) {
                return defaultValue;
            }
            else if(idx >= 0 && idx - offset >= 0 && idx - offset < all.length) {
                // A stored NaN or infinite value also falls back to defaultValue.
                return !DoubleType.isNaNOrInfinite(all[idx - offset]) ? all[idx - offset] : defaultValue;
            }
            return Double.NaN;
        }

        public void setMetadata(Identifier frequency, Date[] timestamps) {
            this.frequency = frequency;
            // The array is kept as given, and lookupValue relies on it being sorted.
            this.dates     = timestamps;
        }

        public String getStringValue(Column column) {
            return (String) stringValues.get(column);
        }
    }

    /**
     * Financial resources of a dataset, by resource name.
     */
    public static class FinancialReport implements Serializable {
        /**
         * Loaded in this order by the constructor, followed by "PROFILE".
         */
        public static final String[] RESOURCE_NAMES = new String[] {
                "KEY-STATISTICS",                   "INCOME-STATEMENT-QUARTERLY", "BALANCE-SHEET-QUARTERLY",
                "CASH-FLOW-QUARTERLY",              "INCOME-STATEMENT-ANNUAL",    "BALANCE-SHEET-ANNUAL",
                "CASH-FLOW-ANNUAL",         };

        /**
         * Resource name to FundamentalsSeries; names absent from the dataset or failing to load
         * have no entry.
         */
        protected Map                 resources = new HashMap();

        /**
         * A null dataset leaves the report with no resources.
         */
        public FinancialReport(Dataset resourceView) {
            if (resourceView == null)  {
                return;
            }

            for(String resourceName : RESOURCE_NAMES) {
                loadResource(resourceView, resourceName);
            }

            loadResource(resourceView, "PROFILE");
        }

        /**
         * The entry is stored only after every field is read, so an exception leaves this resource
         * out entirely.
         */
        private void loadResource(Dataset resourceView, String type) {
            try {
                NamedSeries resource = resourceView.getSeries(type);
                if(resource == null)
                    return;
                FundamentalsSeries series = new FundamentalsSeries();
                Column column;

                if (resource instanceof FinancialsSeries) {
                    FinancialsSeries tp = (FinancialsSeries) resource;
                    // Report dates come from the REPORT_DATE column and index the numeric arrays
                    // loaded below.
                    series.setMetadata(tp.getIdentifier(), (Date[]) tp.getValues(tp.REPORT_DATE));

                    for(Column c : tp.getColumns()) {
                        column = c;
                        // Only columns whose data type is a Marker are copied; other columns of
                        // the table are skipped.
                        if (column.getDataType() instanceof DataType.Marker) {

                            series.loadSeriesField(tp, column);
                        }
                    }
                }

                if(resource instanceof KeyValueSeries) {
                    KeyValueSeries kv = (KeyValueSeries) resource;
                    // A key-value resource has one dated row: the time it was loaded.
                    series.setMetadata(kv.getIdentifier(), new Date[] { new Date() });
                    for(Column c : kv.getColumns()) {
                        column = c;
                        if(column.getDataType() instanceof DataType.Marker)
                            series.loadFieldValue(kv, column);

                        if(column.getDataType() instanceof StringType)
                            series.loadFieldValue(kv, column);
                    }
                }
                // A resource that is neither kind is still stored, with no dates, so
                // FundamentalsSeries.isEmpty reports it as empty.
                resources.put(type, series);
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("Financials '" + resourceView.getIdentifier() + "': Unable to load resource: " + type);
            }
        }

        /**
         * Returns null for a name that was never loaded.
         */
        public FundamentalsSeries getResource(String name) {
            return (FundamentalsSeries) resources.get(name);
        }
    }

    /**
     * A single-series view; index 0 always exists because the constructor passes a one-element
     * array.
     */
    public static class SingleSeriesFinancials extends FinancialStatistics {
        public double getFirstValue() {
            return super.getBaseValues()[0];
        }

        public SeriesTable.TimeSeries getFirstSeries() {
            return super.getPriceReturns()[0];
        }

        public SingleSeriesFinancials(DataSeries one, DataSeries base, double scale, boolean adjusted) {
            super(new DataSeries[] { one }, base, scale, adjusted);
        }
    }
}
