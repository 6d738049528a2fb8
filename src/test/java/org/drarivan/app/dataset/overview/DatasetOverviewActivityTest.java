package org.drarivan.app.dataset.overview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.model.Identifier;
import app.model.KeyValueMap;
import app.stats3.SummaryStatistics;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.layouts.DataLoadingLayout;
import org.drarivan.app.components.data.layouts.SectionLayout;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.app.statistics.StatisticsViewModel;
import org.drarivan.app.statistics.VisualizationFragment;
import org.drarivan.standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** T6: a stored dataset's overview opens with its tabs, loads the series and shows its return histogram, risk metrics, key financials and statements. */
@RunWith(RobolectricTestRunner.class)
public class DatasetOverviewActivityTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void opensWithItsTabsAndShowsTheLoadedSeries() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        // picked from a search: the dataset is stored without data, then its overview opens
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        Suggestion pick = new Suggestion(new Identifier("YAHOO", "PROVIDER"), "AAPL", "Apple", null, record, false);
        try {
            DatasetManager.fetchAll(pick);
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            DatasetOverviewActivity.start(caller, pick.id);
            ActivityController<DatasetOverviewActivity> controller = Robolectric.buildActivity(DatasetOverviewActivity.class,
                    shadowOf(caller).getNextStartedActivity()).setup();
            DatasetOverviewActivity activity = controller.get();

            TabLayout tabs = activity.findViewById(R.id.overview_tabs);
            String[] titles = new String[tabs.getTabCount()];
            for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(tabs.getTabAt(i).getText());
            assertArrayEquals(new String[] {"Overview", "Risk Metrics", "Key Financials", "Financial Statements"}, titles);
            // the strip has the main screen tabs' background under its white titles and scrolls as theirs do
            assertEquals(activity.getColor(R.color.primary_light), ((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor());
            assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());

            // Overview: histogram of the rates of return of the loaded series
            StatisticsViewModel overview = new ViewModelProvider(activity).get(StatisticsViewModel.class);
            await(() -> overview.getVisualization() != null && overview.getVisualization().getSeriesAt(0).weights.length > 0);
            DataSeries prices = new ViewModelProvider(activity).get(ChartViewModel.class).getDatasetCache().getPrimarySeries(pick.id);
            // every return of the loaded prices, the last one as the analysis took it: in the stand-in's session the
            // live quotes of the overview's chart move the last price after the analysis is built
            double[] returns = overview.getVisualization().getSeriesAt(0).weights;
            int n = prices.size() - 1;
            assertEquals(n, returns.length);
            double sum = returns[n - 1];
            for (int i = 1; i < n; i++)
                sum += ((Number) prices.getValue(prices.getDataColumn(), i)).doubleValue() / ((Number) prices.getValue(prices.getDataColumn(), i - 1)).doubleValue() - 1;
            DescriptiveSeries summary = overview.getAnalysis().getParent().getDescriptiveOutput();
            assertEquals(sum / n, summary.getDoubleValue((String) summary.getValue(KeyValueSeries.CATEGORY_COLUMN, 0),
                    DescriptiveSeries.SummaryColumns.meanColumn), 1e-12);

            // Risk Metrics: the tab asks the host for its data and shows the report
            ((ViewPager) activity.findViewById(R.id.overview_pager)).setCurrentItem(1);
            VisualizationFragment risk = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof RiskMetricsFragment) risk = (VisualizationFragment) f;
            VisualizationFragment riskMetrics = risk;
            await(() -> riskMetrics.getChartData() != null && riskMetrics.getChartData().getParent().getEntries().size() > 0);
            assertTrue(riskMetrics.getChartData().getParent().getEntries().size() > 0);

            // Key Financials: the stand-in's key statistics and statements of the stock
            ((ViewPager) activity.findViewById(R.id.overview_pager)).setCurrentItem(2);
            VisualizationFragment keys = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof KeyFinancialsFragment) keys = (VisualizationFragment) f;
            VisualizationFragment keyFinancials = keys;
            await(() -> keyFinancials.getChartData() != null && keyFinancials.getChartData().getParent().getEntries().size() == 7);
            StringBuilder tables = new StringBuilder();
            for (Object e : keyFinancials.getChartData().getParent().getEntries())
                tables.append(((StatisticsReport.SeriesEntry) e).getSeries().getIdentifier().getLabel()).append('|');
            assertTrue(tables.toString(), tables.indexOf(": KEY-STATISTICS|") > 0 && tables.indexOf(": CASH-FLOW-QUARTERLY|") > 0);

            // Financial Statements: a section per statement
            ((ViewPager) activity.findViewById(R.id.overview_pager)).setCurrentItem(3);
            FinancialStatementsFragment statements = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof FinancialStatementsFragment) statements = (FinancialStatementsFragment) f;
            View page = statements.getView();
            await(() -> MarketWatchlistsTest.findText(page, "INCOME STATEMENT") != null);
            assertNotNull(MarketWatchlistsTest.findText(page, "BALANCE SHEET"));
            assertNotNull(MarketWatchlistsTest.findText(page, "EARNINGS"));

            activity.onResult(SummaryStatistics.class, new SeriesTable());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overview_frame) instanceof VisualizationFragment);

            // C1: the Overview tab heads with the dataset's chart, whose "Open Chart" opens the chart screen
            ((ViewPager) activity.findViewById(R.id.overview_pager)).setCurrentItem(0);
            View overviewPage = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof OverviewFragment) overviewPage = f.getView();
            ChartView chart = MarketWatchlistsTest.find(overviewPage, ChartView.class);
            await(() -> chart.getCanvas().getChart() != null);
            assertNotNull(chart.getCanvas().getChart().findDrawing(pick.id));
            // the histogram's toolbar keeps its label, not the random name of a chart without a template
            ChartView histogram = ((SectionLayout.ChartEntry) ((DataLoadingLayout) overviewPage).getContentLayout().getContentMap().get("CHART")).getChart();
            assertEquals(activity.getString(R.string.chart_template_chart), histogram.getChartTemplateButton().getText().toString());
            // at the default width "Open Chart" shows whole on one line beside the chart's buttons
            TextView header = (TextView) MarketWatchlistsTest.findText(chart, "Open Chart");
            assertEquals(1, header.getLineCount());
            assertTrue(header.getWidth() >= header.getPaint().measureText("Open Chart"));
            // the header ignores clicks within 4 s of the last, the first counted from boot
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            header.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChartingActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(pick.id, ChartViewModel.datasetFromBundle(opened.getExtras()));
            assertTrue(activity.isFinishing());
            // its live chart stops asking the stand-in for quotes
            controller.pause().stop().destroy();
        } finally {
            ContentEnvironment.removeKey(pick.id);
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
