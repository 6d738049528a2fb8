/*
 * Analyses the securities of a saved watchlist against the benchmark and risk-free rate stored
 * with it. setupContent fetches the watchlist settings through a WatchlistStore view model and
 * copies them into two screen parameters. createFinancialData builds a FinancialStatistics from
 * the cached series. onParametersChanged writes the parameters back to the watchlist, saves it,
 * and reloads the benchmark series when it has no data.
 */
package org.drarivan.app.dataset.analytics;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import time.DateRange;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.KeyFinancials;
import lib.drarivan.platform.statistics.visualization.financial.RiskReturnPanel;

import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.billing.BillingEntitlements;
import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.watchlist.WatchlistStore;
import org.drarivan.app.statistics.VisualizationFragment;

import app.params.Parameter;

public class WatchlistAnalyticsActivity extends BaseAnalyticsActivity {

    @Override
    protected String[] getSeriesNames() {
        return FinancialStatistics.TYPE_NAMES;
    }

    private Watchlist.WatchlistSettings watchlist;
    /**
     * This private field hides the inherited viewModel, which is why onParametersChanged reaches
     * the chart data through super.viewModel.
     */
    private WatchlistStore.WatchlistStoreOps viewModel;

    protected Parameter benchmark;
    protected Parameter riskFreeRate;

    public WatchlistAnalyticsActivity() {
        // Both parameters are registered on the inherited portfolio object when the activity is
        // constructed, before setupContent fills in their values.
        benchmark = portfolio.addParameter("parameter:benchmark", "Benchmark", DataTypes.datasetIdentifierType, null);
        riskFreeRate = portfolio.addParameter("parameter:risk-free-rate", "Risk-Free Interest Rate (Annual)", DataTypes.doubleType, 0.0d);
    }

    private Identifier getWatchlistExtra() {
        return UiHelper.readItemFromBundle(getIntent().getExtras(), "WATCHLIST");
    }

    private static void startWatchlistIfAllowed(Context context, Intent intent, boolean isAllowed) {
        if (!isAllowed)
            return;

        context.startActivity(intent);
    }

    /**
     * Uses the same gating as the portfolio screen. The activity starts only when the feature is
     * unlocked and the free-trial callback reports it as allowed. Otherwise the purchase screen
     * opens. Errors are logged and nothing starts.
     */
    public static void launch(Context context, Identifier watchlist) {
        try {
            Intent intent = new Intent(context, WatchlistAnalyticsActivity.class);
            UiHelper.putItemExtras(intent, "WATCHLIST", watchlist);

            BillingEntitlements.Feature feature = BillingEntitlements.Feature.WatchlistAnalytics;

            if (BillingEntitlements.isFeatureUnlocked(context, feature)) {
                PurchaseActivity.showFreeTrialIfEligible(context, feature, (isAllowed) -> startWatchlistIfAllowed(context, intent, isAllowed));
            } else {
                PurchaseActivity.openPurchaseScreen(context);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    protected Identifier[] getSeries(boolean forReset) {
        // The benchmark is included except for a reset.
        return getWatchlistSymbols(!forReset);
    }

    @Override
    protected String getHelpText() {
        return ContentEnvironment.riskHelpUrl;
    }

    @Override
    protected String getSubtitleText() {
        // The label is upper-cased. "N/A" is shown until setupContent has loaded a watchlist.
        return (watchlist == null) ? "N/A" : watchlist.getIdentifier().getLabel().toUpperCase();
    }

    @Override
    protected Identifier getNotesSeries() {
        return getWatchlistExtra();
    }

    @Override
    protected String getNotesTitle() {
        return "WATCHLIST";
    }

    @Override
    protected VisualizationFragment[] createStatistics() {
        VisualizationFragment components = new VisualizationFragment();
        VisualizationFragment.DisplayMode overviewMode = VisualizationFragment.DisplayMode.Overview_Mode;
        components.putArguments("Components", RiskReturnPanel.class, null, overviewMode);
        VisualizationFragment keyFinancials = new VisualizationFragment();
        keyFinancials.putArgumentsFull("Key Financials", KeyFinancials.class, null, FinancialStatistics.FinancialReport.RESOURCE_NAMES, overviewMode, true);
        return new VisualizationFragment[]{components, keyFinancials};
    }

    @Override
    protected String getTitleText() {
        return "Watchlist Analytics";
    }

    @Override
    protected void setupContent() {
        try {
            viewModel = new ViewModelProvider(this).get(WatchlistStore.WatchlistStoreOps.class);

            // The result may be null. In that case both parameters keep their defaults, which are
            // a null benchmark and a rate of 0.0.
            watchlist = (Watchlist.WatchlistSettings) viewModel.getSettings(getWatchlistExtra());

            if (watchlist != null)
                benchmark.setValue(watchlist.getBenchmark());

            if (watchlist != null)
                riskFreeRate.setValue(watchlist.getRiskFreeRate());

            // Runs whether or not a watchlist was found, so the benchmark can't be edited on this
            // screen.
            benchmark.setEnabled(false);
        } catch (Exception error) {
            error.printStackTrace();
            showError(getBaseContext(), "Error", error);
        }
    }

    @Override
    protected FinancialStatistics createFinancialData(ChartViewModel chartViewModel) {
        try {
            if (watchlist == null)
                return null;

            // The request includes the benchmark, but the statistics are built from the securities
            // without it (getWatchlistSymbols(false)).
            Identifier[] securities = getWatchlistSymbols(true);
            chartViewModel.getDatasetCache().loadDatasetsAsync(securities);

            boolean frozen = dividendAdjustment.getBoolean();
            double riskFreeRate = this.riskFreeRate.getDouble();

            DataSeries[] identifiers = chartViewModel.getSeriesFor(getWatchlistSymbols(false));
            // The benchmark is read from the watchlist, not from the parameter.
            // onParametersChanged copies the parameter into the watchlist, which keeps the two in
            // step.
            DataSeries benchmarkSeries = chartViewModel.getDatasetCache().getPrimarySeries(watchlist.getBenchmark());

            applyDividendsAndSplits(chartViewModel.getDatasetCache(), identifiers);
            applyDividendsAndSplits(chartViewModel.getDatasetCache(), benchmarkSeries);

            FinancialStatistics statistics = new FinancialStatistics(identifiers, benchmarkSeries, riskFreeRate, frozen);

            DateRange dateRange = (DateRange) timeFrame.getValue();

            if (dateRange != null)
                statistics.applyRange(dateRange.getStart(), dateRange.getEnd());

            // With no time frame chosen, updateTimeFrame derives one from the security series.
            // When a frame is set, it is applied to the statistics instead.
            if (dateRange == null)
                updateTimeFrame(identifiers);

            return statistics;
        } catch (Exception error) {
            error.printStackTrace();
            showError(WatchlistAnalyticsActivity.this, "Error", error);
            return null;
        }
    }

    @Override
    protected void onParametersChanged() {
        try {
            // Parameter values are written back and saved only when a watchlist was loaded.
            if (watchlist != null) {
                watchlist.setBenchmark((Identifier) benchmark.getValue());
                watchlist.setRiskFreeRate(riskFreeRate.getDouble());
                WatchlistStore.WatchlistStoreOps.save(watchlist);
            }

            DataSeries benchmarkSeries = (watchlist == null) ? null : super.viewModel.getDatasetCache().getPrimarySeries(watchlist.getBenchmark());

            // A benchmark series that exists but holds no data triggers a forced load of that
            // single identifier.
            if (benchmarkSeries != null && benchmarkSeries.isEmpty())
                loadChartData(true, getSeriesNames(), benchmarkSeries.getIdentifier());
        } catch (Exception error) {
            error.printStackTrace();
            showError(getBaseContext(), "Error", error);
        }
    }

    /**
     * Returns the watchlist securities as passed through ChartViewModel.filterExisting. The
     * benchmark is appended only when one is set and withBenchmark is true. For example,
     * securities [A, B] with benchmark X give [A, B, X] when withBenchmark is true, and [A, B]
     * otherwise.
     */
    protected Identifier[] getWatchlistSymbols(boolean withBenchmark) {
        if (watchlist == null)
            return new Identifier[0];

        Identifier[] identifiers = ChartViewModel.filterExisting(watchlist.getSecurities());

        if (watchlist.getBenchmark() != null && withBenchmark)
            return (Identifier[]) ArrayDataType.concat(identifiers, new Identifier[]{watchlist.getBenchmark()});

        return identifiers;
    }
}
