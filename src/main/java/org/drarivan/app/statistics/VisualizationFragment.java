/*
 * Android fragment that builds a Plot from a SeriesTable and a model class stored in its
 * arguments, then shows it as a chart, a statistics data layout and a parameter panel depending on
 * the display mode. putArguments or putArgumentsFull has to run before the fragment is shown,
 * because onCreateView and getChartData read that bundle. getChartData creates the analysis once
 * in StatisticsViewModel, and refreshContent, posted to the handler, rebuilds the views from it
 * whenever a parameter changes. In full mode the bottom navigation swaps the content between data,
 * chart and parameter views. When the activity is a BackgroundDataLoader.ChartHost, the fragment
 * registers with it and can ask it to load chart data after a delay.
 */
package org.drarivan.app.statistics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import chart.Chart;

import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.Transform;

import app.model.Identifier;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.data.layouts.ContentScrollLayout;
import org.drarivan.app.components.data.layouts.StatisticsResultLayout;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.ui.ViewPagerContentManager;

import app.params.Parameter;
import app.params.ParameterListener;

/**
 * Fragment that shows a statistical visualization as chart, data and parameter views.
 */
public class VisualizationFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener, ViewPagerContentManager.TouchInterceptor {

    /**
     * new Handler() binds to the looper of the thread that creates it, so refreshContent and
     * loadSeriesDelayed run their work on that thread.
     */
    protected Handler handler = new Handler();
    protected View rootView;
    protected StatisticsViewModel viewModel;
    protected StatisticsUtils.ResultListener hostListener;

    protected ChartView chartView;
    protected UiHelper.ButtonBar toolbar; // UI
    protected TextView headerText;
    protected StatisticsResultLayout dataLayout;
    protected ParameterPanel parameterPanel;
    protected BottomNavigationView bottomNavigation;
    /**
     * Makes the visibility-triggered preload in setUserVisibleHint happen at most once per
     * instance.
     */
    private boolean preloadDone = false;

    /**
     * Keys of the arguments bundle; the saved tab uses the separate key NAVIGATION_ID.
     */
    public final String modelKey = "MODEL";
    public final String dataKey = "DATA";
    public final String displayModeKey = "DISPLAY_MODE";
    public final String labelKey = "LABEL";
    public final String resourcesKey = "RESOURCES";
    public final String preloadKey = "PRELOAD_CONTENT";

    public enum DisplayMode {
        Overview_Mode, Chart_Mode, Full_Mode;
    }

    /**
     * A missing mode defaults to Full_Mode; a name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private DisplayMode getDisplayMode() {
        return DisplayMode.valueOf(getArguments().getString(displayModeKey, DisplayMode.Full_Mode.name()));
    }

    public VisualizationFragment() {

    }

    /**
     * Used only in overview mode and appends buttons after the header label. Does nothing until
     * both a plot and the root view exist; the parameter button is added only when the plot has
     * parameter sets.
     */
    private void setupToolbar() {
        final Plot plot = getChartData();
        if (plot == null || rootView == null) {
            return;
        }

        toolbar.addDividerView(false, 2);

        // Add chart menu button for plot (sub-)charts
        TextView menuButton = toolbar.addLabelButton(2131165364, null, false, null);
        // A failure while building the chart submenu is printed, so the export and parameter
        // buttons are still added.
        try {
            Transform.NoTransform transform = new Transform.NoTransform();
            StatisticsUtils.createMenuWithSubmenus(menuButton, menuButton, chartView, transform, getParentFragmentManager(), hostListener);
        } catch (Exception e) {
            e.printStackTrace();
        }


        toolbar.addDividerView(false, 2);

        // Add export button
        toolbar.addLabelButton(2131165492, null, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reads the series from the chart currently on the canvas, so the table
                    // reflects whichever chart showChart last displayed.
                    DataSeries[] data = ChartViewModel.extractSeries(chartView.getCanvas().getChart());
                    UiHelper.showTableDialog(VisualizationFragment.this.getContext(), data).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Add parameter button
        if (plot.getSets().length != 0) {
            toolbar.addDividerView(false, 2);
            toolbar.addLabelButton(2131165483, null, false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Every value edited in the dialog triggers refreshContent, which rebuilds
                        // the plot views.
                        ParameterPanel.createOkDialog(getContext(), "Parameter", plot.getSets(), new ParameterListener() {
                            @Override
                            public void onValueChanged(Parameter param, Object oldValue, Object newValue) {
                                refreshContent();
                            }
                        }, null).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * chart may be null. The header is shown only when the plot has two or more charts; with a
     * single chart there is nothing to switch between, so it is hidden. The label falls back to
     * "N/A" when there is no chart or identifier.
     */
    private void showChart(Chart chart) {
        chartView.getCanvas().setChart(chart);
        Plot plot = getChartData();

        if (plot != null) {
            headerText.setVisibility(plot.getDatasets().length >= 2 ? View.VISIBLE : View.GONE);
        }

        if (chart == null || chart.getIdentifier() == null) {
            headerText.setText("N/A");
        } else {
            headerText.setText(chart.getIdentifier().getLabel());
        }
    }

    /**
     * Runs on a new thread: it stores the table in the arguments and in the view model, then posts
     * refreshContent so that the view work runs on the handler's thread. setLoading here is called
     * from that background thread.
     */
    public void setDataAsync(SeriesTable table) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setLoading(true); // async operation

                    // A table in the arguments takes precedence in getChartData when the analysis
                    // is created; onSaveInstanceState removes it again.
                    getArguments().putSerializable(dataKey, table); // Assign raw data to surrogate fragment bundle

                    if (viewModel != null) {
                        viewModel.setVisualization(table); // Assign (raw) data directly as visualization fallback
                    }

                    refreshContent(); // Build plots
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        task.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // hostListener stays null when the context does not implement ResultListener, and it is
        // passed on in that state to the chart view, the menus and the data layout.
        if (context instanceof StatisticsUtils.ResultListener) {
            hostListener = (StatisticsUtils.ResultListener) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(2131492923, container, false);
        handler = new Handler();

        try {
            // Get display-mode argument
            DisplayMode mode = getDisplayMode();
            // Only Overview_Mode uses the overview chart view; Chart_Mode and Full_Mode both use
            // Scientific.
            ChartView.ViewMode viewMode = (mode == DisplayMode.Overview_Mode) ? ChartView.ViewMode.Overview : ChartView.ViewMode.Scientific;

            // Reference layout views
            FrameLayout contentLayout = rootView.findViewById(R.id.content_layout);
            // Scoped to this fragment, so the analysis it holds outlives view recreation and
            // getChartData does not rebuild it.
            viewModel = new ViewModelProvider(this).get(StatisticsViewModel.class); // Instantiate view model

            // Init data/chart layout
            dataLayout = new StatisticsResultLayout(getContext());
            chartView = new ChartView(getContext(), viewMode, getParentFragmentManager(), hostListener);

            // Init tool panels
            parameterPanel = new ParameterPanel(getContext(), true);
            toolbar = new UiHelper.ButtonBar(getContext(), true);
            toolbar.setGravity(Gravity.LEFT);
            toolbar.iconTint = R.attr.colorTextPrimary;

            bottomNavigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(this);

            // Fetch data and refresh UI components
            refreshContent();

            // The refreshContent call above only posts its work, so the header label created below
            // already exists when showChart and showChartMenu run.
            toolbar.addDividerView(false, 2);

            // Add chart title widget / menu button
            headerText = toolbar.addLabelButton(2131165399, "N/A", false, null);

            // Create content (depending on selected with display mode)
            if (mode == DisplayMode.Overview_Mode) {
                // In overview mode the data layout is the only content; refreshContent inserts the
                // chart and the toolbar into it.
                bottomNavigation.setVisibility(View.GONE); // Hide bottom navigation

                setupToolbar();
                contentLayout.addView(dataLayout);
            }

            if (mode == DisplayMode.Chart_Mode) {
                bottomNavigation.setVisibility(View.GONE); // Hide bottom navigation

                // Show only chart
                contentLayout.addView(chartView);
                UiHelper.setVerticalPaddingDp(getContext(), 1.0f, chartView);
            }

            if (mode == DisplayMode.Full_Mode) {
                // Restores the tab saved in onSaveInstanceState. A value of 0 means nothing was
                // saved, so the chart tab becomes the default.
                int navigationId = (savedInstanceState != null) ? savedInstanceState.getInt("NAVIGATION_ID") : 0;

                bottomNavigation.setSelectedItemId(navigationId != 0 ? navigationId : R.id.navigation_chart); // Force chart view as initial tab
                bottomNavigation.setVisibility(View.VISIBLE); // Show bottom navigation

                Plot plot = getChartData();

                if (plot != null) {
                    // Populate parameter panel
                    parameterPanel.populate(plot.getSets(), new ParameterListener() {
                        @Override
                        public void onValueChanged(Parameter param, Object oldValue, Object newValue) {
                            refreshContent();
                        }
                    });

                    // Tabs without content are removed: chart when there are no charts, data when
                    // the plot has no parent, parameters when there are no sets.
                    if (plot.getDatasets().length == 0) {
                        bottomNavigation.getMenu().removeItem(R.id.navigation_chart);
                    }

                    if (plot.getParent() == null) {
                        bottomNavigation.getMenu().removeItem(R.id.navigation_data);
                    }

                    if (plot.getSets().length == 0) {
                        bottomNavigation.getMenu().removeItem(R.id.navigation_parameter);
                    }
                }
            }
        } catch (Exception e) {
            // Any setup failure is printed and shown as an alert, yet the root view is still
            // returned and the host is still notified.
            e.printStackTrace();
            UiHelper.showAlert(getContext(), "Error", e.getMessage());
        }

        notifyHostReady();

        return rootView;
    }

    @Override public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Preloads once, on first visibility, when the preload argument is set. The extra table
        // list is empty, so only the argument resource names are used, and loadSeriesDelayed does
        // nothing if there are none.
        if (visible && !preloadDone) {
            if (shouldPreload()) {
                loadSeriesDelayed(1000, new String[0]);
                preloadDone = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the selected tab on each resume; outside Full_Mode switchView returns false
        // without changing anything.
        switchView(bottomNavigation.getSelectedItemId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("NAVIGATION_ID", bottomNavigation.getSelectedItemId());

        // Removes the raw table so it is not saved with the arguments; after recreation
        // getChartData falls back to the view model's visualization.
        getArguments().remove(dataKey); // Do not attempt to save raw data as state
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Switch view if selection changes
        if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
            return true;
        }

        return switchView(item.getItemId());
    }

    /**
     * Needs at least two charts. It lists each non-null chart by its label, or "Chart" when the
     * chart has no identifier, and selecting an entry renders that chart through showChart.
     * refreshContent calls it on every run with the header label as anchor.
     */
    public void showChartMenu(View widget) {
        try {
            Plot plot = getChartData();

            if (plot == null) {
                return;
            }

            Chart[] charts = plot.getDatasets();

            if (charts.length <= 1) {
                return;
            }

            UiHelper.PopupMenuHelper popup = new UiHelper.PopupMenuHelper(widget, widget, false);

            for (Chart chart : charts) {
                if (chart != null) {
                    popup.addItem(chart.getIdentifier() == null ? "Chart" : chart.getIdentifier().getLabel() ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            try {
                                popup.dismiss();

                                showChart(chart);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiHelper.showException(getContext(), e);
                            }
                            return true;
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a user-defined host callback implementation for the chart cache.
     */
    protected ChartViewModel.DatasetCache getChartCallback() {
        // Returns null when the activity is not a ChartHost.
        if (getActivity() instanceof BackgroundDataLoader.ChartHost) {
            return ((BackgroundDataLoader.ChartHost) getActivity()).getChartOptions();
        }

        return null;
    }

    public Chart getSelectedChart() {
        Plot plot = getChartData();
        // Always the plot's first chart: a choice made in showChartMenu changes only the canvas,
        // not this value.
        return plot != null && plot.getDatasets().length != 0 ? plot.getDatasets()[0] : null;
    }

    public String getLabel() {
        return getArguments().getString(labelKey, "N/A");
    }


    public String[] getResourceNames() {
        String[] values = getArguments().getStringArray(resourcesKey);
        // A missing resource list becomes an empty array, so callers can concatenate it without a
        // null check.
        return values == null ? new String[0] : values;
    }


    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        // Reports a touch as intercepted when it falls on the chart canvas or on a chart inside
        // the data layout.
        if (chartView != null && ContentScrollLayout.isEventInside(chartView.getCanvas(), event)) {
            return true;
        }

        return dataLayout.isTouchOnChart(event);
    }


    /**
     * Returns null until onCreateView sets viewModel. On the first call it creates the analysis
     * from the model class in the arguments and the arguments table, or the view model's
     * visualization if that table is absent. Later calls only read the cached analysis. Errors are
     * shown as an alert and null is returned.
     */
    public Plot getChartData() {
        try {
            if (viewModel == null) {
                return null;
            }

            if (viewModel.getAnalysis() == null) {
                SeriesTable visualization = ((SeriesTable) getArguments().get(dataKey)); // Use surrogate data

                viewModel.createAnalysis((Class) getArguments().get(modelKey), visualization == null ? viewModel.getVisualization() : visualization); // Generate plot
            }

            return viewModel.getAnalysis();
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(getContext(), "Error", e.getMessage());
        }

        return null;
    }

    public StatisticsViewModel getViewModel() {
        return viewModel;
    }

    public void putArguments(String label, Class model, SeriesTable data, DisplayMode mode) {
        // Passing null data makes getChartData fall back to the view model's visualization.
        putArgumentsFull(label, model, data /* null to load from ViewModel */,  new String[0], mode, false);
    }

    public void putArgumentsFull(String label, Class model, SeriesTable data, String[] resources, DisplayMode mode, boolean preloadContent) {
        // A fresh bundle replaces any earlier arguments, so every key is reset together. AndroidX
        // rejects setArguments once the fragment is added and its state is saved.
        setArguments(new Bundle()); // Pass raw data, model class and display mode argument to surrogate fragment instance
        getArguments().putSerializable(modelKey, model);
        getArguments().putSerializable(dataKey, data);
        getArguments().putString(displayModeKey, mode.name());
        getArguments().putString(labelKey, label);
        getArguments().putStringArray(resourcesKey, resources);
        getArguments().putBoolean(preloadKey, preloadContent);
    }

    public boolean shouldPreload() {
        return getArguments().getBoolean(preloadKey, false);
    }

    public void notifyHostReady() {
        // Called at the end of every onCreateView, including after a setup error, so a recreated
        // view registers again.
        if (getActivity() instanceof BackgroundDataLoader.ChartHost) {
            ((BackgroundDataLoader.ChartHost) getActivity()).attachFragment(this);
        }
    }

    public void setLoading(boolean show) {
        if (chartView != null) {
            // Does nothing before onCreateView creates the chart view.
            chartView.setProgressBarIndeterminate(show);
        }
    }


    /**
     * Acts only in Full_Mode with a plot and a root view. The return value tells
     * onNavigationItemSelected whether the tab change is accepted.
     */
    protected boolean switchView(int itemId) {
        Plot plot = getChartData();

        if (plot == null || rootView == null) {
            return false;
        }


        if (getDisplayMode() != DisplayMode.Full_Mode) {
            return false;
        }


        FrameLayout layout = rootView.findViewById(R.id.content_layout);
        switch (itemId) {
            case R.id.navigation_data:
                layout.removeAllViews();
                layout.addView(dataLayout);

                return true;
            case R.id.navigation_chart:
                // With no chart, the data tab is selected instead; setSelectedItemId routes
                // through onNavigationItemSelected, which shows the data layout.
                if (getSelectedChart() == null) {
                    bottomNavigation.setSelectedItemId(R.id.navigation_data);
                    return false;
                }

                layout.removeAllViews();
                layout.addView(chartView);

                return true;
            case R.id.navigation_parameter:
                if (plot.getSets().length == 0) {
                    return false;
                }

                layout.removeAllViews();
                layout.addView(parameterPanel);
                return true;
        }

        return false;
    }

    /**
     * Loads the series using the ChartView host and selected table name.
     * If host is unavailable, ignore.
     */
    protected void loadSeriesDelayed(long delay, String[] tables, Identifier... series) {
        // The activity is checked when the delay ends, so nothing loads if the fragment is no
        // longer attached to a ChartHost by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof BackgroundDataLoader.ChartHost) {
                    BackgroundDataLoader.ChartHost host = ((BackgroundDataLoader.ChartHost) getActivity());

                    // The argument resource names and the extra tables are combined into one list,
                    // and nothing is requested when the combined list is empty.
                    String[] resources = (String[]) ArrayDataType.concat(getResourceNames(), tables);

                    // Process selected source entities (only if we have table resources)
                    if (resources.length != 0) {
                        // Always requests live data for the given series.
                        host.loadChartData(true, resources, series);
                    }
                }
            }
        }, delay);
    }

    /**
     * Refreshes visualization contents on the handler thread. May be called multiple times.
     */
    public void refreshContent() {
        // Posting defers the work until onCreateView has returned and runs repeated calls in
        // order; each run clears and rebuilds the data layout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    setLoading(true);

                    Plot plot = getChartData(); // Create plot if data available
                    // An early return still passes through finally, so the loading indicator is
                    // cleared.
                    if (plot == null || rootView == null) {
                        return;
                    }

                    // Clear previous content
                    dataLayout.resetContent();
                    showChart(getSelectedChart()); // Render first chart
                    showChartMenu(headerText); // Add chart selection menu

                    // Show chart & toolbars in overview mode
                    if (getDisplayMode() == DisplayMode.Overview_Mode) {
                        dataLayout.showOverviewChart(chartView, hostListener);
                        // resetContent cleared the layout, so in overview mode the chart, toolbar
                        // panel and parameters are added again on every refresh.
                        dataLayout.getContentLayout().addViewPanel("TOOLBAR", toolbar);
                        dataLayout.showParameters(new ParameterListener() {
                            @Override
                            public void onValueChanged(Parameter param, Object oldValue, Object newValue) {
                                refreshContent();
                            }
                        }, plot.getAnnotations());

                        // A plot without charts leaves only the statistics and parameters visible.
                        if (getSelectedChart() == null) {
                            chartView.setVisibility(View.GONE); // Hide chart if no chart is available
                            toolbar.setVisibility(View.GONE); // Hide toolbar if no chart is available
                        }
                    }

                    // Runs in every display mode, after the overview-specific content has been
                    // added.
                    dataLayout.populate(plot.getParent(), hostListener); // Render stats overview
                    dataLayout.addToolbarActions(plot.getSeriesSpecs()); // Render plot actions

                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.showAlert(getContext(), "Error", e.getMessage());
                } finally {
                    // Clears the loading indicator after success, an early return or an error.
                    setLoading(false);
                }
            }
        });
    }
}
