/*
 * Shows risk, return and growth analytics for one saved portfolio, and is the base for the
 * transaction-based screen. setupContent starts a background thread that loads the portfolio named
 * in the intent extras. The thread then posts onPortfolioLoaded back to the handler, and only
 * after that can createChart build a PortfolioFinancials. The static helpers filterPositions and
 * collectSymbols reduce a portfolio to the positions and identifiers whose data the data store
 * holds. Those results drive both the series requested for charting and the statistics themselves.
 * Flags set in a subclass constructor (showIntro, loadTransactions) change how onCreate and
 * loadPortfolio behave.
 */
package org.drarivan.app.dataset.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import time.DateRange;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.KeyFinancials;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import lib.drarivan.platform.statistics.visualization.financial.RiskMetrics;
import lib.drarivan.platform.statistics.visualization.financial.RiskReturnPanel;

import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.IntroActivity;
import org.drarivan.app.R;
import org.drarivan.app.billing.BillingEntitlements;
import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.portfolio.PortfolioRepository;
import org.drarivan.app.statistics.VisualizationFragment;

import app.performance.PortfolioGrowthReport;

public class PortfolioAnalyticsActivity extends BaseAnalyticsActivity {

    @Override
    protected String[] getSeriesNames() {
        return PortfolioFinancials.SOURCE_NAMES;
    }

    /**
     * Stays null until the background load assigns it, so every reader checks for null or goes
     * through a helper that does.
     */
    protected Portfolio portfolio;

    /**
     * Read in onCreate, so a subclass must set it in its constructor for it to take effect.
     */
    protected boolean showIntro = true;

    /**
     * When true, loadPortfolio builds the portfolio's transaction processor, which filterPositions
     * and createChart then use.
     */
    protected boolean loadTransactions = false;

    protected boolean loaded = false;

    private Identifier getPortfolioExtra() {
        return UiHelper.readItemFromBundle(getIntent().getExtras(), "PORTFOLIO");
    }


    /**
     * Returns the securities of the filtered positions, with the portfolio benchmark appended as
     * is when forBenchmark is set. For example, positions A, B and C where only A and B are in the
     * data store give [A, B], or [A, B, benchmark]. A null portfolio gives an empty array.
     */
    public static Identifier[] collectSymbols(Portfolio portfolio, boolean forBenchmark, boolean fromTransactions) {
        if (portfolio == null)
            return new Identifier[0];

        Identifier[] symbols = Portfolio.toSecurityArray(filterPositions(portfolio, fromTransactions));
        if (forBenchmark)
            symbols = (Identifier[]) ArrayDataType.concat(symbols, new Identifier[]{portfolio.getBenchmark()});

        return symbols;
    }

    public static Position[] filterPositions(Portfolio portfolio, boolean fromTransactions) {
        if (portfolio == null)
            return new Position[0];

        List<Position> filteredPositions = new ArrayList<>();
        // The processor's positions are used only when transactions were asked for, the portfolio
        // tracks them and a processor exists. Otherwise the plain positions are used.
        Position[] positions = (fromTransactions && portfolio.isTrackTransactions() && portfolio.getProcessor() != null) ? portfolio.getProcessor().getFundsWithoutFlow() : portfolio.getPositions();
        for (int i = 0; i < positions.length; i++) {
            // A failure on one position is logged and drops only that position, so the rest are
            // still returned.
            try {
                Identifier symbol = positions[i].getSecurity();
                if (symbol != null && ContentEnvironment.getDataStore().contains(symbol.getId(), symbol.getGroup()))
                    filteredPositions.add(positions[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filteredPositions.toArray(new Position[filteredPositions.size()]);
    }

    /**
     * Runs on the handler after loadPortfolio. dataPrepared is cleared only before the first
     * refresh; later loads keep its value.
     */
    private void onPortfolioLoaded() {
        if (!loaded)
            dataPrepared = false;

        clearChart();
        setLoading(false);

        loaded = true;
    }

    /**
     * Runs on the thread started by setupContent. The portfolio field is assigned before the
     * handler post, so onPortfolioLoaded and later chart builds see it. Any failure is reported
     * through showError and no post happens.
     */
    private void loadPortfolio() {
        try {
            Portfolio portfolio = PortfolioRepository.loadPortfolio(getPortfolioExtra());

            this.portfolio = portfolio;

            if (loadTransactions)
                portfolio.createProcessor(true, true);

            handler.post(this::onPortfolioLoaded);
        } catch (Exception error) {
            error.printStackTrace();
            showError(getBaseContext(), "Error", error);
        }
    }

    private static void startIfAllowed(Context context, Intent intent, boolean isAllowed) {
        if (!isAllowed)
            return;

        context.startActivity(intent);
    }

    /**
     * panelId goes into the intent as the tab to select. fromTransactions chooses the
     * transaction-based subclass as the target. When the feature is unlocked, the screen starts
     * only if the free-trial callback reports it as allowed. Otherwise the purchase screen opens
     * instead.
     */
    public static void startWithTab(Context context, Identifier portfolio, int panelId, boolean fromTransactions) {
        try {
            Intent intent = new Intent(context, fromTransactions ? PortfolioTxAnalyticsActivity.class : PortfolioAnalyticsActivity.class);
            UiHelper.putItemExtras(intent, "PORTFOLIO", portfolio);
            intent.putExtra("SELECTED_FRAGMENT", panelId);

            BillingEntitlements.Feature feature = BillingEntitlements.Feature.PortfolioAnalytics;

            if (BillingEntitlements.isFeatureUnlocked(context, feature)) {
                PurchaseActivity.showFreeTrialIfEligible(context, feature, (isAllowed) -> startIfAllowed(context, intent, isAllowed));
            } else {
                PurchaseActivity.openPurchaseScreen(context);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void start(Context context, Identifier portfolio) {
        startWithTab(context, portfolio, 0, false);
    }

    // Chart


    private static DataSeries getPortfolioSeries(Portfolio portfolio, ChartViewModel chartData) {
        return chartData.getDatasetCache().getPrimarySeries(portfolio.getBenchmark());
    }

    public static DataSeries[] getPositionSeries(Position[] positions, ChartViewModel chartData) {
        Identifier[] identifiers = Portfolio.toSecurityArray(positions);
        return chartData.getSeriesFor(identifiers);
    }

    @Override
    protected Identifier[] getSeries(boolean forReset) {
        // The benchmark is included except for a reset, and positions always come from the plain
        // portfolio, never the processor.
        return collectSymbols(portfolio, !forReset, false);
    }

    @Override
    protected String getHelpText() {
        return ContentEnvironment.analyticsHelpUrl;
    }

    @Override
    protected String getSubtitleText() {
        return getPortfolioExtra() != null ? getPortfolioExtra().getId() : "-";
    }

    @Override
    protected Identifier getNotesSeries() {
        return getPortfolioExtra();
    }

    @Override
    protected String getNotesTitle() {
        return "PORTFOLIO";
    }

    @Override
    protected VisualizationFragment[] createStatistics() {
        VisualizationFragment riskMetrics = new VisualizationFragment();
        VisualizationFragment.DisplayMode overviewMode = VisualizationFragment.DisplayMode.Overview_Mode;
        riskMetrics.putArguments("Risk Metrics", RiskMetrics.class, null, overviewMode);
        VisualizationFragment components = new VisualizationFragment();
        components.putArguments("Components", RiskReturnPanel.class, null, overviewMode);
        VisualizationFragment keyFinancials = new VisualizationFragment();
        keyFinancials.putArgumentsFull("Key Financials", KeyFinancials.class, null, FinancialStatistics.FinancialReport.RESOURCE_NAMES, overviewMode, true);
        VisualizationFragment portfolioGrowth = new VisualizationFragment();
        portfolioGrowth.putArguments("Portfolio Growth", PortfolioGrowthReport.class, null, VisualizationFragment.DisplayMode.Chart_Mode);
        return new VisualizationFragment[]{riskMetrics, components, keyFinancials, portfolioGrowth};
    }

    @Override
    protected String getTitleText() {
        return "Portfolio Analytics";
    }

    @Override
    protected void setupContent() {
        // Resets dividendAdjustment to FALSE on every load; createChart reads it as the frozen flag.
        dividendAdjustment.setValue(Boolean.FALSE);
        // The screen stays in the loading state until onPortfolioLoaded clears it. No thread is
        // started when viewModel is null.
        setLoading(true);
        if (viewModel != null)
            new Thread(this::loadPortfolio).start();
    }

    @Override
    protected FinancialStatistics createFinancialData(ChartViewModel chartViewModel) {
        return createChart(portfolio, false);
    }

    /**
     * Requests data for the positions and benchmark, then reads their cached series and applies
     * dividends and splits to them. From these it builds a PortfolioFinancials, with the frozen
     * flag taken from dividendAdjustment. Returns null if the portfolio is null or any step
     * throws, and the error is shown.
     */
    protected PortfolioFinancials createChart(Portfolio portfolio, boolean fromTransactions) {
        try {
            if (portfolio == null)
                return null;

            Position[] positions = filterPositions(portfolio, fromTransactions);
            Identifier[] identifiers = (Identifier[]) ArrayDataType.concat(Portfolio.toSecurityArray(positions), new Identifier[]{portfolio.getBenchmark()});
            viewModel.getDatasetCache().loadDatasetsAsync(identifiers);

            DataSeries benchmarkSeries = getPortfolioSeries(portfolio, viewModel);
            DataSeries[] values = getPositionSeries(positions, viewModel);

            applyDividendsAndSplits(viewModel.getDatasetCache(), values);
            applyDividendsAndSplits(viewModel.getDatasetCache(), benchmarkSeries);

            boolean frozen = dividendAdjustment.getBoolean();
            PortfolioFinancials chart = new PortfolioFinancials(portfolio.getName(), positions, values, portfolio.getAnnualizationFactor(), frozen, portfolio.getBaseCurrency(), benchmarkSeries, portfolio.getRiskFreeRate());

            // Per-security processor results are attached only for portfolios that track
            // transactions and have a processor built.
            if (portfolio.isTrackTransactions() && portfolio.getProcessor() != null)
                chart.setSeriesBySecurity(portfolio.getProcessor().getResultsByKey());

            DateRange range = (DateRange) timeFrame.getValue();

            // Base statistics are read before any range is applied, so their dates span the full
            // data.
            PortfolioFinancials.PortfolioSeries result = chart.getBaseStatistics();

            if (range != null) {
                chart.applyRange(range.getStart(), range.getEnd());
            }

            // With no time frame chosen, the full span of the data becomes the date range, from
            // the first to the last date of the base statistics.
            if (range == null && result.dates.length != 0)
                setDateRange(result.dates[0], result.dates[result.dates.length - 1]);

            return chart;
        } catch (Exception error) {
            error.printStackTrace();
            showError(PortfolioAnalyticsActivity.this, "Error", error);
            return null;
        }
    }

    @Override
    protected void onParametersChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, by which time a subclass constructor has already set
        // showIntro.
        if (showIntro)
            IntroActivity.showGuideOnce(this, "Portfolio Analytics");
    }

    // Menu Items

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_optimize_portfolio).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_optimize_portfolio) {
            try {
                // Builds a fresh, non-transaction chart for the dialog instead of reusing the one
                // on screen.
                PortfolioOptimizationHelper.showOptimizationDialog(PortfolioAnalyticsActivity.this, createChart(portfolio, false), portfolio);
            } catch (Exception error) {
                error.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
