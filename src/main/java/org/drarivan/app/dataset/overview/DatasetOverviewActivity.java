/*
 * Shows one dataset, read from the launching intent, in four pager tabs and serves as the host
 * their charts call into. Data requests from the tabs go through loadChartData to a
 * BackgroundDataLoader that fills the shared ChartViewModel cache. When a load ends, the progress
 * bar is hidden and clearChart pushes the cached primary series to each registered
 * SeriesVisualizer tab. A follow-up analysis reported through onResult replaces the overview frame
 * with a full-size VisualizationFragment on the back stack.
 */
package org.drarivan.app.dataset.overview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.model.Identifier;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.statistics.BackgroundDataLoader;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.VisualizationFragment;

/**
 * Overview of one dataset in tabs: overview, risk metrics, key financials and financial
 * statements. Hosts the analyses opened from them and loads the data they ask for.
 */
public class DatasetOverviewActivity extends AppCompatActivity implements StatisticsUtils.ResultListener, BackgroundDataLoader.ChartHost {

    private Identifier identifier;
    private ChartViewModel viewModel;
    private BackgroundDataLoader loader;
    private ProgressBar progressBar;
    private ViewPagerContentManager contentManager;
    /**
     * Created with the activity, so it posts to the UI thread's looper; loader callbacks use it to
     * touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Holds only the risk metrics and key financials tabs, the ones clearChart feeds.
     */
    private final List<SeriesVisualizer> visualizers = new ArrayList<>();

    public static void start(Context context, Identifier dataset) {
        Intent intent = new Intent(context, DatasetOverviewActivity.class);
        // The dataset is stored under the DATASET key that onCreate reads back.
        UiHelper.putItemExtras(intent, "DATASET", dataset);
        context.startActivity(intent);
    }

    public static void start5(Context context, Identifier dataset) {
        start(context, dataset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and overlay are applied before super.onCreate so that every view inflated
        // afterwards uses them.
        setTheme(AppSettings.getThemeStyle(this, false));
        getTheme().applyStyle(R.style.ThemeOverlay_App_Overview, true);
        super.onCreate(savedInstanceState);
        // A failure while building the screen shows an alert instead of ending the activity, and
        // any field not yet assigned stays null.
        try {
            setContentView(R.layout.overview_stats);
            identifier = UiHelper.readItemFromBundle(getIntent().getExtras(), "DATASET");

            Toolbar toolbar = findViewById(R.id.overview_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(identifier.getId());
            progressBar = findViewById(R.id.overview_loading);

            viewModel = new ViewModelProvider(this).get(ChartViewModel.class);
            loader = new BackgroundDataLoader(viewModel, new BackgroundDataLoader.LoadListener() {
                @Override
                public void onStart() {
                    setLoading(true);
                }

                @Override
                public void onEnd() {
                    setLoading(false);
                    clearChart();
                }

                @Override
                public void onSeriesLoaded(Identifier taskId, String series) {
                }

                @Override
                public void onSeriesError(Identifier taskId, String series, Exception e) {
                    e.printStackTrace();
                }

                @Override
                public void onError(Exception e) {
                    // Posted through the handler so the alert is shown on the UI thread, whichever
                    // thread reports the error.
                    handler.post(() -> UiHelper.showAlert(DatasetOverviewActivity.this, "Unable to update.", e.getMessage()));
                }
            });

            ViewPagerContentManager.ModifiedViewPager pager = findViewById(R.id.overview_pager);
            TabLayout tabs = findViewById(R.id.overview_tabs);
            contentManager = new ViewPagerContentManager(this, pager, tabs);
            tabs.setupWithViewPager(pager);

            RiskMetricsFragment riskMetrics = RiskMetricsFragment.newInstance();
            KeyFinancialsFragment keyFinancials = KeyFinancialsFragment.newInstance();
            visualizers.add(riskMetrics);
            visualizers.add(keyFinancials);

            // All four tabs are added under group 1, which show then displays. The overview and
            // statements tabs get the identifier directly, while the other two get their data
            // through clearChart.
            contentManager.addItem("1", OverviewFragment.newInstance(identifier), "Overview", 0);
            contentManager.addItem("1", riskMetrics, riskMetrics.getLabel(), 0);
            contentManager.addItem("1", keyFinancials, keyFinancials.getLabel(), 0);
            contentManager.addItem("1", FinancialStatementsFragment.newInstance(identifier), "Financial Statements", 0);
            contentManager.show("1");

            // The pager marks its first page visible before the page's view exists; the page
            // gets the hint again once its view is there.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                    // Only fragments the pager's adapter has instantiated get the hint again, so
                    // other fragments of this manager are left alone.
                    if (f.getUserVisibleHint() && contentManager.getAdapter2().getInstantiatedFragments().contains(f)) {
                        f.setUserVisibleHint(true);
                    }
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(this, "Error", e.toString());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void setLoading(final boolean active) {
        // Routed through the handler, so the loader's onStart and onEnd may arrive on any thread.
        handler.post(() -> progressBar.setVisibility(active ? View.VISIBLE : View.GONE));
    }

    /** Feeds the dataset's primary series to the analysis tabs. */
    @Override
    public void clearChart() {
        for (SeriesVisualizer fragment : visualizers) {
            attachFragment(fragment);
        }
    }

    @Override
    public ChartViewModel.DatasetCache getChartOptions() {
        return viewModel.getDatasetCache();
    }

    @Override
    public void loadChartData(boolean useLiveData, String[] resources, Identifier... series) {
        // With no series named, the request falls back to this activity's one dataset.
        loader.enqueue(useLiveData, resources, series.length == 0 ? getSeries() : series);
    }

    @Override
    public Identifier[] getSeries() {
        return new Identifier[]{identifier};
    }

    @Override
    public void attachFragment(VisualizationFragment fragment) {
        // Only SeriesVisualizer fragments can turn a series into a table, so any other fragment is
        // ignored.
        if (!(fragment instanceof SeriesVisualizer)) {
            return;
        }
        // Nothing is shown until the cache holds the primary series, and a null table from the
        // visualizer also leaves the fragment as it was.
        DataSeries series = viewModel.getDatasetCache().getPrimarySeries(identifier);
        if (series != null) {
            SeriesTable table = ((SeriesVisualizer) fragment).createVisualization(series);
            if (table != null) {
                fragment.setDataAsync(table);
            }
        }
    }

    @Override
    public void onResult(Class plotClass, SeriesTable table) {
        VisualizationFragment fragment = new VisualizationFragment();
        fragment.putArguments("-", plotClass, table, VisualizationFragment.DisplayMode.Full_Mode);
        // replace swaps out whatever the overview frame holds, and the back-stack entry lets Back
        // restore it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.overview_frame, fragment)
                .addToBackStack("OVERVIEW")
                .commit();
    }
}
