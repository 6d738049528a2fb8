/*
 * Values a portfolio of positions over time by joining the price snapshots of its securities and
 * adding up each position's net value row by row. The constructor computes weight and exposure
 * arrays from the positions, calls initSeries, joins the snapshot indexes, builds a
 * PortfolioSeries with buildSeries and wraps its reference values as valueSeries. It then calls
 * initBase and trims every series to the value series' first and last dates through applyRange.
 * CorrelationData computes correlation and covariance matrices from the same price snapshots, and
 * filterTrades prunes the per-security trade lots held in seriesBySecurity by sell date.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;
import lib.drarivan.platform.statistics.visualization.Transform;
import app.model.Identifier;
import rangeplot.OhlcDataset;
import app.stats2.CorrelationAnalysis;
import app.pca.TimeSeriesStats;

/**
 * Financial statistics of a portfolio of positions, including its combined value series.
 */
public class PortfolioFinancials extends FinancialStatistics implements Serializable {
    /**
     * Reuses the three TYPE_NAMES entries and adds "PROFILE".
     */
    public static final String[] SOURCE_NAMES = new String[] { TYPE_NAMES[0], TYPE_NAMES[1], TYPE_NAMES[2], "PROFILE"};

    // security identifier -> trade lots
    private Map seriesBySecurity = new HashMap();
    private TimeSeries           valueSeries;
    /**
     * Per merged row: the summed totals, upper, lower, adjusted and reference values of all
     * positions.
     */
    private PortfolioSeries      baseStatistics;
    private boolean              ready = true;
    private boolean              frozen = false;
    private String               title;
    private double[]             grossReturns;
    private double[]             netReturns;
    private double               initialBalance;
    private Identifier[]         securityKeys;
    private Identifier[]         balanceKeys;
    private String[]             names;
    private double[]             longValues;
    private double[]             shortValues;
    /**
     * Sum of the simple weights computed with the short flag; longRisk below does the same for the
     * long flag.
     */
    private double               shortRisk;
    private double               longRisk;

    public Map getSeriesBySecurity() {
        return seriesBySecurity;
    }

    public PortfolioSeries getBaseStatistics() {
        return baseStatistics;
    }

    public String getTitle() {
        return title;
    }

    public double[] getNetReturns() {
        return netReturns;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean getFrozen() {
        return frozen;
    }

    public double[] getShortValues() {
        return shortValues;
    }

    public double[] getLongValues() {
        return longValues;
    }

    public double getShortRisk() {
        return shortRisk;
    }

    public double getLongRisk() {
        return longRisk;
    }

    public double[] getGrossReturns() {
        return grossReturns;
    }

    public String[] getNames() {
        return names;
    }

    public Identifier[] getSecurityKeys() {
        return securityKeys;
    }

    public double getInitialBalance() {
        return initialBalance;
    }

    public TimeSeries getValueSeries() {
        return valueSeries;
    }

    public boolean getReady() {
        return ready;
    }

    public void setSeriesBySecurity(Map seriesBySecurity) {
        this.seriesBySecurity = seriesBySecurity;
    }

    /**
     * A null bound skips trimming; otherwise the inherited series are trimmed first, then the
     * portfolio value series.
     */
    @Override
    public void applyRange(Object min, Object max) {
        if(min == null || max == null)
            return;
        super.applyRange(min, max);
        valueSeries.filterRange(min, max);
    }

    public CorrelationData buildCorrelationData(boolean useLogReturns) {
        return new CorrelationData(this, useLogReturns);
    }

    /**
     * indexKey holds one int[] per merged row, giving the row index into each series, and
     * securities[j] must describe all[j]. Every series must be an app.chart2.TimeSeries, or an
     * IllegalArgumentException is thrown.
     */
    private static PortfolioSeries buildSeries(String identifier, Position[] securities, DataSeries[] all, TimeSeries[] adjustedReturns, List indexKey) {
        Date[]         mergedDates = new Date[indexKey.size()];
        double[]       under       = new double[indexKey.size()]; // worst-case value
        double[]       adjusted    = new double[indexKey.size()];
        double[]       over        = new double[indexKey.size()]; // best-case value
        double[]       modelValues = new double[indexKey.size()];
        double[]       statistics  = new double[indexKey.size()];

        for (int i = 0; i < indexKey.size(); i++) {
            for (int j = 0; j < all.length; j++) {
                int idx = ((int[])indexKey.get(i))[j];
                DataSeries  local = all[j];
                if (!(local instanceof app.chart2.TimeSeries))
                     throw new IllegalArgumentException("Invalid series type.");

                app.chart2.TimeSeries stream = (app.chart2.TimeSeries)local;
                // Overwritten for each series, so the row's date ends up being the one read from
                // the last series.
                mergedDates[i] = stream.getDate( idx );

                double quantity   = securities[j].getQuantity();
                double buy        = securities[j].getPrice();
                double entryRate  = securities[j].getExchangeRate();
                double exitRate   = securities[j].getLastExchangeRate();

                // OHLC data contributes a range: the position's net values at the high and low
                // bound the row, the value at the open goes into totals and the value at the close
                // goes into adjustedValues.
                if (stream instanceof OhlcDataset) {
                    OhlcDataset v = (OhlcDataset) all[j];
                    double atH   = Position.computeNetValue(quantity, buy, entryRate, v.getHigh( idx ), exitRate);
                    double atL   = Position.computeNetValue(quantity, buy, entryRate, v.getLow( idx ), exitRate);
                    double atO   = Position.computeNetValue(quantity, buy, entryRate, v.getOpen( idx ), exitRate);
                    double atC   = Position.computeNetValue(quantity, buy, entryRate, v.getClose( idx ), exitRate);
                    double rO = Position.computeNetValue(quantity, buy, entryRate, adjustedReturns[j].weights[idx], exitRate);
                    modelValues[i] += atO;
                    // Taking max and min of the same pair keeps, after summing, each upper value
                    // at or above the matching lower value.
                    over[i    ] += Math.max(atH, atL);
                    under[i    ] += Math.min(atH, atL);
                    adjusted[i ] += atC;
                    statistics[i] += rO;
                }
                else {
                    // Without OHLC data one price serves all four sums, so upper, lower, totals
                    // and adjusted are equal for that position.
                    double annualized = Position.computeNetValue(quantity, buy, entryRate, stream.getY( idx ), exitRate);
                    under[i    ] += annualized;
                    over [i    ] += annualized;
                    modelValues[i] += annualized;
                    adjusted[i ] += annualized;
                    // The reference sum is valued at the snapshot numbers passed in as
                    // adjustedReturns, which the constructor supplies from getPriceReturns.
                    statistics[i] += Position.computeNetValue(quantity, buy, entryRate, adjustedReturns[j].weights[idx], exitRate);
                }
            }
        }

        return new PortfolioSeries(identifier, mergedDates, modelValues, over, under, adjusted, statistics);
    }

    public static class CorrelationData {
        public String[] labels;
        public double[][] correlationMatrix;
        public double[][] covarianceMatrix;
        public double[] stdDevs;
        public double[][] rawMatrix;
        public double[] means;

        /**
         * Throws ArithmeticException when inputs are absent or any mean, standard deviation or
         * covariance row is NaN or infinite.
         */
        public void validate() {
            if (means == null || stdDevs == null || covarianceMatrix == null) {
                throw new ArithmeticException("Missing input data.");
            }
            for (int i = 0; i < means.length; i++) {
                if (TimeSeriesStats.containsNaNOrInfinite(means[i], stdDevs[i])) {
                    throw new ArithmeticException("Input data for '" + labels[i] + "' is indeterminate.");
                }
            }
            if (TimeSeriesStats.containsNaNOrInfiniteRows(covarianceMatrix)) {
                throw new ArithmeticException("Correlation matrix is indeterminate.");
            }
        }

        public CorrelationData(PortfolioFinancials portfolio, boolean useLog) {
            TimeSeries[] portfolioSeries = portfolio.getPriceReturns();
            Transform.RateOfReturn rateOfReturn = new Transform.RateOfReturn();
            Transform.LogRateOfReturn logRateOfReturn = new Transform.LogRateOfReturn();
            // The returns transform is chosen by useLog: log returns or simple rates of return.
            CorrelationAnalysis.CorrelationResult result = CorrelationAnalysis.computeCorrelations(portfolioSeries, useLog ? logRateOfReturn : rateOfReturn, true);

            labels = new String[portfolioSeries.length];
            for (int i = 0; i < portfolioSeries.length; i++) {
                labels[i] = portfolioSeries[i].getAxisDescription();
            }

            // The correlation matrix is the covariance matrix scaled by the standard deviations;
            // the covariance, deviations, raw data and means are stored as the analysis returned
            // them.
            correlationMatrix = TimeSeriesStats.scaleMatrix(result.matrix, result.stdDevs);
            covarianceMatrix  = result.matrix;
            stdDevs           = result.stdDevs;
            rawMatrix         = result.data;
            means             = result.means;
        }
    }

    public PortfolioFinancials(String name, Position[] securities, DataSeries[] all, double availableCash, boolean adjusted, String title, DataSeries base, double scale) {
        this.adjusted = adjusted;
        this.scale    = scale;
        this.title    = title;

        // Portfolio weights are computed with the flag set to false and to true; the results are
        // kept as gross and net returns.
        grossReturns     = Portfolio.computeWeights(securities, false);
        netReturns       = Portfolio.computeWeights(securities, true);
        initialBalance   = availableCash;

        securityKeys     = Portfolio.getSecurities(securities);
        balanceKeys = Portfolio.toSecurityArray(securities);
        names            = Portfolio.getSymbols(securities);
        longValues       = Portfolio.computeSimpleWeights(securities, true);
        shortValues      = Portfolio.computeSimpleWeights(securities, false);
        shortRisk        = TimeSeriesStats.sum(shortValues);
        longRisk         = TimeSeriesStats.sum(longValues);

        // Must run before the join and buildSeries, because both read the snapshots it creates.
        initSeries(all);
        List mergedIdx = joinAllSeries(getPriceReturns());
        Identifier identifier = new Identifier(name, "Portfolio", "Portfolio Balance");
        baseStatistics = buildSeries(name, securities, all, getPriceReturns(), mergedIdx);
        // The value series holds the reference sums, so the portfolio value is taken from the
        // snapshot numbers and not from the OHLC ranges.
        valueSeries = new TimeSeries(identifier, "VALUE", name, DataTypes.dateType, baseStatistics.dates, baseStatistics.referenceValues);

        // With a null base this only sets baseValue to 0.
        initBase(base);

        // An empty value series has no first or last date, so trimming is skipped.
        if (valueSeries.weights.length != 0)
            applyRange(valueSeries.values[0], valueSeries.values[valueSeries.values.length - 1]);
    }

    /**
     * Parallel arrays with one entry per merged row, in the order of dates.
     */
    public static class PortfolioSeries implements Serializable {
        public String   name;
        public Date[]   dates;
        public double[] totals;
        public double[] upperValues;
        public double[] lowerValues;
        public double[] adjustedValues;
        public double[] referenceValues;

        public PortfolioSeries(String name, Date[] dates, double[] totals, double[] upperValues, double[] lowerValues, double[] adjustedValues, double[] referenceValues) {
            this.name     = name;
            this.dates    = dates;
            this.totals   = totals;
            this.upperValues = upperValues;
            this.lowerValues = lowerValues;
            this.adjustedValues = adjustedValues;
            this.referenceValues = referenceValues;
        }
    }

    /**
     * Keeps only the trades dated within the given range and drops securities left without trades.
     */
    public void filterTrades(Date init, Date days) {

        for (Iterator it = seriesBySecurity.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry next = (Map.Entry) it.next();
            Identifier bySecurity = (Identifier) next.getKey();
            PortfolioReturnProcessor.TradeLot[] trades = (PortfolioReturnProcessor.TradeLot[]) seriesBySecurity.get( bySecurity );

            if(trades == null || trades.length == 0) {
                continue;
            }
            List all = new ArrayList(trades.length);

            for(PortfolioReturnProcessor.TradeLot trade : trades) {
                if(trade.sellDate.compareTo(init) >= 0 && trade.sellDate.compareTo(days) <= 0) {
                    all.add(trade);
                }
            }

            if(all.isEmpty()) {
                // Removing through the iterator lets the map shrink while it is being walked.
                it.remove();
                continue;
            }
            // Writes the reduced array back under the same key.
            seriesBySecurity.put(bySecurity, all.toArray(new PortfolioReturnProcessor.TradeLot[all.size()]));
        }

    }
}
