/*
 * Checks every registered indicator against an independent computation. Twelve daily bars are
 * built from fixed closes, with highs, lows and volumes derived from the bar index. Each test
 * creates an indicator through IndicatorRegistry, sets parameters by label, runs it on the bars
 * and reads each output back into a twelve-slot array. It then compares that array with one built
 * here from the formula. Dates missing from an output read as NaN, and the JUnit double
 * comparisons treat two NaNs as equal, so the bars where an output starts are checked too.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import app.dataset.IndicatorRegistry;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;

/**
 * Each registered indicator, created through the registry and run on twelve daily bars, against
 * its values computed here from the formulas (NaN where the indicator writes no value).
 */
public class IndicatorValuesTest {
    private static final double[] C = {10, 11, 10.5, 12, 13, 12.5, 14, 13.5, 15, 16, 15.5, 17};
    private static final int N = C.length;
    private static final double NA = Double.NaN;

    private static double high(int i) { return C[i] + 1; }
    /**
     * Lows dip a further 0, 0.25 or 0.5 by i % 3, so ranges vary from bar to bar: low(2) is 10.5 -
     * 1 - 0.5 = 9.
     */
    private static double low(int i) { return C[i] - 1 - (i % 3) * 0.25; }
    private static double volume(int i) { return 100 + 10 * i; }
    /**
     * For bar 0 this gives (11 + 9 + 10) / 3 = 10.
     */
    private static double typical(int i) { return (high(i) + low(i) + C[i]) / 3; }
    private static Date day(int i) { return new Date(86400000L * (i + 1)); }

    /** Creates the indicator by its id, sets parameters given as label/value pairs, runs it on the bars. */
    private static SeriesFunction run(String id, Object... labelValues) {
        OhlcvSeries bars = new OhlcvSeries();
        for (int i = 0; i < N; i++)
            bars.putBar(day(i), C[i] - 0.5, high(i), low(i), C[i], volume(i));
        SeriesFunction f = IndicatorRegistry.createIndicator(id);
        // Labels are matched against every parameter; a label matching none is ignored, and an
        // odd-length argument list throws at labelValues[k + 1].
        for (int k = 0; k < labelValues.length; k += 2)
            for (Parameter p : f.getAllParameters())
                if (p.getIdentifier().getLabel().equals(labelValues[k])) p.setValue(labelValues[k + 1]);
        f.initialize(bars, bars.getDataColumn());
        return f;
    }

    /** The output's value at each bar, NaN where it has none. */
    private static double[] out(SeriesFunction f, String name) {
        SeriesFunction.FunctionSeries s = f.getVariable(name);
        double[] r = new double[N];
        for (int i = 0; i < N; i++) {
            // A negative index means the output has no point on that date.
            int k = s.indexOf(day(i));
            r[i] = k < 0 ? NA : s.get(k);
        }
        return r;
    }

    private static double[] blank() {
        double[] r = new double[N];
        Arrays.fill(r, NA);
        return r;
    }

    /**
     * Averages the p values ending at index i inclusive, so i must be at least p - 1: mean(C, 2,
     * 3) = (10 + 11 + 10.5) / 3 = 10.5.
     */
    private static double mean(double[] x, int i, int p) {
        double s = 0;
        for (int k = i - p + 1; k <= i; k++) s += x[k];
        return s / p;
    }

    /** Exponential smoothing from the first full window on: its mean is taken as the previous value. */
    private static double[] smooth(double[] x, int p, double alpha) {
        double[] r = blank();
        int first = 0;
        while (Double.isNaN(x[first])) first++;
        double prev = mean(x, first + p - 1, p);
        // The loop starts at the seed's own index, so the first value is alpha times x plus (1 -
        // alpha) times the mean. For smooth(C, 3, 0.5): r[2] = 0.5 * 10.5 + 0.5 * 10.5 = 10.5,
        // then r[3] = 0.5 * 12 + 0.5 * 10.5 = 11.25.
        for (int i = first + p - 1; i < N; i++)
            prev = r[i] = alpha * x[i] + (1 - alpha) * prev;
        return r;
    }

    private static double[] minus(double[] a, double[] b) {
        double[] r = new double[N];
        // NaN in either input gives NaN, so a difference starts where its later input starts.
        for (int i = 0; i < N; i++) r[i] = a[i] - b[i];
        return r;
    }

    private static double[] trueRange() {
        double[] tr = blank();
        for (int i = 1; i < N; i++)
            tr[i] = Math.max(high(i) - low(i), Math.max(Math.abs(high(i) - C[i - 1]), Math.abs(low(i) - C[i - 1])));
        return tr;
    }

    @Test
    public void movingAverageOfEachType() {
        double[] sma = blank(), wma = blank();
        for (int i = 2; i < N; i++) {
            sma[i] = mean(C, i, 3);
            // Weights 3, 2, 1 on the newest three closes, divided by their sum 6.
            wma[i] = (3 * C[i] + 2 * C[i - 1] + C[i - 2]) / 6;
        }
        // EMA starts at bar 2, so its smoothing starts at 4 and the third pass at 6; these are
        // where DEMA and TEMA begin.
        double[] ema = smooth(C, 3, 0.5), ema2 = smooth(ema, 3, 0.5), ema3 = smooth(ema2, 3, 0.5);
        double[] dema = blank(), tema = blank();
        for (int i = 4; i < N; i++) dema[i] = 2 * ema[i] - ema2[i];
        for (int i = 6; i < N; i++) tema[i] = 3 * ema[i] - 3 * ema2[i] + ema3[i];
        // Matched by index to MA_TYPES, so this order must follow that array.
        double[][] expected = {sma, ema, dema, tema, wma, smooth(C, 3, 1 / 3.0)};
        for (int t = 0; t < expected.length; t++) {
            String type = lib.drarivan.datastructure.dataset.series.functions.indicators.MovingAverage.MA_TYPES[t];
            assertArrayEquals(type, expected[t], out(run("MA", "Type", type, "Period", 3L), "MA"), 1e-9);
        }
    }

    @Test
    public void anAppendedBarExtendsTheIndicatorAndANewPeriodRecomputesIt() {
        SeriesFunction f = run("MA", "Period", 3L);
        OhlcvSeries bars = (OhlcvSeries) ((AbstractSeriesFunction) f).getSeries2();
        // The thirteenth bar lies outside the twelve the indicator was first run on.
        bars.putBar(day(N), 20, 21, 19, 20, 100);
        // as a live quote reports its bar (ChartViewModel)
        bars.fireChange(DataSeries.ChangeType.Update, day(N), day(N));
        SeriesFunction.FunctionSeries ma = f.getVariable("MA");
        // (15.5 + 17 + 20) / 3 = 17.5.
        assertEquals((C[N - 2] + C[N - 1] + 20) / 3, ma.valueAt(day(N)), 1e-9);
        // Sets the parameter at index 2 to 2. No new initialize call follows, so the next two
        // checks show the change alone recomputes the output: 18.5 at the new bar and (10 + 11) /
        // 2 = 10.5 back at bar 1.
        f.getAllParameters()[2].setValue(2L);
        assertEquals((C[N - 1] + 20) / 2, ma.valueAt(day(N)), 1e-9);
        assertEquals((C[0] + C[1]) / 2, ma.valueAt(day(1)), 1e-9);
    }

    @Test
    public void bollingerBandsAreTheMeanPlusMinusDeviations() {
        SeriesFunction f = run("BB", "Period", 3L);
        double[] upper = blank(), middle = blank(), lower = blank();
        // Bands are expected only from bar 4, two bars later than a three-bar mean first exists.
        for (int i = 4; i < N; i++) {
            middle[i] = mean(C, i, 3);
            double ss = 0;
            for (int k = i - 2; k <= i; k++) ss += Math.pow(C[k] - middle[i], 2);
            // Sample deviation, dividing the squared differences by n - 1 = 2, taken twice either
            // side of the mean.
            upper[i] = middle[i] + 2 * Math.sqrt(ss / 2);
            lower[i] = middle[i] - 2 * Math.sqrt(ss / 2);
        }
        assertArrayEquals(upper, out(f, "Upper-Band"), 1e-9);
        assertArrayEquals(middle, out(f, "Middle-Band"), 1e-9);
        assertArrayEquals(lower, out(f, "Lower-Band"), 1e-9);
    }

    @Test
    public void macdSignalAndHistogram() {
        SeriesFunction f = run("MACD", "Fast", 3L, "Slow", 5L, "Signal", 2L);
        // Fast and slow use alpha 2 / (period + 1): 0.5 for 3 and 1/3 for 5. The slow line starts
        // at bar 4, so MACD does too.
        double[] macd = minus(smooth(C, 3, 0.5), smooth(C, 5, 1 / 3.0));
        // Alpha 2 / 3 for period 2; smooth skips MACD's leading NaN, so the signal begins at bar
        // 5.
        double[] signal = smooth(macd, 2, 2 / 3.0);
        assertArrayEquals(macd, out(f, "MACD"), 1e-9);
        assertArrayEquals(signal, out(f, "Signal"), 1e-9);
        assertArrayEquals(minus(macd, signal), out(f, "Histogram"), 1e-9);
    }

    @Test
    public void oscillatorsOfTheCloses() {
        double[] rsi = blank(), mom = blank(), roc = blank(), sd = blank();
        for (int i = 3; i < N; i++) {
            double up = 0, down = 0;
            for (int k = i - 2; k <= i; k++) {
                double d = C[k] - C[k - 1];
                if (d > 0) up += d; else down -= d;
            }
            // Bar 3 sees changes +1, -0.5, +1.5, so up 2.5 and down 0.5, a ratio of 5, and RSI =
            // 100 - 100 / 6 ≈ 83.33.
            rsi[i] = 100 - 100 / (1 + up / down);
        }
        // With default parameters the expected ROC looks one bar back and Momentum five: ROC at
        // bar 1 is (11 / 10 - 1) * 100 = 10.
        for (int i = 1; i < N; i++) roc[i] = (C[i] / C[i - 1] - 1) * 100;
        for (int i = 5; i < N; i++) mom[i] = C[i] - C[i - 5];
        for (int i = 2; i < N; i++) {
            double m = mean(C, i, 3), ss = 0;
            for (int k = i - 2; k <= i; k++) ss += Math.pow(C[k] - m, 2);
            sd[i] = Math.sqrt(ss / 2);
        }
        assertArrayEquals(rsi, out(run("RSI", "Period", 3L), "RSI"), 1e-9);
        assertArrayEquals(mom, out(run("Momentum"), "Momentum"), 1e-9);
        assertArrayEquals(roc, out(run("ROC"), "ROC"), 1e-9);
        assertArrayEquals(sd, out(run("SD", "Period", 3L), "Standard Deviation"), 1e-9);
    }

    @Test
    public void movingRegressionAndItsSlopeFitTheLastBars() {
        double[] fit = blank(), slope = blank();
        for (int i = 3; i < N; i++) {
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            for (int k = i - 3; k <= i; k++) {
                double x = day(k).getTime();
                sx += x; sy += C[k]; sxx += x * x; sxy += x * C[k];
            }
            // Least squares over four points, with x as the bar's time in milliseconds, so the
            // slope is per millisecond.
            slope[i] = (4 * sxy - sx * sy) / (4 * sxx - sx * sx);
            fit[i] = (sy - slope[i] * sx) / 4 + slope[i] * day(i).getTime();
        }
        // Squared timestamps near 1e18 lose precision, hence the looser tolerance.
        assertArrayEquals(fit, out(run("Regression", "Period", 4L), "Regression"), 1e-6);
        double[] s = out(run("MRSlope", "Period", 4L), "Regression");
        // A per-millisecond slope is about 1e-8, so both sides are scaled by 1e9 before the 1e-6
        // comparison. NaN times 1e9 stays NaN and still compares equal.
        for (int i = 0; i < N; i++) assertEquals(slope[i] * 1e9, s[i] * 1e9, 1e-6);
    }

    @Test
    public void volumeAndPriceRangeIndicators() {
        // ADL and Volume are expected at every bar, so their arrays start at zero rather than NaN.
        double[] adl = new double[N], obv = blank(), vol = new double[N], atr = blank(), cci = blank();
        double[] tr = trueRange();
        for (int i = 0; i < N; i++) {
            // Bar 0: ((10 - 9) - (11 - 10)) / 2 = 0, so the ADL starts at 0.
            double mfm = ((C[i] - low(i)) - (high(i) - C[i])) / (high(i) - low(i));
            adl[i] = (i == 0 ? 0 : adl[i - 1]) + mfm * volume(i);
            vol[i] = volume(i);
            if (i > 0) {
                double last = i == 1 ? 0 : obv[i - 1];
                // Starts from 0 at bar 1, adding or subtracting the volume by the sign of the
                // change in low; an unchanged low adds nothing.
                obv[i] = last + Math.signum(low(i) - low(i - 1)) * volume(i);
            }
            // True range starts at bar 1, so a three-bar mean is first possible at bar 3.
            if (i >= 3) atr[i] = mean(tr, i, 3);
            if (i >= 2) {
                double m = (typical(i) + typical(i - 1) + typical(i - 2)) / 3, md = 0;
                for (int k = i - 2; k <= i; k++) md += Math.abs(typical(k) - m) / 3;
                // The mean deviation sums |typical - mean| / 3 over the window, and 0.015 scales
                // the result.
                cci[i] = (typical(i) - m) / (0.015 * md);
            }
        }
        assertArrayEquals(adl, out(run("ADL"), "ADL"), 1e-9);
        assertArrayEquals(obv, out(run("OBV"), "OBV"), 1e-9);
        assertArrayEquals(vol, out(run("Volume"), "Volume"), 1e-9);
        assertArrayEquals(atr, out(run("ATR", "Period", 3L), "ATR"), 1e-9);
        assertArrayEquals(cci, out(run("CCI", "Period", 3L), "CCI"), 1e-9);
    }

    @Test
    public void moneyFlowAndStochastic() {
        double[] pos = new double[N], neg = new double[N], mfi = blank(), k = blank(), d = blank();
        for (int i = 1; i < N; i++) {
            double flow = typical(i) * volume(i);
            pos[i] = typical(i) > typical(i - 1) ? flow : 0;
            neg[i] = typical(i) < typical(i - 1) ? flow : 0;
            // Bar 0 keeps zero flow, and each flow is zero when the typical price is unchanged. A
            // ratio of means equals the ratio of sums.
            if (i >= 3) mfi[i] = 100 - 100 / (1 + mean(pos, i, 3) / mean(neg, i, 3));
        }
        for (int i = 2; i < N; i++) {
            double min = Math.min(low(i), Math.min(low(i - 1), low(i - 2)));
            double max = Math.max(high(i), Math.max(high(i - 1), high(i - 2)));
            k[i] = (low(i) - min) / (max - min) * 100;
            // D averages the last two K values, so it starts one bar after K.
            if (i >= 3) d[i] = (k[i] + k[i - 1]) / 2;
        }
        assertArrayEquals(mfi, out(run("MFI", "Period", 3L), "MFI"), 1e-9);
        SeriesFunction stoch = run("STOCH", "K-Period", 3L, "D-Period", 2L);
        assertArrayEquals(k, out(stoch, "K"), 1e-9);
        assertArrayEquals(d, out(stoch, "D"), 1e-9);
    }

    @Test
    public void averageDirectionalIndex() {
        double[] tr = trueRange(), dmPlus = blank(), dmMinus = blank();
        for (int i = 1; i < N; i++) {
            double up = high(i) - high(i - 1), down = low(i - 1) - low(i);
            // Only the larger of the up and down moves counts, and only when positive; a tie gives
            // zero to both.
            dmPlus[i] = up > down ? Math.max(up, 0) : 0;
            dmMinus[i] = down > up ? Math.max(down, 0) : 0;
        }
        // Smoothing with alpha 1/3 over series starting at bar 1 gives values from bar 3; the ADX,
        // smoothing DX, then starts at bar 5.
        double[] atr = smooth(tr, 3, 1 / 3.0), p = smooth(dmPlus, 3, 1 / 3.0), m = smooth(dmMinus, 3, 1 / 3.0);
        double[] diPlus = blank(), diMinus = blank(), dx = blank();
        for (int i = 3; i < N; i++) {
            diPlus[i] = p[i] / atr[i] * 100;
            diMinus[i] = m[i] / atr[i] * 100;
            dx[i] = Math.abs(diPlus[i] - diMinus[i]) * 100 / (diPlus[i] + diMinus[i]);
        }
        SeriesFunction f = run("ADX", "DI Lengths", 3L, "ADX Smoothing", 3L);
        assertArrayEquals(diPlus, out(f, "DI-P"), 1e-9);
        assertArrayEquals(diMinus, out(f, "DI-N"), 1e-9);
        assertArrayEquals(smooth(dx, 3, 1 / 3.0), out(f, "ADX"), 1e-9);
    }
}
