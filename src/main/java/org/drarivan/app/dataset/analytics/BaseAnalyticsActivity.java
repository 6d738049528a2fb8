/*
 * Base screen for analytics activities: it builds a tabbed chart UI, loads dataset series in the
 * background and gives one prepared FinancialStatistics object to every visualization tab.
 * Subclasses supply the series, the statistics fragments and the financial data. onCreate wires
 * the views, creates a BackgroundDataLoader whose callbacks drive the progress bar and status
 * line, and ends by calling clearChart. clearChart starts a thread that runs processData, which
 * builds the data, attaches per-series reports, stores the result in the view model under
 * "INPUT_DATA" and hands it to each fragment. The loader's onEnd calls clearChart again, so every
 * finished load is processed once more.
 */
package org.drarivan.app.dataset.analytics;

import app.params.Parameter;
import app.params.ParameterContainer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;

import app.dataset.Dataset;
import app.dataset.NamedSeries;
import time.DateRange;
import app.model.Identifier;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.app.statistics.BackgroundDataLoader;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.VisualizationFragment;

/**
 * The overridden getSeries, getChartOptions, loadChartData, clearChart, attachFragment and
 * onResult are what the two implemented interfaces ask of this activity.
 */
public abstract class BaseAnalyticsActivity extends androidx.appcompat.app.AppCompatActivity implements StatisticsUtils.ResultListener, BackgroundDataLoader.ChartHost
{
    /**
     * View model with requested statistics and loaded data
     */
    protected ChartViewModel viewModel;

    /**
     * Visualization fragments fed with the prepared financial data.
     */
    private VisualizationFragment[] statistics;

    /**
     * Main UI
     */
    protected ViewPagerContentManager contentManager;
    /**
     * Indeterminate while loading; it is only changed through setLoading, which posts the change
     * to the view.
     */
    protected ProgressBar progressBar;
    /**
     * Status line shown during downloads; setStatus does nothing while this is null.
     */
    protected TextView statusView;
    protected ViewPagerContentManager.ModifiedViewPager viewPager;
    private TabLayout tabLayout;
    protected Menu menu;
    /**
     * Created in onCreate on the main thread, so the alerts and toasts posted from worker threads
     * run on the main thread.
     */
    protected Handler handler;

    /**
     * Queue for load requests; loadChartData and updateStatistics both enqueue here.
     */
    protected BackgroundDataLoader updater;
    /**
     * Optional extra listener; every loader callback updates this activity's UI first, then
     * forwards to it if set.
     */
    protected BackgroundDataLoader.LoadListener updateListener;

    /**
     * Models for dialog
     */
    protected ParameterContainer portfolio = new ParameterContainer("Portfolio");
    protected String parametersKey = portfolio.setParameterName("p", "Parameters");
    /**
     * Holds a DateRange once set; the value starts null, so getDateRange returns null until
     * setDateRange or updateTimeFrame stores a range.
     */
    protected Parameter timeFrame = portfolio.addParameter("p:range", "Time Frame", DataTypes.integerType, null);
    protected Parameter dividendAdjustment = portfolio.addParameter("p:dividends", "Dividend Adjustment", DataTypes.bigDecimalType, true);

    /**
     * Whether the first statistics update has already been requested
     */
    protected boolean dataPrepared = false;

    /**
     * Creates and calculates statistics data
     * @param viewModel ChartViewModel
     * @return FinancialStatistics
     */
    protected abstract FinancialStatistics createFinancialData(ChartViewModel viewModel);

    /**
     * Should return the sequence of statistics to be calculated with
     * this analytics activity.
     * @return VisualizationFragment[]
     */
    protected abstract VisualizationFragment[] createStatistics();

    /**
     * The base class always calls this with false.
     */
    protected abstract Identifier[] getSeries(boolean initialize);
    /**
     * Used by updateStatistics as the update options for the loader.
     */
    protected abstract String[] getSeriesNames();
    @Override
    public Identifier[] getSeries() { return getSeries(false); }

    /**
     * Called after the parameters were confirmed in the dialog
     */
    protected abstract void onParametersChanged();

    /**
     * The whole setup sits in one try block, so any failure shows an alert with the exception text
     * and skips the remaining steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            handler = new Handler();
            super.onCreate(savedInstanceState);
            // The theme is set before setContentView so the inflated layout uses it.
            final int theme = AppSettings.getThemeStyle(this, false);
            setTheme(theme);
            setContentView(R.layout.common_chart);
            Toolbar topToolbar = findViewById(R.id.chartToolbar);
            viewPager = findViewById(R.id.viewpager);
            tabLayout = findViewById(R.id.tabs);
            progressBar = findViewById(R.id.chartLoading);
            statusView = findViewById(R.id.chartStatus);
            // Needs viewPager and tabLayout, so it must come after the findViewById calls.
            contentManager = new ViewPagerContentManager(this, viewPager, tabLayout);

            setSupportActionBar(topToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            tabLayout.setupWithViewPager(viewPager);

            // ViewModelProvider returns the same ChartViewModel for this activity across
            // configuration changes, so loaded data survives them.
            viewModel = new ViewModelProvider(this).get(ChartViewModel.class);
            updater = new BackgroundDataLoader(viewModel, new BackgroundDataLoader.LoadListener() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setStatus("Updating data...", true);
                    if(updateListener != null)
                        updateListener.onStart();
                }

                @Override
                public void onEnd() {
                    setLoading(false);
                    setStatus(null, false);
                    // Rebuilds the statistics from the data that has just been loaded.
                    clearChart();
                    if(updateListener != null)
                        updateListener.onEnd();
                }

                @Override
                public void onError(Exception e) {
                    showError(BaseAnalyticsActivity.this, "Unable to update.", e);
                    if(updateListener != null)
                        updateListener.onError(e);
                }

                @Override
                public void onSeriesLoaded(Identifier updatedSeries, String requestId) {
                    setStatus("Updating of " + updatedSeries.getId(), true);
                    if(updateListener != null)
                        updateListener.onSeriesLoaded(updatedSeries, requestId);
                }

                @Override
                public void onSeriesError(Identifier requestedSeries, String requestId, Exception error) {
                    // Per-series failures are reported against the pager view rather than as an
                    // alert.
                    DatasetManager.showUpdateError(viewPager, requestedSeries, requestId, error);
                    if(updateListener != null)
                        updateListener.onSeriesError(requestedSeries, requestId, error);
                }
            });

            // Runs before the header is set and before any tab is added.
            setupContent();
            setHeader(getTitleText(), getSubtitleText());

            // Extra tabs go into group "1" ahead of the statistics tabs, so tab indices count them
            // first.
            for(ViewPagerContentManager.TabHolder tabHolder : getExtraTabs())
                contentManager.addItem(String.valueOf(1), tabHolder.getFragment(), tabHolder.getTabInfo().getLabel(), 0);

            statistics = createStatistics();
            for(VisualizationFragment fragment : statistics)
                contentManager.addItem(String.valueOf(1), fragment, fragment.getLabel(), 0);

            contentManager.show(String.valueOf(1));
            if(getIntent() != null) {
                // A caller can choose the starting tab with the SELECTED_FRAGMENT extra; the
                // default is the first tab.
                int index = getIntent().getIntExtra("SELECTED_FRAGMENT", 0);
                viewPager.setCurrentItem(index);
            }

            // Starts the first processing pass, which also requests the first data update.
            clearChart();
        }
        catch(Exception e) {
            UiHelper.showAlert(this, "Error", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * By default there are no extra tabs; override this to put tabs in front of the statistics.
     */
    protected ViewPagerContentManager.TabHolder[] getExtraTabs() {

        return new ViewPagerContentManager.TabHolder[0];
    }

    @Override
    public ChartViewModel.DatasetCache getChartOptions() {

        return viewModel.getDatasetCache();
    }

    public ChartViewModel getViewModel() {

        return viewModel;
    }

    /**
     * The stored value is cast directly, so it must be a DateRange or null.
     */
    protected DateRange getDateRange() {

        return (DateRange)timeFrame.getValue();
    }

    /**
     * Sets up the content of the activity before the tabs are added
     */
    protected abstract void setupContent();

    /**
     * Only the exception message is shown, and it may be null.
     */
    public void showError(Context context, String title, Exception e)
    {
        showErrorMessage(context, title, e.getMessage());
    }

    /**
     * Posted through handler, so worker threads may call this.
     */
    public void showErrorMessage(Context context, String title, String details)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UiHelper.showAlert(context, title, details);
            }
        });
    }

    /**
     * An empty series list means all of the subclass's series; the update options are passed on
     * exactly as given.
     */
    @Override
    public void loadChartData(boolean isManual, String[] updateOptions, Identifier... series) {

        if(series.length == 0)
            series = getSeries(false);

        updater.enqueue(isManual, updateOptions, series);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setUpdateListener(BackgroundDataLoader.LoadListener handler) {

        updateListener = handler;
    }

    /**
     * Posted to the progress bar so it can be called from worker threads.
     */
    public void setLoading(final boolean active)
    {
        progressBar.post(()->
                setProgressVisible(active));
    }

    public void setHeader(String header, String subtitle) {

        // With index fixed at 0 the header is limited to one line.
        final int index = 0;
        TextView textHeader = findViewById(R.id.statusHeader);
        TextView textSubtitle = findViewById(R.id.statusSubtitle);

        textHeader.setMaxLines(index + 1);
        textHeader.setText(header);
        textSubtitle.setText(subtitle);
    }

    /**
     * An existing range object is changed in place; a new one is made only when none is stored,
     * and then setDates repeats the same dates.
     */
    protected void setDateRange(Date start, Date end) {

        DateRange range = getDateRange();
        if(range == null) {
            range = new DateRange(start, end);
        }
        range.setDates(start, end);

        timeFrame.setValue(range, false);
    }

    /**
     * Series that are not TimeSeries are ignored. The first non-null range found becomes the
     * accumulator, and each later non-null range is passed to its include. If no range is found,
     * the time frame is set back to null.
     */
    protected void updateTimeFrame(final DataSeries... data) {

        DateRange range = null;
        for(DataSeries series : data) {
            if(series instanceof TimeSeries) {
                DateRange t = ((TimeSeries)series).getDateRange();
                // When range has just been set to t, include is called with t itself.
                if(range == null)
                    range = t;
                if(range != null && t != null)
                    range.include(t);
            }
        }
        if(range != null) {
            range.setRange(range.getStart(), range.getEnd());
        }

        timeFrame.setValue(range, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Everything the superclass wrote is removed, so a recreated activity receives an empty
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        state.clear();
    }

    /**
     * On confirm, the subclass reacts to the new parameters before the data is processed again.
     */
    public void showParameterDialog()
    {
        ParameterPanel.ParameterDialogCallback callback = new ParameterPanel.ParameterDialogCallback() {
            @Override
            public void onConfirm() {

                onParametersChanged();
                clearChart();
            }
        };

        ParameterPanel.createOkDialog(this, "Risk Analytics", portfolio.getSets(), null, callback).show();
    }

    /**
     * Each call starts a new thread that runs processData, so processing never runs on the main
     * thread.
     */
    @Override
    public void clearChart()
    {
        new Thread(()->
                processData()).start();
    }

    public void showMessage(final String message)
    {
        handler.post(()->
            showToast(message));
    }

    private void showToast(final String message)
    {
        Toast.makeText(BaseAnalyticsActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private void setProgressVisible(boolean active) {

        progressBar.setIndeterminate(active);
        progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a fragment that has chart data but no key in its view model gets the shared input.
     * Nothing happens if processData has not stored "INPUT_DATA" yet.
     */
    @Override
    public void attachFragment(VisualizationFragment fragment) {
        if(fragment.getChartData() != null && fragment.getViewModel().toKey() == null) {
            FinancialStatistics stats = (FinancialStatistics) viewModel.options.get("INPUT_DATA");
            if(stats != null)
                fragment.setDataAsync(stats);
        }
    }

    /**
     * Static and synchronized, so calls from different threads run one at a time. Only OhlcvSeries
     * are adjusted, using the DIVIDENDS and SPLITS series of the dataset the cache creates for
     * their identifier. Null series, a null cache or a missing dataset skip the entry, and an
     * exception is printed without stopping the loop.
     */
    public static synchronized void applyDividendsAndSplits(ChartViewModel.DatasetCache options, DataSeries... series) {

        for (int i = 0; i < series.length; i++) {
            if (series[i] == null)
                continue;

            if (options == null)
                continue;

            Dataset dataset = options.create(series[i].getIdentifier());
            if (dataset == null)
                continue;

            NamedSeries namedDividends = dataset.getSeries("DIVIDENDS");
            NamedSeries namedSplits = dataset.getSeries("SPLITS");
            if (series[i] instanceof OhlcvSeries) {

                try {
                    if (namedDividends instanceof DataSeries) {
                        ((OhlcvSeries) series[i]).loadDividends((DataSeries)namedDividends, true);
                    }

                    if (namedSplits instanceof DataSeries) {
                        ((OhlcvSeries) series[i]).loadSplits((DataSeries)namedSplits, true);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When downloading is false the view is hidden; a null status clears the text.
     */
    public void setStatus(final String status, final boolean downloading) {

        if(statusView == null)
            return;

        statusView.post(new Runnable() {
            @Override
            public void run() {
                statusView.setVisibility(downloading ? View.VISIBLE : View.GONE);
                statusView.setText(status);
            }
        });
    }

    /**
     * Shows the result in a new full-mode fragment in the chart frame. The "OVERVIEW" back-stack
     * entry makes Back return to the tabs.
     */
    @Override
    public void onResult(Class testClass, SeriesTable result)
    {
        VisualizationFragment fragment = new VisualizationFragment();
        fragment.putArguments("-", testClass, result, VisualizationFragment.DisplayMode.Full_Mode);

        //create optional fragment to display chart result
        getSupportFragmentManager().beginTransaction().replace(R.id.chartFrame, fragment)
                .addToBackStack("OVERVIEW")
                .commit();
    }

    public void updateInBackground(boolean isManual, boolean reloadData, Identifier... data)
    {
        Thread thread = new Thread(()->
            updateData(reloadData, data, isManual));

        thread.start();
    }

    /**
     * When reloadData is true, datasets are loaded before the statistics update is enqueued;
     * exceptions are only printed.
     */
    private void updateData(boolean reloadData, Identifier[] series, boolean isManual) {

        try
        {
            if(reloadData) {
                setLoading(true);
                viewModel.getDatasetCache().loadDatasetsAsync(series);
                setLoading(false);
            }
            updateStatistics(isManual, series);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty series list means all of the subclass's series.
     */
    public void updateStatistics(boolean isManual, Identifier... series)
    {
        // Unlike loadChartData, the update options here are always the subclass's series names.
        String[] updateOptions = getSeriesNames();
        if(series.length == 0)
            series = getSeries(false);

        updater.enqueue(isManual, updateOptions, series);
    }

    /**
     * Runs on a worker thread started by clearChart; all UI changes go through posting helpers.
     */
    private void processData() {

        try
        {
            setLoading(true);
            setStatus("Preparing data...", true);
            // May return null; attachSeriesData then returns at once and the fragments are not
            // updated.
            FinancialStatistics financialData = createFinancialData(viewModel);
            attachSeriesData(financialData, viewModel.getDatasetCache());

            // The first pass enqueues a manual update of all series. The loader's onEnd then calls
            // clearChart again, and because the flag is already set the update is not requested a
            // second time.
            if(!dataPrepared) {
                updateStatistics(true);
                dataPrepared = true;
            }
            if(financialData != null && statistics != null) {
                viewModel.options.put("INPUT_DATA", financialData);
                for (VisualizationFragment fragment : statistics) {
                    // The status is set again for each fragment while its data is handed over.
                    setStatus("Processing data...", true);
                    fragment.setDataAsync(financialData);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            showError(this, "Unable to process data.", e);
        }
        finally {
            // Runs on success and on error, so the progress bar and status are always reset.
            setLoading(false);
            setStatus(null, false);
        }
    }

    /**
     * Builds one report per price-return series, in the same order, from the dataset created for
     * that series' axis. An entry whose creation throws is left null in the array.
     */
    public static void attachSeriesData(FinancialStatistics stat, ChartViewModel.DatasetCache options) {

        if(stat == null)
            return;

        SeriesTable.TimeSeries[] list = stat.getPriceReturns();
        FinancialStatistics.FinancialReport[] reports = new FinancialStatistics.FinancialReport[list.length];
        for(int i = 0; i < list.length; i++) {
            try
            {
                Dataset dataset = options.create(list[i].getAxis());
                reports[i] = new FinancialStatistics.FinancialReport(dataset);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        stat.setReports(reports);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analytics, menu);
        // Kept so subclasses can reach the inflated menu items.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh enqueues a manual update, settings opens the parameter dialog, and help and
        // notes start their own activities.
        switch(item.getItemId()) {
            case R.id.menu_updates:
                updateStatistics(true);
                return true;
            case R.id.menu_settings:
                showParameterDialog();
                return true;
            case R.id.menu_help:
                WebViewActivity.start(this, "Help", getHelpText(), true);
                return true;
            case R.id.menu_notes:
                NotesManagerFragment.NotesActivity.startNotesActivity(this, getNotesTitle(), getNotesSeries());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passed to WebViewActivity when help is chosen from the menu.
     */
    protected abstract String getHelpText();
    protected abstract String getTitleText();
    protected abstract String getSubtitleText();
    /**
     * Together with getNotesSeries, passed to the notes activity from the menu.
     */
    protected abstract String getNotesTitle();
    protected abstract Identifier getNotesSeries();

    /**
     * Up navigation behaves the same as the Back button.
     */
    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();

        return true;
    }
}
