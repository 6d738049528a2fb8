/*
 * Shows a dataset's overview page: the dataset chart, a statistics plot of its primary series, a
 * scrolling toolbar and summary tables. The series comes from the dataset cache through the id in
 * the fragment arguments. buildVisualization wraps it in a SeriesTable, the shared
 * StatisticsViewModel turns that into an analysis (a Plot), and displayVisualization puts the
 * plot's chart, the toolbar and the summary panels into the DataLoadingLayout. The arguments also
 * store the series size at the last build, so showing the page again rebuilds the plot when rows
 * have arrived since. The toolbar buttons and the background load all lead to showVisualization.
 */
package org.drarivan.app.dataset.overview;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import chart.Chart;

import java.util.Arrays;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.Transform;

import app.model.Identifier;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.data.layouts.DataLoadingLayout;
import org.drarivan.app.components.data.tables.ExpandableTable;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.StatisticsViewModel;

import app.params.Parameter;
import app.params.ParameterListener;
import app.params.ParameterSet;

import app.stats3.BoxPlotChart;
import app.stats3.EmpiricalDistributionChart;
import app.stats3.HistogramChart;
import app.stats3.SummaryStatistics;
import app.stats3.SymmetryPlot;

public class OverviewFragment extends androidx.fragment.app.Fragment implements ViewPagerContentManager.TouchInterceptor {

    private DataLoadingLayout contentLayout;
    private UiHelper.ButtonBar toolbar;
    /**
     * Icon-only button; displayVisualization shows it only when the current analysis has parameter
     * sets.
     */
    private TextView parameterButton;
    private ChartViewModel chartViewModel;
    private StatisticsViewModel statisticsViewModel;

    /**
     * Set at the end of onCreateView, even after a failure there, so setUserVisibleHint does
     * nothing until a layout exists.
     */
    private boolean viewCreated = false;

    /**
     * Parallel to plotClasses: the name at index i labels the chart class at index i in the choice
     * dialog, so both arrays must keep the same order and length.
     */
    private final String[] plotNames = new String[]{"Simple Plot", "Histogram", "Empirical Distribution", "Symmetry Plot", "Box Plot"};
    private final Class[] plotClasses = new Class[]{SummaryStatistics.class, HistogramChart.class, EmpiricalDistributionChart.class, SymmetryPlot.class, BoxPlotChart.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        try {
            // get view models
            this.chartViewModel = (ChartViewModel) new ViewModelProvider(requireActivity()).get(ChartViewModel.class);
            this.statisticsViewModel = (StatisticsViewModel) new ViewModelProvider(requireActivity()).get(StatisticsViewModel.class);

            // create objects
            this.contentLayout = new DataLoadingLayout(this.getContext());
            this.toolbar = new UiHelper.ButtonBar(this.getContext(), true);
            this.toolbar.setGravity(Gravity.LEFT);
            // the bar scrolls, so a fourth button (Parameter) is reachable whole on narrow screens
            HorizontalScrollView toolbarStrip = new HorizontalScrollView(this.getContext());
            toolbarStrip.setFillViewport(true);
            // The strip, not the bar itself, is what displayVisualization adds to the layout,
            // reaching it through toolbar.getParent().
            toolbarStrip.addView(this.toolbar);

            // create toolbar
            setupToolbar();

            // the dataset's chart, whose "Open Chart" header opens the chart screen
            contentLayout.createOverviewChart(ChartViewModel.datasetFromBundle(getArguments()), this, chartViewModel,
                    (StatisticsUtils.ResultListener) requireActivity());

            // show visualization or progress bar
            Plot analysis = statisticsViewModel.getAnalysis();

            // An analysis already held by the view model is redrawn without rebuilding. Otherwise
            // the progress bar stays until setUserVisibleHint or the background load builds one.
            if (analysis != null) {
                refreshVisualization(false);
            } else {
                contentLayout.setProgressBarStatus(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            UiHelper.showAlert(this.getContext(), "Unable to load layout.", ex.getMessage());
        }

        viewCreated = true;
        return contentLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        try {
            if (isVisibleToUser && viewCreated) {
                // register data listener
                // Before the rebuild below: a series still empty here is loaded and rebuilt when its
                // load ends; one that the overview chart's load fills meanwhile is read whole by the
                // rebuild, whose series lock waits while rows come in.
                registerDataListener();

                // Rebuilds when the size stored by the last showVisualization differs from the
                // current size, e.g. 0 stored and 250 rows now after a load, or when no analysis
                // exists. A missing key reads as 0, so an empty series is not rebuilt while an
                // analysis exists.
                if (getArguments().getInt("SERIES_SIZE", 0) != getSeriesSize() || statisticsViewModel.getAnalysis() == null) {
                    showVisualization(null, null, true, true);

                    if (contentLayout != null)
                        contentLayout.setProgressBarStatus(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onTouchIntercept(MotionEvent ev) {
        // The layout decides whether the touch falls on its chart.
        return contentLayout.isTouchOnChart((ev));
    }

    // methods
    private void registerDataListener() {
        // register data listener
        try {
            Identifier selectedId = ChartViewModel.datasetFromBundle(getArguments());
            DataSeries series = getSelectedSeries();

            // Only an empty series starts a load; a series that already has rows is drawn straight
            // from the cache. The callback ignores the id and names it gets and rebuilds the whole
            // visualization.
            if (selectedId != null && series != null && series.isEmpty2()) {
                contentLayout.loadInBackground(new DataLoadingLayout.LoadCallback() {
                    @Override
                    public void onLoaded(Identifier id, String... names) {
                        OverviewFragment.this.onDataChanged();
                    }
                }, chartViewModel, selectedId, series.getName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private SeriesTable buildVisualization() {
        // get series
        DataSeries series = getSelectedSeries();

        // The chosen transform is kept in the plotType field, which the Transform button also
        // hands to its dialog. When both checks match, the OHLCV check runs last and wins. For any
        // other series the field keeps its earlier value, which starts as NoTransform.
        if (series instanceof TimeSeries) {
            plotType = new Transform.RateOfChange();
        }

        if (series instanceof OhlcvSeries) {
            plotType = new Transform.RateOfReturn();
        }

        // series table
        SeriesTable table = new SeriesTable();

        // Without a series the table stays empty.
        if (series != null) {
            table.addSeries(series, series.getDataColumn(), plotType);
        }

        return table;
    }

    private void setupToolbar() {
        // button bar
        toolbar.iconTint = R.attr.colorOnDark;
        toolbar.addDividerView(false, 2);

        // visualization button
        toolbar.addLabelButton(R.mipmap.ic_pie_chart, "Visualization", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // plot type choice dialog
                    UiHelper.showLabeledChoiceDialog(getContext(), "Visualization", plotClasses, plotNames, false,
                            new UiHelper.SelectionCallback() {
                                @Override
                                public void onSelected(Object[] choices) {
                                    // An empty selection leaves the current plot as it is;
                                    // otherwise only the first chosen class is used.
                                    if (choices.length == 0) {
                                        return;
                                    }

                                    Class choice = (Class) choices[0];
                                    // Passes the current table so a chosen transform is kept and
                                    // only the chart class changes; a null table makes
                                    // showVisualization build a fresh one.
                                    OverviewFragment.this.showVisualization(choice, statisticsViewModel.getVisualization(), true, true);
                                }
                            }).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        toolbar.addDividerView(false, 4);

        // transform button
        toolbar.addLabelButton(R.mipmap.ic_trending_up, "Transform", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog gets the current series, transform and chart class. Its result
                    // carries both a chart class and a table, and these replace the analysis.
                    StatisticsUtils.showInputDataDialog(new DataSeries[]{getSelectedSeries()},
                            plotType, getContext(), getParentFragmentManager(), statisticsViewModel.getAnalysisClass(),
                            new StatisticsUtils.ResultListener() {
                                @Override
                                public void onResult(Class chartClass, SeriesTable visualization) {
                                    showVisualization(chartClass, visualization, true, true);
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        toolbar.addDividerView(false, 4);

        // view button
        toolbar.addLabelButton(R.mipmap.ic_view_list, "View Data", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The data shown is the series held by the first chart of the current
                    // analysis.
                    DataSeries[] selectedData = ChartViewModel.extractSeries(getSelectedData());
                    UiHelper.showTableDialog(getContext(), selectedData).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        toolbar.addDividerView(false, 4);

        // parameter button
        parameterButton = toolbar.addLabelButton(R.mipmap.ic_edit, null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Plot plot = statisticsViewModel.getAnalysis();

                    // With no analysis there are no parameters to edit, so the tap is ignored.
                    if (plot == null) {
                        return;
                    }

                    ParameterPanel.createOkDialog(getContext(), "Parameter",
                            plot.getSets(), new ParameterListener() {
                                @Override
                                public void onValueChanged(Parameter param, Object oldValue, Object newValue) {
                                    // Each value change redraws the same plot without creating a
                                    // new analysis, so the edited parameter sets stay the ones
                                    // shown.
                                    displayVisualization(plot, true);
                                }
                            }, null).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the first chart of the current analysis.
     */
    private Chart getSelectedData() {
        Plot plot = statisticsViewModel.getAnalysis();
        // Assumes the plot holds at least one chart; an empty array throws.
        return plot == null ? null : plot.getDatasets()[0];
    }

    private DataSeries getSelectedSeries() {
        Identifier selectedId = ChartViewModel.datasetFromBundle(getArguments());

        if (selectedId == null) {
            return null;
        }

        // Only the dataset's primary series is analysed.
        return chartViewModel.getDatasetCache().getPrimarySeries(selectedId);
    }

    private int getSeriesSize() {
        DataSeries series = getSelectedSeries();

        // No series for the selected id counts as an empty series.
        if (series == null) {
            return 0;
        }

        try {
            // The size is read while holding the series write lock, so it is not taken in the
            // middle of a load that is writing rows.
            series.getWriteLock().lock();
            return series.size();
        } finally {
            series.getWriteLock().unlock();
        }
    }

    /**
     * Transform applied whenever buildVisualization makes a new table; see that method for how it
     * changes.
     */
    private Transform plotType = new Transform.NoTransform();

    private void showVisualization(Class chartClass, SeriesTable visualization, boolean updateAnalysis, boolean displayAnalysis) {
        try {
            // Callbacks can arrive before onCreateView has set these fields, and then there is
            // nothing to draw into.
            if (statisticsViewModel == null || contentLayout == null) {
                return;
            }

            // get current analysis
            Plot analysis = statisticsViewModel.getAnalysis();

            // create analysis if necessary
            if (analysis == null || updateAnalysis) {
                // Defaults to a histogram and to a table built from the current series.
                statisticsViewModel.createAnalysis((chartClass == null ? HistogramChart.class : chartClass),
                        (visualization == null ? buildVisualization() : visualization));

                // refresh reference
                analysis = statisticsViewModel.getAnalysis();
            }

            if (analysis == null) {
                return;
            }

            // update series size
            getArguments().putInt("SERIES_SIZE", getSeriesSize());

            // display visualization
            displayVisualization(analysis, displayAnalysis);
        } catch (Exception ex) {
            ex.printStackTrace();

            // Errors raise an alert only when displayAnalysis is set; the refresh from
            // onCreateView passes false and only logs.
            if (displayAnalysis) {
                UiHelper.showAlert(this.getContext(), "Error", ex.getMessage());
            }
        }
    }

    private void refreshVisualization(boolean displayAnalysis) {
        // Redraws the existing analysis and creates one only when none exists.
        showVisualization(null, null, false, displayAnalysis);
    }

    public static OverviewFragment newInstance(Identifier id) {
        // create fragment
        OverviewFragment fragment = new OverviewFragment();

        // initialize bundle
        fragment.setArguments(ChartViewModel.datasetArgs(id));

        // return
        return fragment;
    }

    private void onDataChanged() {
        // show visualization
        showVisualization(null, null, true, true);
    }

    private void displayVisualization(Plot analysis, boolean displayAnalysis) {
        try {
            Chart chart = analysis.getDatasets()[0];
            StatisticsReport summary = analysis.getParent();
            ParameterSet[] params = analysis.getSets();

            // add chart
            contentLayout.addChartFromData("CHART", chart);

            // button bar
            this.contentLayout.addViewSized("TOOLBAR", (View) this.toolbar.getParent(), -1, -2);

            // show or hide parameter button
            parameterButton.setVisibility(params != null && params.length != 0 ? View.VISIBLE : View.GONE);

            // append input summaries
            DescriptiveSeries inputSummaries = summary.getInputVariables();

            if (inputSummaries != null && !inputSummaries.isEmpty2()) {
                addSummaryTable("Input Variable", inputSummaries, DescriptiveSeries.SummaryColumns.identityColumns, false);
            }

            // append summaries (display only for one series)
            DescriptiveSeries outputSummaries = summary.getDescriptiveOutput();

            if (outputSummaries != null && !outputSummaries.isEmpty2()) {
                // Only the first row is used for the range: its category value names the series
                // whose mean and standard deviation are read.
                String seriesName = String.valueOf(outputSummaries.getValue(KeyValueSeries.CATEGORY_COLUMN, 0));

                Double mean = outputSummaries.getDoubleValue(seriesName, DescriptiveSeries.SummaryColumns.meanColumn);
                Double stdev = outputSummaries.getDoubleValue(seriesName, DescriptiveSeries.SummaryColumns.standardDeviationColumn);

                // For histograms the chart range is limited to mean ± 4 standard deviations, e.g.
                // mean 10 and stdev 2.5 give 0 to 20. Other chart classes, or a missing value,
                // reset the range.
                if (mean != null && stdev != null &&
                        statisticsViewModel.getAnalysisClass() == HistogramChart.class) {
                    chart.getModel().setRange(
                            mean - 4 * stdev, mean + 4 * stdev);
                } else {
                    chart.getModel().resetRange();
                }

                // refresh chart
                chart.refreshLayout();

                // append summaries
                addSummaryTable("Central Tendency", outputSummaries, DescriptiveSeries.SummaryColumns.summaryColumns, true);
                addSummaryTable("Shape", outputSummaries, DescriptiveSeries.SummaryColumns.momentColumns, true);
                addSummaryTable("Dispersion", outputSummaries, DescriptiveSeries.SummaryColumns.dispersionColumns, true);
                addSummaryTable("Normality Test", outputSummaries, DescriptiveSeries.SummaryColumns.normalityColumns, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (displayAnalysis) {
                UiHelper.showAlert(this.getContext(), "Error", ex.getMessage());
            }
        }
    }

    public void addSummaryTable(String name, DescriptiveSeries series, Column[] fields, boolean upper) {
        // A null series adds no panel.
        if (series == null) return;

        // Gets a title only when upper is set; the panel is added under the plain name.
        ViewGroup group = ExpandableTable.createFilteredSeriesView(this.getContext(), series, Arrays.asList(fields),
                (upper ? name.toUpperCase() : null), 3, false);
        contentLayout.addViewPanel(name, group);
    }
}
