/*
 * Loads named series for an identifier and shows each in a keyed slot of the content layout once
 * it arrives. A marker first gets an empty Space placeholder, while fetchSeries reads the cached
 * series on a new thread and posts applyResult to the main-thread handler, which picks a table,
 * list or watchlist by the series type. loadSeries and initSeries also refresh the dataset on
 * another thread; LoadListener posts the callback back to the UI thread, where runLoad repeats the
 * placeholder-and-fetch step with the refreshed data. Views are touched only on the main thread,
 * through the handler or the content layout's post.
 */
package org.drarivan.app.components.data.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.fragment.app.Fragment;

import java.util.Set;

import chart.Chart;
import app.dataset.Dataset;
import app.dataset.NamedSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.IdentifierSeries;
import lib.drarivan.datastructure.dataset.series.IndexSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import app.model.Identifier;

import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartToolbarController;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.statistics.StatisticsUtils.ResultListener;

public class DataLoadingLayout extends ContentScrollLayout
{
    public interface LoadCallback {
        void onLoaded(Identifier identifier, String... request);
    }

    public enum ContentType {Default, KeyValueTable, KeyValueList, DataTable}

    /**
     * Bound to the main looper so results fetched on worker threads reach views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DataLoadingLayout(Context context) {
        super(context);
    }

    /**
     * Each item is shown first from what the cache already holds and fetched again after
     * loadSeries has refreshed the dataset, so every item is fetched twice.
     */
    public void initSeriesList(final ChartViewModel viewModel, final Identifier identifier, String... request) {
        try
        {
            for(String requestItem:request)
            {
                showPlaceholder(identifier, requestItem, viewModel, ContentType.Default);
            }

            loadSeries(viewModel, identifier, request);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to init '"+identifier+"'", exception.getMessage());
        }
    }

    /**
     * The same two-pass load for one marker, but importType is kept for both passes, so a
     * KeyValueList stays a list after the refresh.
     */
    public void initSeries(final ChartViewModel viewModel, final Identifier identifier, final String marker, final ContentType importType) {
        try
        {
            showPlaceholder(identifier, marker, viewModel, importType);
            loadInBackground(new LoadCallback()
            {
                @Override
                public void onLoaded(Identifier identifier, String... request)
                {
                    runLoad(marker, viewModel, importType, identifier, request);
                }
            }, viewModel, identifier, marker);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to init '" + identifier + "'", exception.getMessage());
        }
    }

    /**
     * The refreshed request names are ignored; only the marker is placed and fetched again.
     */
    private void runLoad(String marker, ChartViewModel viewModel, ContentType importType, Identifier identifier, String... request) {
        showPlaceholder(identifier, marker, viewModel, importType);
    }

    /**
     * Must run on the UI thread because it adds a view. Re-adding under the same marker reuses
     * that marker's frame, so the placeholder replaces older content without moving it.
     */
    private void showPlaceholder(Identifier identifier, String marker, ChartViewModel viewModel, ContentType importType) {
        // refreshes view with void before data populates
        contentLayout.addViewPanel(marker, new Space(getContext()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSeries(viewModel, identifier, marker, importType);
            }
        }).start();
    }


    /**
     * The cache lookup runs on this worker thread and only the view change is posted; a failure is
     * posted as an alert instead.
     */
    private void fetchSeries(final ChartViewModel viewModel, final Identifier identifier, final String marker, final ContentType importType) {
        try
        {
            NamedSeries feedback = viewModel.getDatasetCache().getSeriesByKey(identifier, marker);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyResult(feedback, marker, viewModel, importType);                    
                }
            });
        }
        catch(final Exception exception)
        {
            exception.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UiHelper.showAlert(getContext(), "Unable to load '" + marker + "'", exception.getMessage());
                }
            });
        }
    }

    /**
     * A KeyValueSeries does not return, so the later type checks still run for it. A null or
     * unmatched result leaves the Space placeholder in place.
     */
    private void applyResult(NamedSeries feedback, String marker, ChartViewModel viewModel, ContentType importType) {
        try
        {            
            if(feedback instanceof IdentifierSeries)
            {
                // Identifier series become a watchlist sized to 0.7 of the screen height.
                contentLayout.addSeriesResources(marker, viewModel.getDatasetHub(), (IdentifierSeries) feedback, 0.7f);
                return;
            }

            if(feedback instanceof KeyValueSeries)
            {
                if(importType == ContentType.KeyValueList)
                {
                    contentLayout.addSeriesTable(marker, (KeyValueSeries)feedback, true);
                }
                else 
                {
                    contentLayout.addKeyValueTable(marker, (KeyValueSeries)feedback, true);
                }
            }

            if(feedback instanceof IndexSeries)
            {
                // indexColumn is passed as the column to exclude, so the table shows every column
                // but the index.
                contentLayout.addTable(marker, (IndexSeries)feedback, false, IndexSeries.indexColumn);
                return;
            }

            if(feedback instanceof FinancialsSeries)
            {
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

	public ChartView createOverviewChart(final Identifier source, final Fragment main, final ChartViewModel viewModel, ResultListener listener) 
    {
    	return createOverviewChartSized(source, main, viewModel, listener, 0.5f);
    }

	/**
	 * Every chart goes under the fixed key OVERVIEW, so a second call replaces the first chart in
	 * the same frame. sizeFactor scales the screen height, e.g. 0.5 from createOverviewChart.
	 * Zoom-out is set only when the panel has an update listener.
	 */
	public ChartView createOverviewChartSized(final Identifier source, final Fragment main, final ChartViewModel viewModel, ResultListener listener, float sizeFactor) {
        try
        {
            ChartView chartPanel = new ChartView(getContext(), ChartView.ViewMode.Overview, main.getParentFragmentManager(), listener, source, viewModel);
            if(chartPanel.getUpdateListener() != null)
            {
                chartPanel.getUpdateListener().setZoomMode(ChartView.UpdateListener.ZoomMode.ZoomOut);
            }
            contentLayout.addChartSized("OVERVIEW", new SectionLayout.ChartEntry(chartPanel, null, true), sizeFactor);

            // custom view listeners
            ChartToolbarController controller = new ChartToolbarController(chartPanel, viewModel, source);
            controller.applyToolbarStyle();

            controller.getHeaderText().setVisibility(View.VISIBLE);
            controller.getHeaderText().setText("Open Chart");
            controller.getHeaderText().setOnClickListener(new View.OnClickListener() {
                // Starts at 0, so the first click passes whenever more than 4000 ms have elapsed
                // since boot.
                long lastClick = 0;

                @Override
                public void onClick(View v) {
                    // ignores repeated clicks within 4 seconds
                    if(SystemClock.elapsedRealtime() - lastClick < 4000) return;

                    lastClick = SystemClock.elapsedRealtime();
                    // The charting activity opens for the same identifier and the hosting activity
                    // is closed.
                    ChartingActivity.launch(main.getActivity(), source);
                    main.getActivity().finish();
                }
            });

            return chartPanel;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to load chart", exception.getMessage());
            return null;
        }
    }

    /**
     * Places a ready-made chart at half the screen height under marker, and returns null when that
     * fails.
     */
    public ChartView addChartFromData(String marker, Chart feedback) {
        try
        {
            ChartView chartPanel = new ChartView(getContext(), ChartView.ViewMode.Overview);
            // On the canvas, as the other statistics charts are shown: the toolbar's template label
            // is left as it is, not set to the name of a chart without a template (a random number).
            chartPanel.getCanvas().setChart(feedback);

            contentLayout.addChartHalfHeight(marker, new SectionLayout.ChartEntry(chartPanel, null, true));
            return chartPanel;
        }
        catch(Exception exception) {
            exception.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to load chart", exception.getMessage());
        }

        return null;
    }

    public void addViewSized(String marker, View childView, int width, int height) {
        contentLayout.addViewSized(marker, childView, width, height);    
    }

    public void addViewPanel(String marker, View childView) {
        addViewSized(marker, childView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);    
    }

    /**
     * The map keys are the trimmed upper-case names the section layout stores, so those, not the
     * original markers, reach the refresh and the cache lookups.
     */
    public void refreshAll(ChartViewModel viewModel, Identifier identifier) {
        Set keys = contentLayout.getContentMap().keySet();

        loadSeries(viewModel, identifier, (String[])keys.toArray(new String[keys.size()]));
    }

    /**
     * After the refresh each item is placed again with ContentType.Default, so a KeyValueSeries
     * comes back as a key-value table, not a list.
     */
    public void loadSeries(final ChartViewModel viewModel, final Identifier identifier, String... request) {
        loadInBackground(new LoadCallback()
        {
            @Override
            public void onLoaded(Identifier identifier, String... request)
            {
                for(String requestItem:request)
                {
                    runLoad(requestItem, viewModel, ContentType.Default, identifier, request);
                }
            }
        }, viewModel, identifier, request);
    }

    /**
     * Each call starts its own thread; the callback later runs on the UI thread once LoadListener
     * sees a stage other than Start.
     */
    public void loadInBackground(final LoadCallback callback, final ChartViewModel viewModel, final Identifier identifier, final String... request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestTable(viewModel, identifier, callback, request);
            }
        }).start();
    }

    /**
     * When the source or the created dataset is null, nothing is refreshed and the callback never
     * fires, so placeholders stay empty.
     */
    private void requestTable(final ChartViewModel viewModel, final Identifier source, final LoadCallback callback, final String... request) {
        try
        {
            Dataset dataset = viewModel.getDatasetCache().create(source);
            if(source == null || dataset == null) return;

            viewModel.refreshDataset(new LoadListener(this, callback, source, request), dataset, request);
        }
        catch(Exception exception) {
            exception.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to update '"+source+"'", exception.getMessage());
        }
    }
}
