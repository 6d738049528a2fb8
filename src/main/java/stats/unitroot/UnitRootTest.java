package stats.unitroot;

import app.pca.TimeSeriesStats;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import lib.drarivan.math.float64.statistics.distributions.continuous.NormalDistribution;
import stats.regression.LinearRegression;

/**
 * Computes Augmented Dickey-Fuller (ADF) unit-root test statistic. Null hypothesis assumed
 * is non-stationarity i.e. rejection of null indicates that time-series is stationary.
 * Since the distribution of ADF under null hypothesis is non-standard, there is need to
 * estimate an approximate p-value.
 *
 * On the P-value estimate
 * ------------------------
 * To estimate p-value for ADF test statistic, we use response surface coefficients
 * tabulated per trend type and number of regressors.
 */

public class UnitRootTest {

    // constant for no-intercept no-time trend
    private static final double[] NO_INTERCEPT_TRAND_CV = {1.51, 0.86, 0.88, 1.05, 1.24};
    // constant for intercept no-time trend
    private static final double[] INTERCEPT_TRAND_CV = {2.74, 0.92, 0.55, 0.61, 0.79, 1.00};
    // constant for intercept & time-trend
    private static final double[] INTERCEPT_CV = {0.70, 0.63, 0.71, 0.93, 1.19, 1.42};

    // lower bound for no intercept no time trend
    private static final double[] NO_INTERCEPT_TREND_LB = {-19.04, -19.62, -21.21, -23.25, -21.63, -25.74};
    // lower bound for intercept no time trend
    private static final double[] INTERCEPT_TRAND_LB = {-18.83, -18.86, -23.48, -28.07, -25.96, -23.27};
    // lower bound for intercept & time-trend
    private static final double[] INTERCEPT_LB = {-16.18, -21.15, -25.37, -26.63, -26.53, -26.18};

    // midpoint constant for no intercept no time trend
    private static final double[] NO_INTERCEPT_TRAND_MP = {-1.04, -1.53, -2.68, -3.09, -3.07, -3.77};
    // midpoint constant for intercept no time trend
    private static final double[] INTERCEPT_TRAND_MP = {-1.61, -2.62, -3.13, -3.47, -3.78, -3.93};
    // midpoint constant for intercept & time-trend
    private static final double[] INTERCEPT_MP = {-2.89, -3.19, -3.50, -3.65, -3.80, -4.36};

    // smaller Tau : coefficients for cdf for no-intercept & no time trend
    private static final double[][] NO_INTERCEPT_TREND_SMALL_PTAU = {
            {0.6344, 1.2378, 0.032496000000000004},{1.9129, 1.3857, 0.035322},
            {2.7648, 1.4502, 0.034186},{3.4336, 1.4835, 0.0319},
            {4.0999, 1.5533, 0.0359},{4.5388, 1.5344, 0.029807}};

    // smaller Tau : coefficients for cdf for intercept no time trend
    private static final double[][] INTERCEPT_TREND_SMALL_PTAU = {
            {2.1659, 1.4412, 0.038269000000000004}, {2.9200, 1.5012, 0.039796},
            {3.4699, 1.4856, 0.031640}, {3.9673, 1.4777, 0.026315},
            {4.5509, 1.5338, 0.029545}, {5.1399, 1.6036, 0.034445}};

    // smaller Tau : coefficients for cdf for intercept & time-trend
    private static final double[][] INTERCEPT_SMALL_PTAU = {
            {3.2512, 1.6047, 0.049588}, {3.6646, 1.5419, 0.036448},
            {4.0983, 1.5173, 0.029897999999999997}, {4.5844, 1.5338, 0.028796},
            {5.0722, 1.5634, 0.029472}, {5.5300, 1.5914, 0.030392000000000002}};

    // larger Tau : coefficients for cdf for no-intercept & no time trend
    private static final double[][] NO_INTERCEPT_TREND_LARGE_PTAU = {
            {0.47970000, 9.3557, -0.6999, 3.3066},  {1.5578, 8.5580, -2.0830, -3.3549},
            {2.2268, 6.8093, -3.2362, -5.4448},  {2.7654, 6.4502, -3.0811, -4.4946},
            {3.2684, 6.8051, -2.6778, -3.4972}, {3.7268 , 7.1670, -2.3648, -2.8288}};

    // larger Tau : coefficients for cdf for intercept no time trend
    private static final double[][] INTERCEPT_TREND_LARGE_PTAU = {
            {1.7339, 9.3202, -1.2745, -1.0368}, {2.1945, 6.4695, -2.9198, -4.2377},
            {2.5893, 4.5168, -3.6529, -5.0074}, {3.0387, 4.5452, -3.3666, -4.1921},
            {3.5049, 5.2098, -2.9158, -3.3468}, {3.9489, 5.8933, -2.5359, -2.7210}};

    // larger Tau : coefficients for cdf for intercept & time-trend
    private static final double[][] INTERCEPT_LARGE_PTAU = {
            {2.5261, 6.1654, -3.7956, -6.0285}, {2.8500, 5.2720, -3.6622, -5.1695},
            {3.2210, 5.2550, -3.2685, -4.1501}, {3.6520, 5.9758, -2.7483, -3.2081},
            {4.0712, 6.6428, -2.3464, -2.5460}, {4.4735, 7.1757, -2.0681, -2.1196}};

    // mapping between trend type and corresponding critical values for test
    private static final Map cutoffTable = new EnumMap<TrendType, double[]>(TrendType.class);

    // lower bound on test statistic values for each trend type
    private static final Map lowerBoundTable = new EnumMap<TrendType, double[]>(TrendType.class);

    // midpoint constants stored between trend types
    private static final Map midpointTable = new EnumMap<TrendType, double[]>(TrendType.class);

    // coefficients of the cdf corresponding to smaller test-statistic values
    private static final Map lowCoefficients = new EnumMap<TrendType, double[][]>(TrendType.class);

    // coefficients of the cdf corresponding to larger test-statistic values
    private static final Map highCoefficients = new EnumMap<TrendType, double[][]>(TrendType.class);

    static {
        // initialize cutoff table
        cutoffTable.put(TrendType.NoInterceptNoTimeTrend, NO_INTERCEPT_TRAND_CV);
        // Each table is keyed by trend type. Its entries are indexed by the number of regressors
        // minus 1.
        cutoffTable.put(TrendType.InterceptNoTimeTrend, INTERCEPT_TRAND_CV);
        cutoffTable.put(TrendType.InterceptTimeTrend, INTERCEPT_CV);
        // initialize lower bound table
        lowerBoundTable.put(TrendType.NoInterceptNoTimeTrend, NO_INTERCEPT_TREND_LB);
        lowerBoundTable.put(TrendType.InterceptNoTimeTrend, INTERCEPT_TRAND_LB);
        lowerBoundTable.put(TrendType.InterceptTimeTrend, INTERCEPT_LB);
        // initialize midpoint table
        midpointTable.put(TrendType.NoInterceptNoTimeTrend, NO_INTERCEPT_TRAND_MP);
        midpointTable.put(TrendType.InterceptNoTimeTrend, INTERCEPT_TRAND_MP);
        midpointTable.put(TrendType.InterceptTimeTrend, INTERCEPT_MP);
        // initialize the table for lower region of test-statistic
        lowCoefficients.put(TrendType.NoInterceptNoTimeTrend, NO_INTERCEPT_TREND_SMALL_PTAU);
        lowCoefficients.put(TrendType.InterceptNoTimeTrend, INTERCEPT_TREND_SMALL_PTAU);
        lowCoefficients.put(TrendType.InterceptTimeTrend, INTERCEPT_SMALL_PTAU);
        // initialize the table for upper region of test-statistic
        highCoefficients.put(TrendType.NoInterceptNoTimeTrend, NO_INTERCEPT_TREND_LARGE_PTAU);
        highCoefficients.put(TrendType.InterceptNoTimeTrend, INTERCEPT_TREND_LARGE_PTAU);
        highCoefficients.put(TrendType.InterceptTimeTrend, INTERCEPT_LARGE_PTAU);
        // scale the coefficients of the upper region
        double multFactor[] = {1, 0.1, 0.1, 0.01};
        // This multiplies column j of every larger-tau row by {1, 0.1, 0.1, 0.01} in place. For
        // example, {0.4797, 9.3557, -0.6999, 3.3066} becomes {0.4797, 0.93557, -0.06999,
        // 0.033066}. The static arrays are modified, so this must run only once. The columns are
        // polynomial coefficients in ascending powers.
        for (Object entry : highCoefficients.entrySet()) {
            Map.Entry mapEntry = (Map.Entry) entry;
            double[][] array = (double[][]) mapEntry.getValue();
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < ((double[]) array[i]).length; j++) {
                    (array)[i][j] = array[i][j] * multFactor[j];
                }
            }
        }
    }

    /**
     * Describes different models for different trend type assumptions
     */
    public static enum TrendType {
        NoInterceptNoTimeTrend("None"),
        InterceptNoTimeTrend("Intercept"),
        InterceptTimeTrend("Trand and Intercept");

        private String label;

        private TrendType(String str) {
            this.label = str;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    // lag order for the test
    private final int lagOrder;
    // trend type
    private final TrendType trend;
    // the statistic
    private Double statistic;
    // the p-value
    private Double pValue;

    /**
     *
     * @param data the data series to test
     * @param lagOrder the order of lags for the test
     *
     */
    public UnitRootTest(double[] data, int lagOrder) {
        // Defaults to a model with an intercept and no time trend.
        this(data, lagOrder, TrendType.InterceptNoTimeTrend);
    }

    /**
     *
     * @param data the data series to test
     * @param lagOrder the order of lags for the test
     * @param trend the type of trend for the test
     *
     */
    public UnitRootTest(double[] data, int lagOrder, TrendType trend) {
        // The statistic is computed eagerly here. The p-value is computed lazily in getPValue.
        this.lagOrder = lagOrder;
        this.trend = trend;
        // compute the adf test statistic
        computeStatistic(data);
    }

    /**Compute the test statistic with time series */
    private void computeStatistic(double[] series) {
        // The regression uses first differences. y drops the first lagOrder differences so that
        // every row has lagOrder earlier differences available.
        int lag = 1;
        // first difference of the series
        double[] difference = TimeSeriesStats.difference(series, lag);
        // will contain the dependent variable y, shedding off the first observations
        double[] y = Arrays.copyOfRange(difference, lagOrder, difference.length);
        // setup the independent variable
        double[][] x = buildRegressors(series, difference);
        // An intercept is fitted for every trend type except NoInterceptNoTimeTrend.
        LinearRegression regression = new LinearRegression(y, x, trend != TrendType.NoInterceptNoTimeTrend);
        regression.fit();
        // With an intercept, the lagged-level coefficient is read at index 1; without one, at
        // index 0. The statistic is that coefficient divided by its standard error.
        int index = trend == TrendType.NoInterceptNoTimeTrend ? 0 : 1;
        double[] coeffs = regression.getCoefficients();
        double[] stdErrors = regression.getStandardErrors();
        statistic = coeffs[index]/stdErrors[index];
    }

    /** Create response vectors for the estimation */
    private double[][] buildRegressors(double[] series, double[] difference) {
        // yLag holds difference.length - lagOrder level values, the same count as y, so the rows
        // line up.
        double[] yLag = Arrays.copyOfRange(series, lagOrder, difference.length);
        // now setup the regressors
        int notrend = (trend == UnitRootTest.TrendType.InterceptTimeTrend ? 1 : 0) + 1;
        double[][] regressors = new double[notrend + lagOrder][];
        regressors[0] = yLag;
        // see if need to include trend terms
        if (trend == TrendType.InterceptTimeTrend) {
            // The trend row is lagOrder+1 .. difference.length inclusive, so it has the same
            // length as yLag. For example, lagOrder 2 and 9 differences give 3..9, which is 7
            // values.
            regressors[1] = sequence(lagOrder + 1, difference.length);
        }
        // build the lag series
        double[][] lagSeries = UnitRootTest.buildLagMatrix(difference, lagOrder + 1);
        for (int j = 1; j < lagSeries.length; j++) {
            // Lag rows fill the last lagOrder slots, after the level and trend rows. With lagOrder
            // 0 no lag rows are added.
            int index = regressors.length - lagOrder + (j - 1);
            regressors[index] = Arrays.copyOf(lagSeries[j], lagSeries[j].length);
        }
        // Transposed so that each row is one observation and each column is one regressor.
        return transpose(regressors);
    }

    /**
     * Builds lagged array with each lagged series in a
     * separate row. Each column denotes a different time
     * and each row denotes a different series.
     *
     * @param series the input series containing time
     * series observations
     * @param lag the lag order or the number of lags
     * @return the matrix of lagged time series
     */
    public static double[][] buildLagMatrix(double[] series, int lag) {
        // Requires 1 <= lag <= series.length. Each row has series.length - lag + 1 values.
        if (lag < 1) {
            throw new IllegalArgumentException("maxLag should be greater than 0");
        }
        if (series == null || lag > series.length) {
            throw new IllegalArgumentException("The length of array should be greater than maxLag");
        }
        double[][] laggedArray = new double[lag][];
        for (int i = 1; i <= lag; i++) {
            double[] currLagged = new double[series.length - lag + 1];
            for (int j = 0; j < series.length - lag + 1; j++) {
                // Row i-1 is shifted back by i-1 steps. For example, {a,b,c,d} with lag 2 gives
                // rows {b,c,d} and {a,b,c}.
                currLagged[j] = series[lag - i + j];
            }
            laggedArray[i - 1] = currLagged;
        }
        return laggedArray;
    }

    /**
     * Approximates the p-value associated with the test statistic. The statistic is
     * reduced with a polynomial of tabulated coefficients and the reduced value is
     * evaluated with the standard normal cdf.
     *
     * @param zStat the ADF unit root test statistic
     * @param numRegressors the number of regressors for the test
     *
     * @return the approximate p-value associated with the test statistic
     */
    private double approximatePValue(double zStat, int numRegressors) {
        // Statistics above the cutoff give 1, and those below the lower bound give 0. In between,
        // a quadratic (at or below the midpoint) or a scaled cubic maps tau to a standard normal
        // quantile. For example, tau = -3 with an intercept and one regressor gives 2.1659 -
        // 4.3236 + 0.3444 = -1.8133, so p is about 0.035.
        double[] critValues = ((double[]) cutoffTable.get(trend));
        // return 1.0 if the test-statistic is greater than the upper cutoff
        int numIndex = numRegressors - 1;
        if (zStat > critValues[numIndex]) {
            return 1.0;
        }
        double[] lowerBound = (double[])lowerBoundTable.get(trend);
        // return 0 if the test-statistic is less than the lower bound for
        // extremely negative test-statistic.
        if (zStat < lowerBound[numIndex]) {
            return 0.0;
        }
        // depending on the test statistic value chooose the small and
        // the larger coefficients which determine the cdf values.
        double[] coefficients = (zStat <= ((double[])this.midpointTable.get(trend))[numIndex]) ?
                ((double[][])this.lowCoefficients.get(trend))[numIndex] : ((double[][])this.highCoefficients.get(trend))[numIndex];
        // get the reduced test-statistic for computing p-value
        zStat = evaluatePolynomial(coefficients, zStat);
        // return the approximate value
        return new NormalDistribution(0.0, 1.0).cdf(zStat);
    }

    /** Estimate the polynomial value */
    private double evaluatePolynomial(double[] coeff, double x) {
        double res = 0;
        // Horner's scheme with coeff[0] as the constant term. For example, {1, 2, 3} at x = 2
        // gives 1 + 4 + 12 = 17.
        for (int i = coeff.length - 1; i >= 0; i--) {
            res = res * x + coeff[i];
        }
        return res;
    }

    /** Create a sequence from start to end incrementing by 1 */
    private double[] sequence(int start, int end) {
        // Both ends are included. For example, sequence(3, 9) has 7 values. An end below start - 1
        // makes the size negative and the allocation throws.
        int lagSize = end - start + 1;
        double[] lagSeq = new double[lagSize];
        for (int i = 0; i < lagSize; i++) {
            lagSeq[i] = i + start;
        }
        return lagSeq;
    }

    /** Transpose the data matrix */
    private double[][] transpose(double[][] data) {
        // Every row must be as long as row 0. An empty outer array throws.
        double[][] transp = new double[data[0].length][data.length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                transp[j][i] = data[i][j];
            }
        }
        return transp;
    }

    /** @return the computed p-value */
    public double getPValue() {
        if (pValue == null) {
            // The value is cached after the first call. It is always looked up with one regressor,
            // whatever the lag order or trend.
            pValue = approximatePValue(statistic, 1);
        }
        return pValue;
    }

    /** @return the computed test statistic */
    public double getStatistic() {
        return statistic;
    }
}
