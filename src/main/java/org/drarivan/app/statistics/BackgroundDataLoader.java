/*
 * Queues chart load requests and processes them one at a time on a worker thread that is started
 * on demand and exits once the queue is empty. enqueue wraps its arguments in a LoadRequest, puts
 * it on a bounded queue and starts a worker if none is alive. drainQueue takes each request and
 * passes it to loadSeries. loadSeries builds one update task per series identifier from the host's
 * dataset cache. It runs those tasks through DatasetManager only when a refresh is forced or at
 * least one primary series is empty, and relays progress and errors to the listener.
 */
package org.drarivan.app.statistics;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.dataset.Dataset;

import lib.drarivan.datastructure.dataset.series.DataSeries;

import app.model.Identifier;

import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.DatasetManager;

/**
 * Simple background data loader for charts.
 */
public class BackgroundDataLoader {
    /**
     * Capacity is 128 entries, so put in enqueue blocks the caller once the queue is full. The
     * queue object is also the lock that guards the worker field.
     */
    private BlockingQueue queue = new ArrayBlockingQueue<>(128);
    /**
     * Null while no worker runs. enqueue sets it and drainQueue clears it, both under the queue
     * lock, so the worker's empty check and enqueue's liveness check cannot interleave.
     */
    private Thread worker = null;
    private LoadListener listener;
    private ChartViewModel host;

    /**
     * The empty check and the clearing of worker are done together under the lock. A request put
     * before this check is found here; a request put after it finds worker null, so enqueue starts
     * a new thread.
     */
    private void drainQueue() {
        while (true) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    worker = null;
                    return;
                }
            }
            try {
                // The request is taken outside the lock, so enqueue can still add requests and
                // check the worker while a load runs. Exceptions from a single request are printed
                // and the loop moves on to the next one.
                LoadRequest entry = (LoadRequest) queue.take();
                loadSeries(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the loader, so loads run one at a time. When host is null the request is
     * dropped silently.
     */
    private synchronized void loadSeries(LoadRequest request) {
        if (host == null) {
            return;
        }

        try {
            int numUpdate = 0;
            // An entry stays null when its dataset or primary series is missing, and the whole
            // array, nulls included, is passed to updateTasks.
            DatasetManager.UpdateTask[] tasks = new DatasetManager.UpdateTask[request.series.length];

            for (int index = 0; index < tasks.length; index++) {
                // Create dataset instance for series
                Dataset dataset = host.getDatasetCache().create(request.series[index]);
                DataSeries series = host.getDatasetCache().getPrimarySeries(request.series[index]);

                // Counts series whose primary series exists but holds no data. For example, three
                // series with one of them empty gives 1, which is enough to start an update.
                if (series != null && series.isEmpty()) {
                    numUpdate++;
                }

                if (dataset != null && series != null) {
                    tasks[index] = new DatasetManager.UpdateTask(dataset, request.seriesNames);
                }
            }

            // With forceRefresh false and every primary series non-empty, numUpdate is 0, so
            // nothing is loaded and the listener gets no callbacks.
            if (request.series.length != 0 && (request.forceRefresh || numUpdate != 0)) {
                DatasetManager.updateTasks(new DatasetManager.UpdateListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        listener.onError(e);
                    }

                    @Override
                    public void onTaskError(Identifier taskId, String series, Exception e) {
                        listener.onSeriesError(taskId, series, e);
                    }

                    @Override
                    public void onUpdateStart(Identifier taskId, String series) {
                        // The start of a series update is reported to the listener as
                        // onSeriesLoaded; update-end and store callbacks are ignored.
                        listener.onSeriesLoaded(taskId, series);
                    }

                    @Override
                    public void onUpdateEnd(Identifier taskId, String series) {
                    }

                    @Override
                    public void onStoreStart(Identifier taskId) {

                    }

                    @Override
                    public void onStage(Stage stage) {
                        // Only the Start and End stages reach the listener; every other stage is
                        // dropped.
                        if (stage == Stage.Start) {
                            listener.onStart();
                        }

                        if (stage == Stage.End) {
                            listener.onEnd();
                        }
                    }

                    @Override
                    public void onStoreEnd(Identifier taskId) {

                    }
                }, false, false, tasks);
            }
        } catch (Exception e) {
            // Failures in the cache lookups or in scheduling are printed and forwarded to
            // listener.onError.
            e.printStackTrace();
            listener.onError(e);
        }
    }

    /**
     * Contract for the hosting activity. VisualizationFragment checks getActivity() against it to
     * reach the dataset cache, request chart data and register itself.
     */
    public interface ChartHost {
        void clearChart();
        ChartViewModel.DatasetCache getChartOptions();
        void loadChartData(boolean useLiveData, String[] resources, Identifier... series);

        Identifier[] getSeries();
        void attachFragment(VisualizationFragment fragment);
    }

    public interface LoadListener {
        void onStart();
        void onEnd();

        void onSeriesLoaded(Identifier taskId, String series);
        void onSeriesError(Identifier taskId, String series, Exception e);
        void onError(Exception e);
    }

    /**
     * Never throws to the caller: any failure, including an interruption while waiting for queue
     * space, is printed and the request is dropped. The request is put before the worker check, so
     * a newly started worker always finds it.
     */
    public void enqueue(boolean forceRefresh, String[] resources, Identifier... series) {
        try {
            LoadRequest request = new LoadRequest();

            request.forceRefresh = forceRefresh;
            request.seriesNames = resources;
            request.series = series;

            queue.put(request);

            synchronized (queue) {
                // A worker that exited leaves null here; a thread that is no longer alive is also
                // replaced.
                if (worker == null || !worker.isAlive()) {
                    worker = new Thread(() -> drainQueue());
                    worker.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BackgroundDataLoader(ChartViewModel host, LoadListener listener) {
        this.listener = listener;
        this.host = host;
    }

    /**
     * Plain holder. seriesNames carries the resource names given to enqueue and is handed to every
     * UpdateTask of the request.
     */
    private static class LoadRequest {
        public boolean forceRefresh;
        public String[] seriesNames;
        public Identifier[] series;
    }
}
