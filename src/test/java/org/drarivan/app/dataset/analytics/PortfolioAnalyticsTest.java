/*
 * Robolectric tests that open PortfolioAnalyticsActivity on a portfolio of one USD and one EUR
 * position and check its analytics and optimization. setUp fetches price data for the two
 * securities and the benchmark from the StandInServer and stores the portfolio; tearDown removes
 * all of it. The open helper starts the activity through its public start path and waits until its
 * panels are filled. The panel, table and cell helpers then read the visualization fragments'
 * reports. Each test recomputes the expected figures from the activity's own cached price series,
 * so the checks do not depend on fixed prices.
 */
package org.drarivan.app.dataset.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.drarivan.app.dataset.portfolio.editor.TransactionManagerTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;
import chart.Chart;
import chart.series.SeriesCollection;
import graph.geometry.Range;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import lib.drarivan.chart2d.drawings.HandlePoint;
import lib.drarivan.chart2d.drawings.patterns.TextPattern;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.TrackedPortfolios;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.statistics.VisualizationFragment;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Portfolio analytics (P4) and optimization (P5) of a stored position portfolio in two currencies, prices from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioAnalyticsTest {

    /**
     * The benchmark GSPC is fetched with the two holdings, because the portfolio names it as its
     * benchmark and the Components chart labels it as a fourth point.
     */
    static final Identifier AAPL = new Identifier("AAPL", "YAHOO"), SAP = new Identifier("SAP.DE", "YAHOO"),
            GSPC = new Identifier("^GSPC", "YAHOO");
    StandInServer server;
    Portfolio stored;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0, 0);
        // Routes UrlFetcher requests to the server just started, so the dataset updates below and
        // the activity's own fetches are answered locally.
        UrlFetcher.setHostMapping(server.hostMapping());
        for (Identifier id : new Identifier[]{AAPL, SAP, GSPC}) {
            KeyValueMap record = new KeyValueMap();
            record.put("SYMBOL", id.getId());
            // The callable is run directly with call(), so each dataset is stored before the
            // portfolio and the activity that reads it exist.
            DatasetManager.createUpdateCallable(id, new Identifier("YAHOO", "PROVIDER"), record, false).call();
        }
        // 10 AAPL in USD, 20 SAP in EUR at 1.1 USD, base USD
        stored = new Portfolio("PF", "PF", "PF");
        stored.setBaseCurrency("USD");
        stored.getParameter("PORTFOLIO:BENCHMARK").setValue(GSPC);
        // The cost in base is 10 * 150 * 1 + 20 * 120 * 1.1 = 1500 + 2640 = 4140 USD, the amount
        // the optimization test divides by.
        stored.addPositions(new Position(AAPL, 10, 150, "USD", 1, new Date()), new Position(SAP, 20, 120, "EUR", 1.1, new Date()));
        // The activity loads the portfolio from the store by its identifier, so it must be stored
        // before open is called.
        ContentEnvironment.getPortfolioStore().store(stored);
    }

    @After
    public void tearDown() {
        // the content directory outlives the test: leave it as found
        for (Identifier id : new Identifier[]{AAPL, SAP, GSPC}) ContentEnvironment.removeKey(id);
        // The portfolio is removed by id and group, the same pair the store was given through its
        // identifier.
        ContentEnvironment.getPortfolioStore().remove(stored.getIdentifier().getId(), stored.getIdentifier().getGroup());
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * Opens the activity as the app would: start is called on a bare host activity, and the intent
     * it records is replayed into a built PortfolioAnalyticsActivity. Then the method blocks until
     * both panels have their tables.
     */
    static PortfolioAnalyticsActivity open(Portfolio portfolio) throws InterruptedException {
        // through the paywall's gate, inside the trial
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PortfolioAnalyticsActivity.start(host, portfolio.getIdentifier());
        // Idling the main looper lets any work that start posts there run before the next started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        PortfolioAnalyticsActivity activity = Robolectric.buildActivity(PortfolioAnalyticsActivity.class, started).setup().get();
        // The analytics are built off the calling thread. The wait ends only once Risk Metrics
        // holds Stress Events and Components holds the risk decomposition, so later lookups find
        // filled reports.
        waitFor(() -> panel(activity, "Risk Metrics") != null && table(panel(activity, "Risk Metrics"), "Stress Events") != null
                && table(panel(activity, "Components"), "Portfolio Risk Decomposition") != null);
        return activity;
    }

    /**
     * Returns the chart data of the first VisualizationFragment whose label matches, or null while
     * no such fragment exists, which is what the wait in open polls.
     */
    static Plot.AbstractPlot panel(PortfolioAnalyticsActivity activity, String label) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof VisualizationFragment && label.equals(((VisualizationFragment) f).getLabel()))
                return (Plot.AbstractPlot) ((VisualizationFragment) f).getChartData();
        return null;
    }

    static MatrixSeries table(Plot.AbstractPlot plot, String title) {
        // A null plot is walked as an empty array, so a missing panel yields null instead of
        // throwing.
        for (Object e : plot == null ? new Object[0] : plot.getParent().getEntries().toArray()) {
            StatisticsReport.SeriesEntry entry = (StatisticsReport.SeriesEntry) e;
            if (title.equals(entry.getSeries().getTitle())) return (MatrixSeries) entry.getSeries();
        }
        return null;
    }

    static double cell(MatrixSeries m, String column, int row) {
        // Looks the column up by name and reads the row as a Number, whatever numeric type the
        // table stores.
        return ((Number) m.getValue(m.findColumn(column), row)).doubleValue();
    }

    /** Close of the last bar on or before the date. */
    static double close(OhlcvSeries s, Date date) {
        // The walk goes back from the last bar. It needs a bar on or before the date, because
        // nothing stops the index below zero.
        int i = s.size() - 1;
        while (s.getDate(i).after(date)) i--;
        return s.getDoubleValues(false, s.findColumn("CLOSE"))[i];
    }

    static Date yearEnd(int year) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the result is midnight UTC at the start of 31
        // December.
        c.clear();
        c.set(year, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    @Test
    public void riskMetricsOfAPortfolioInTwoCurrencies() throws Exception {
        PortfolioAnalyticsActivity activity = open(stored);
        OhlcvSeries aapl = (OhlcvSeries) activity.getViewModel().getDatasetCache().getPrimarySeries(AAPL);
        OhlcvSeries sap = (OhlcvSeries) activity.getViewModel().getDatasetCache().getPrimarySeries(SAP);

        // value of the holdings: each price times quantity, SAP converted at its rate
        PortfolioFinancials data = (PortfolioFinancials) activity.getViewModel().options.get("INPUT_DATA");
        double[] values = data.getValueSeries().weights;
        Date last = aapl.getDate(aapl.size() - 1);
        // The expected last value converts SAP at the position's fixed 1.1, not at a live rate.
        assertEquals(10 * close(aapl, last) + 20 * 1.1 * close(sap, last), values[values.length - 1], 1e-6);

        // calendar year return of the portfolio: value at the end of 2016 over that at the end of 2015
        double v2015 = 10 * close(aapl, yearEnd(2015)) + 22 * close(sap, yearEnd(2015));
        double v2016 = 10 * close(aapl, yearEnd(2016)) + 22 * close(sap, yearEnd(2016));
        Plot.AbstractPlot riskMetrics = panel(activity, "Risk Metrics");
        assertEquals(v2016 / v2015 - 1, cell(table(riskMetrics, "Performance (Calendar)"), "Annual", 1), 1e-9);
        // The Components panel's calendar table has a column per year, and its row 1 must give the
        // same 2016 return as the Risk Metrics table.
        assertEquals(v2016 / v2015 - 1, cell(table(panel(activity, "Components"), "Calendar Performance"), "2016", 1), 1e-9);

        // deepest drawdown: the lowest value over the highest before it
        double peak = 0, maxDrawdown = 0;
        for (double v : values) {
            peak = Math.max(peak, v);
            maxDrawdown = Math.min(maxDrawdown, v / peak - 1);
        }
        // drawdown chart (performance chart, second plot): a 20 % margin on its values
        Chart performance = riskMetrics.getDatasets()[0];
        // The layout is updated first so the binding's range reflects the plotted values.
        performance.getModel().updateLayout();
        Range y = ((AxisBinding) ((ChartPlot) performance.getPlots().get(1)).getBindings().get(0)).getSeries().getRange().getRangeY();
        // With maxDrawdown -0.25, the axis must span from -30 (100 * -0.25 * 1.2) to 5 (-100 *
        // -0.25 * 0.2) percent.
        assertEquals(100 * maxDrawdown * 1.2, y.min, 1e-6);
        assertEquals(-100 * maxDrawdown * 0.2, y.max, 1e-6);

        // return vs. volatility: each point's label, drawn right of and below the point, has room inside the view
        Chart riskReturn = panel(activity, "Components").getDatasets()[0];
        riskReturn.getModel().updateLayout();
        SeriesCollection points = ((AxisBinding) ((ChartPlot) riskReturn.getPlots().get(0)).getBindings().get(0)).getSeries();
        Range vx = points.getRange().getRangeX(), vy = points.getRange().getRangeY();
        int labels = 0;
        for (Object element : points.getElements().getElements()) {
            if (!(element instanceof TextPattern)) continue;
            HandlePoint at = ((TextPattern) element).getHandle(0);
            // Labels are drawn right of and below their handle. The handle must therefore sit more
            // than 10 % of the x span left of the right edge and 10 % of the y span above the
            // bottom.
            assertTrue(vx.max - at.x > 0.1 * (vx.max - vx.min) && at.y - vy.min > 0.1 * (vy.max - vy.min));
            labels++;
        }
        // Only TextPattern elements are counted, so other drawings in the series do not affect the
        // count.
        assertEquals(4, labels); // AAPL, SAP.DE, Portfolio, ^GSPC
    }

    /** P4: the Trades panel of the transaction analytics lists a tracked portfolio's trades, a security typed by its id under that id. */
    @Test
    public void theTradesPanelOfTheTransactionAnalyticsIsFilled() throws Exception {
        // A TrackedPortfolios records a deposit and then trades, and exposes the resulting
        // portfolio that is stored below.
        TrackedPortfolios t = new TrackedPortfolios("TRADES", "USD");
        t.deposit(java.sql.Date.valueOf("2020-01-02"), 20000);
        t.trade(new Transaction.Buy(), java.sql.Date.valueOf("2020-03-02"), AAPL, 10, 100, "USD");
        t.trade(new Transaction.Buy(), java.sql.Date.valueOf("2020-03-02"), new Identifier("MSFT"), 1, 300, "USD"); // as typed: no name
        ContentEnvironment.getPortfolioStore().store(t.portfolio);
        // The finally block removes the stored portfolio even when an assertion fails.
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            PortfolioAnalyticsActivity.startWithTab(host, t.portfolio.getIdentifier(), 2, true); // Summary, Securities, Trades
            shadowOf(Looper.getMainLooper()).idle();
            // The intent starts PortfolioTxAnalyticsActivity, which this assignment shows is a
            // subclass of PortfolioAnalyticsActivity, so the same panel helper applies.
            PortfolioAnalyticsActivity activity = Robolectric.buildActivity(PortfolioTxAnalyticsActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            waitFor(() -> panel(activity, "Trades") != null && !panel(activity, "Trades").getParent().getEntries().isEmpty());
            assertTrue(panel(activity, "Trades").getParent().getEntries().size() > 1);
            // Idling again lets posted UI work fill the spinner adapters before the view tree is
            // searched.
            shadowOf(Looper.getMainLooper()).idle();
            // the security selector lists the typed one (no group: first) by its id
            Spinner security = find(activity.getWindow().getDecorView(), Spinner.class, sp -> sp.getCount() == 2 && "AAPL".equals(sp.getItemAtPosition(1)));
            assertEquals("MSFT", security.getItemAtPosition(0));
        } finally {
            ContentEnvironment.getPortfolioStore().remove(t.portfolio.getIdentifier().getId(), t.portfolio.getIdentifier().getGroup());
        }
    }

    /**
     * Depth-first, pre-order search that can return the root itself. It returns the first view of
     * the type that passes the predicate, or null.
     */
    static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> match) {
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void minimumVarianceIsSavedAsANewPortfolio() throws Exception {
        PortfolioAnalyticsActivity activity = open(stored);
        // Selecting the menu item opens the optimization dialog, and idling lets it show before
        // ShadowDialog reads it.
        shadowOf(activity).clickMenuItem(R.id.action_optimize_portfolio);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // The method spinner is recognized by its initial selection, and the name field below by
        // its prefilled portfolio name.
        Spinner method = find(form, Spinner.class, sp -> "Custom Weights".equals(sp.getSelectedItem()));
        method.setSelection(3);
        // Idling delivers the selection so the form reacts before the assertion and the save.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Minimum-Variance", method.getSelectedItem());
        find(form, EditText.class, e -> "PF".equals(e.getText().toString())).setText("PF OPT");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The saved portfolio keeps the original group, with the name typed into the form.
        Identifier saved = new Identifier("PF OPT", stored.getIdentifier().getGroup());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Optimization Successful", ShadowToast.getTextOfLatestToast());

        // the new portfolio holds the optimal weights of the investment amount (the current value, 4140 USD)
        Portfolio optimized = (Portfolio) ContentEnvironment.getPortfolioStore().load(saved);
        try {
            double[] weights = new double[2];
            for (int i = 0; i < 2; i++)
                weights[i] = optimized.getPosition(i).getQuantity() * optimized.getPosition(i).getLastPriceInBase(true) / 4140;
            assertEquals(1, weights[0] + weights[1], 1e-3);
            // two assets, long only: w = (s11 - s01) / (s00 + s11 - 2 s01) of the covariance of the log returns
            double[][] cov = ((PortfolioFinancials) activity.getViewModel().options.get("INPUT_DATA")).buildCorrelationData(true).correlationMatrix;
            // For example, s00 = 4, s11 = 1 and s01 = 0 give w0 = (1 - 0) / (4 + 1 - 0) = 0.2, the
            // share of the lower-variance asset being 0.8.
            assertEquals((cov[1][1] - cov[0][1]) / (cov[0][0] + cov[1][1] - 2 * cov[0][1]), weights[0], 1e-3);
            assertTrue(weights[0] > 0 && weights[1] > 0);
        } finally {
            // The optimized portfolio is removed here, because tearDown only removes the original.
            ContentEnvironment.getPortfolioStore().remove(saved.getId(), saved.getGroup());
        }
    }
}
