/*
 * Keeps the chart layout for one dataset, a registry of chart templates, and the data behind it
 * across view lifecycles. load either reads the layout from the layout store or builds templates
 * from the dataset's series, and storeChart writes it back only when not in live mode.
 * DatasetCache loads each dataset and its datasource once and remembers them. The refresh methods
 * turn the chart's series into UpdateTasks for DatasetManager: partial refreshes go through the
 * application's dataset hub together with the stream listener, and full ones go to the static
 * updater. StreamListener applies incoming quotes to bars, a value line and chart titles, then
 * posts a relayout to the handler. Most chart queries return empty results until load has run.
 */
package org.drarivan.app.components.chart;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.QuoteListener;
import lib.drarivan.datastructure.io.file.FileRepository;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UpdateMonitor;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.DatasetManager.UpdateListener;
import org.drarivan.app.dataset.DatasetManager.UpdateTask;

import app.chart.SeriesBuilder;
import chart.Chart;
import app.dataset.Dataset;
import app.dataset.Dataset.DatasetFactory;
import app.dataset.NamedSeries;
import charting.ChartDecoration;
import app.drawing.StyledDrawing;
import chart.series.ElementList;
import chart.series.SeriesData;
import app.layout.ChartTemplateRegistry;
import app.model.Identifiable;
import app.model.Identifier;
import app.chart3.ValueLine;
import app.chart2.ChartSeries;
import app.datasource.xml.Datasource;
import app.style.Color2;

public class ChartViewModel extends AndroidViewModel implements UpdateMonitor.Listener {

    /**
     * When true, load always builds a fresh layout and storeChart writes nothing.
     */
    private boolean live;

    /**
     * Listener passed to every dataset update. It is set by load or by setDatasetSource.
     */
    private UpdateListener datasetSource;
    /**
     * Replaced on each load. The previous instance is unsubscribed from the hub first.
     */
    private StreamListener streamListener;

    private DatasetCache datasetCache;

    /**
     * Created with the looper of the constructing thread. Quote updates post chart relayouts to
     * it.
     */
    private Handler handler;

    /**
     * Null until load succeeds and again after clearLayout. While it is null, getChart returns
     * null and getSeries returns an empty array.
     */
    private ChartTemplateRegistry layout;

    public Map options = new HashMap();


    /**
     * Registers with the application's update monitor so that refreshInBackground gets called, and
     * onCleared removes the registration. The application context must be a MainApplication.
     */
    public ChartViewModel(Application app) {
        super(app);
        this.datasetCache = new DatasetCache();
        this.handler = new Handler();
        this.layout = null;
        this.live = true;
        MainApplication app2 = (MainApplication) app.getApplicationContext();
        app2.getUpdateMonitor().addListener(this);
    }

    /**
     * Uses the same keys that datasetFromBundle reads.
     */
    public static Bundle datasetArgs(Identifier identifier){
        Bundle bundle = new Bundle();
        bundle.putString("DATASET_ID", identifier.getId());
        bundle.putString("DATASET_GROUP", identifier.getGroup());
        return bundle;
    }

    @Override
    public void onPause() {
    	
    }

    /**
     * Removes the listener from the hub for the identifier of each series in the current chart.
     * With no chart loaded it does nothing.
     */
    private void subscribeStreaming(QuoteListener listener){
        for(Identifiable series : getSeries()){
            getDatasetHub().unsubscribeSimple(series.getIdentifier(), listener);
        }
    }

    /**
     * Filter given Datasets by existing and not-null.
     */
    public static Identifier[] filterExisting(Identifier[] identifiers){
        // Drops entries that are null, absent from the data store, or that throw during lookup,
        // and keeps the order of the rest. For example, [a, null, b] with only b stored gives [b].
        // If the store itself cannot be obtained, the result is empty.
        try {
            List<Identifier> is = new ArrayList<>();
            FileRepository store = ContentEnvironment.getDataStore();
            for (int i = 0; i < identifiers.length; ++i) {
                try {
                    if (identifiers[i] != null && store.contains(identifiers[i].getId(), identifiers[i].getGroup())) {
                        is.add(identifiers[i]);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            return is.toArray(new Identifier[is.size()]);
        } catch (Exception e){
            e.printStackTrace();
            return new Identifier[0];
        }
    }

    /**
     * Collect DataSeries of Datasets..
     * First tries to get 'HISTORICAL'
     */
    public static DataSeries[] collectSeriesOf(Identifier[] identifiers){
        // Each dataset adds either its single HISTORICAL series or all of its TimeSeries. Datasets
        // that failed to load come back null and are skipped.
        List<DataSeries> series = new ArrayList<>();
        Dataset[] ds = ContentEnvironment.loadDatasets(identifiers);
        for(int i=0; i<ds.length; ++i){
            if(ds[i] == null) continue;
            // use historical if present
            if(ds[i].hasSeries("HISTORICAL")){
                DataSeries hist = (DataSeries)ds[i].getSeries("HISTORICAL");
                series.add(hist);
            } else {
                // else use all time series
                for(DataSeries s : ds[i].getTimeSeries()){
                    if(s instanceof TimeSeries)
                        series.add(s);
                }
            }
        }

        return series.toArray(new DataSeries[series.size()]);
    }


    /**
     * A null chart gives an empty array, and chart series that are not DataSeries are left out.
     */
    public static DataSeries[] extractSeries(Chart chart){
        if(chart == null) return new DataSeries[0];
        List<DataSeries> series = new ArrayList<>();
        for(SeriesData s : chart.getSeries()) {
            if(s instanceof DataSeries)
                series.add((DataSeries)s);
        }
        return series.toArray(new DataSeries[series.size()]);
    }

    /**
     * Both keys are required; if either is missing the result is null.
     */
    public static Identifier datasetFromBundle(Bundle bundle){
        String f = bundle.getString("DATASET_ID");
        String g = bundle.getString("DATASET_GROUP");
        if (f != null && g != null)
            return Identifier.of(f, g);
        else
            return null;
    }


    public void setDatasetSource(UpdateListener datasetSource) {
        this.datasetSource = datasetSource;
    }

    /**
     * Does nothing in live mode or before the environment is initialized. The store is reloaded
     * even when there is no layout to write.
     */
    public void storeChart() throws Exception {
        if (this.live) return;
        if(!ContentEnvironment.isInitialized()) return;

        FileRepository store = ContentEnvironment.getLayoutStore(null);

        if(this.layout != null) {
            store.store(this.layout);
            Log.i("Drarivan", "Chart stored: " + layout.getIdentifier());
        }

        store.reload();
    }

    /**
     * Stores the current layout first, then fetches the named template and makes it the default.
     * It then starts a partial refresh of the new default chart's series. The result is null when
     * no layout is loaded.
     */
    public Chart takeChart(String name) throws Exception {
        storeChart();

        Chart chart = this.layout != null ? this.layout.getTemplate(name) : null;
        if(this.layout != null)
            this.layout.setDefaultName(name);
        refreshChart(true);
        return chart;
    }

    /**
     * Unlike refresh, this uses the caller's listener and always goes to the static updater.
     */
    public void refreshDataset(UpdateListener listener, Dataset dataset, String... names){
        UpdateTask[] task = new UpdateTask[]{
                new UpdateTask(dataset, names)
        };
        DatasetManager.updateTasks(listener, false, true, task);
    }

    public void refreshSeries(boolean partial, Dataset dataset, String... names){
        refresh(partial, new UpdateTask(dataset, names));
    }

    /**
     * inChart is fixed to false and parallel to true. When partial is true the tasks go through
     * the hub together with the stream listener; otherwise they go to DatasetManager.updateTasks.
     */
    public void refresh(boolean partial, UpdateTask... tasks){
        UpdateListener listener = datasetSource;
        boolean inChart = false;
        boolean parallel = true;
        if(partial){
            getDatasetHub().update(streamListener, listener, inChart, parallel, tasks);
        } else {
            DatasetManager.updateTasks(listener, inChart, parallel, tasks);
        }
    }

    /**
     * Updates every dataset the cache holds, not only those shown in the chart. refreshAllLive
     * differs only in passing true as the second flag.
     */
    public void refreshAll(){
        DatasetManager.updateBatch(datasetSource, false, true, datasetCache.getLoadedDatasets());
    }

    /**
     * Builds one task per NamedSeries in the current chart, using the cached dataset for its
     * identifier. That dataset is null if it was never loaded into the cache.
     */
    public void refreshChart(boolean async){
        NamedSeries[] ids = getSeries();
        UpdateTask[] t = new UpdateTask[ids.length];
        for(int i=0; i<ids.length; ++i){
            Dataset dataset;
            // The lookup holds the cache's monitor, the same one its synchronized methods use.
            synchronized (datasetCache) {
                dataset = (Dataset) datasetCache.datasets.get(ids[i].getIdentifier());
            }
            t[i] = new UpdateTask(dataset, ids[i].getName());
        }

        refresh(async, t);
    }

    /**
     * Keeps state per dataset identifier. chartsByDataset holds the value line, entriesByDataset
     * holds the element list that contains it, and lastValues holds the previous price.
     */
    public class StreamListener implements QuoteListener {
        
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Context context;
        
        HashMap chartsByDataset = new HashMap();
        HashMap entriesByDataset = new HashMap();
        HashMap lastValues = new HashMap();

        public StreamListener(Context context){
            this.context = context;
        }

        /**
         *
         * @param id Identifier of the dataset
         * @param point Date of the quote
         * @param price Price of the quote
         * @param volume Volume of the quote
         */
        private void updateSeries(Identifier id, Date point, double price, double volume){
            // Only the HISTORICAL and INTRADAY series are touched, and only when they are
            // non-empty OHLCV series.
            Dataset dataset = (Dataset) datasetCache.datasets.get(id);
            NamedSeries hist = dataset.getSeries("HISTORICAL");
            NamedSeries intra = dataset.getSeries("INTRADAY");
            NamedSeries[] creat = new NamedSeries[]{hist, intra};

            for (int i = 0; i < creat.length; ++i) {
                if (!(creat[i] instanceof OhlcvSeries)) continue;
                OhlcvSeries series = (OhlcvSeries) creat[i];
                if (series.isEmpty2()) continue;
                Date key;
                try {
                    // The write lock covers only updateBar, so fireChange runs after the lock is
                    // released. If updateBar throws, that series fires no change event, and
                    // finally still releases the lock.
                    series.getWriteLock().lock();
                    key = series.updateBar(point, price, volume);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                } finally {
                    series.getWriteLock().unlock();
                }
                // A null key fires no change event.
                if (key != null) {
                    series.fireChange(DataSeries.ChangeType.Update, key, key);
                }
            }
        }

        /**
         * On the first quote for an id, creates a value line in its own element list and colours
         * it. Every call then recolours it by comparing with the last price, sets its value,
         * writes the title label on every template that draws this dataset, and attaches the
         * element list to that drawing's style.
         */
        private ValueLine getOrCreateChart(Identifier id, Date point, double current, double last){
            Color2 defaultColor = new Color2(QuoteText.resolveColor(context, R.attr.colorSurface));
            
            Color2 titleColor = new Color2(context.getResources().getColor(R.color.fg_container_half_transparent));
            Color2 negativeColor = new Color2(QuoteText.signColor(context, false));
            Color2 positiveColor = new Color2(QuoteText.signColor(context, true));
            ValueLine value = (ValueLine) chartsByDataset.get(id);
            if(value == null){
                ElementList elements = new ElementList();
                entriesByDataset.put(id, elements);

                value = new ValueLine(current, 
                        ChartDecoration.Attributes2.AxisType.Range, 
                        true);
                chartsByDataset.put(id, value);
                elements.addElement(value);
                value.setColor(titleColor);
                value.setLabelColor(titleColor);
                value.setLineColor(negativeColor);
                value.setFillColor(defaultColor);
            }
            
            // When current equals last, neither branch runs and the previous colours stay.
            if(current < last){
                value.setLineColor(positiveColor); 
                value.setColor(positiveColor);
            }
            
            if(current > last){
                value.setLineColor(negativeColor);
                value.setColor(negativeColor);
            }
            
            value.setValue(current);

            String cS = WatchlistEntry.numberFormat.format(current);
            // For example, id ABC at 14:05:09 gives "ABC  |  14:05:09  |  " followed by the price
            // in WatchlistEntry's number format.
            String label = id.getId() +"  |  "+ timeFormat.format(point) +"  |  "+ cS;

            Chart[] tmpls = layout.getTemplates();
            for(int i=0; i<tmpls.length; ++i) {
                StyledDrawing item = tmpls[i].findDrawing(id);
                if (item != null) {
                    item.getChart().getTitleLayer().setText(label);
                    ElementList elements = (ElementList) entriesByDataset.get(id);
                    // The contains check stops the same element list from being added again on
                    // every quote.
                    if(elements != null && !item.getStyle3().getListeners().contains(elements))
                        item.getStyle3().addListener(elements);
                }
            }
            return value;
        }

        @Override
        public void onQuoteUpdate(final Identifier id, Quote quote) {
            // Quotes are ignored until a chart is loaded.
            final Chart chart = getChart();
            if (chart == null) return;
            if (this.context == null) return; 
            
            Date point = quote.getDateValue(Quote.timestamp);
            Double price = quote.getDoubleValue(Quote.lastPrice);
            Double lastPrice = (Double)lastValues.get(id);
            Double volume = quote.getDoubleValue(Quote.volume);
           if(price == null || point == null)
                return;

           // Only active quotes change bars. A missing volume counts as 0.
           if(quote.active){
               if(volume == null) volume = 0d;
               this.updateSeries(id, point, price.doubleValue(), volume.doubleValue());
           }

            // The first quote is compared against 0, so a positive first price counts as above the
            // last one.
            if(lastPrice == null) lastPrice = 0d;
            
            getOrCreateChart(id, point, price, lastPrice);
            
            // Saved after the chart update, so the next quote is compared against this price.
            lastValues.put(id, price);

            // The relayout is posted to the handler instead of running on the thread that
            // delivered the quote.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        chart.refreshLayout();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sizes the latest-value marker at 9 dp, converted to pixels for this context.
     */
    public void applyLabelSize(Context context){
        try {
            Chart c = this.getChart();
            if(c != null)
                SeriesBuilder.updateLatestMarker(c, UiHelper.dpToPx(context, 9));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the update monitor. Each call starts a new thread that runs a full, non-partial
     * refresh.
     */
    @Override
    public void refreshInBackground() {
        new Thread() {
            public void run(){
                try {
                    refreshChart(false);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onCleared(){
        super.onCleared();

        try {
            // The order is: store the layout, detach the stream listener, then deregister from the
            // update monitor. An exception skips the remaining steps except deregistering, and is
            // shown as a toast.
            storeChart();
            subscribeStreaming(streamListener);
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getApplication(), e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            MainApplication app2 = (MainApplication) getApplication().getApplicationContext();
            app2.getUpdateMonitor().removeListener(this);
        }


    }

    /**
     * Adds the dataset's primary series to the current chart as a line series, then starts a
     * partial refresh of that series. It returns without change when there is no chart or id, when
     * the dataset cannot be loaded, when it has no time series, or when the chosen series is not a
     * ChartSeries.
     */
    public void highlightDataset(Identifier id) {
        try {
            Chart chart = this.getChart();
            if(chart == null || id == null) return;

            Dataset dataset = this.datasetCache.create(id);
            if(dataset == null) return;
            DataSeries[] series = dataset.getTimeSeries();
            if(series.length == 0) return;

            // Prefer the series named like the chart, else the first time series

            NamedSeries primary = dataset.getSeries(this.getChart().getName());
            if(!(primary instanceof DataSeries)) {
                primary = series[0];
            }

            if(primary instanceof ChartSeries) {
                SeriesBuilder.addLineSeries(chart, (ChartSeries) primary, null, true);
            } else {
                return;
            }
            this.refreshSeries(true, dataset, primary.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads each dataset and datasource once and keeps them in maps. The datasource is keyed by
     * dataset id in layouts and by its own identifier in charts. Every method except
     * getPrimarySeries is synchronized on the instance.
     */
    public static class DatasetCache implements DatasetFactory {
    	
        protected Map datasets = new HashMap();
        protected Map layouts = new HashMap();
        protected Map charts = new HashMap();

        public DatasetCache(){
        }

        @Override
        public synchronized Dataset create(Identifier id) {
            Dataset dataset = (Dataset)datasets.get(id);
            if(id == null || dataset != null)
                return dataset;

            long t = System.currentTimeMillis();

            FileRepository store = ContentEnvironment.getDataStore();
            dataset = (Dataset) store.load(id);
            datasets.put(id, dataset);
            System.out.println(">>> Load Dataset File ("+(System.currentTimeMillis()-t)+"ms): "+id);
            return dataset;
        }

        /**
         * Loads only ids that are non-null and not yet keyed, in one loadAll call made while the
         * cache lock is held. Results are keyed by their own identifier and null results are
         * skipped. The log line counts all requested ids.
         */
        public synchronized void loadDatasetsAsync(Identifier... identifiers) throws InterruptedException, ExecutionException {
            List<Identifier> ids = new ArrayList<>();
            for(Identifier id : identifiers) {
                if (id != null && !datasets.containsKey(id)) {
                    ids.add(id);
                }
            }

            Identifier[] ids2 = ids.toArray(new Identifier[ids.size()]);
            System.out.println(">>> Async Dataset Load: " + identifiers.length);
            List<Dataset> ds = (List<Dataset>) ContentEnvironment.getDataStore().loadAll(ids2);
            for(Dataset d : ds){
                if(d == null) continue;
                datasets.put(d.getIdentifier(), d);
            }
        }

        /**
         * Returns a copy of the values, which can include nulls left by failed loads in create.
         */
        public synchronized Dataset[] getLoadedDatasets(){
            return (Dataset[]) datasets.values().toArray(new Dataset[datasets.size()]);
        }

        /**
         * Prefers HISTORICAL and falls back to SERIES. A result that is not a DataSeries gives
         * null.
         */
        public DataSeries getPrimarySeries(Identifier id){
            if(id == null) return null;
            DataSeries series = null;
            NamedSeries q = getSeriesByKey(id, "HISTORICAL");
            if(q == null)
                q = getSeriesByKey(id, "SERIES");
            if(q instanceof DataSeries)
                series = (DataSeries) q;
            return series;
        }

        /**
         * When the dataset lacks the key, asks the dataset's datasource to load that series. Any
         * exception gives null.
         */
        public synchronized NamedSeries getSeriesByKey(Identifier id, String key){
            Dataset dataset = create(id);
            if (dataset == null)
                return null;
            try {
                if (dataset.hasSeries(key)) {
                    return dataset.getSeries(key);
                } else {
                    Datasource layout = getLayoutOf(id);
                    if (layout != null) {
                        NamedSeries series = layout.loadDataset(dataset, key);
                        return series;
                    } else {
                        return null;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The datasource comes from the dataset's data source reference. A null result is not
         * cached, so the lookup is retried on the next call.
         */
        public synchronized Datasource getLayoutOf(Identifier id){
            Datasource layout = (Datasource)layouts.get(id);
            if(layout != null) return layout;
            Dataset ds = create(id);
            if(ds == null) return layout;
            layout = (Datasource) ContentEnvironment.getDatasourceStore().load(ds.getDataSource());
            if(layout != null) layouts.put(id, layout);
            if(layout != null) charts.put(layout.getIdentifier(), layout);
            return layout;
        }

        /**
         * Writes the cached dataset back to the data store. It stays in memory afterwards.
         */
        public synchronized void unloadDataset(Identifier id) throws Exception {
            Dataset dataset = (Dataset)datasets.get(id);
            if(id == null || dataset == null) return;
            ContentEnvironment.getDataStore().store(dataset);
        }
    }


    public Chart getChart(){
        return this.layout == null ? null : this.layout.getDefaultTemplate();
    }
    
    /**
     * Returns null when no chart is loaded, when no drawing exists for the id, or when the
     * drawing's series is not a NamedSeries.
     */
    public NamedSeries findSeriesOf(Identifier id){
        Chart chart = this.getChart();
        StyledDrawing drawing = chart != null ? chart.findDrawing(id) : null;
        if(drawing == null) return null;
        ChartSeries ds = drawing.getModel().getSeries();
        return (ds instanceof NamedSeries) ?
                (NamedSeries) ds :
                null;
    }

    public NamedSeries[] getSeries(){
        Chart chart = getChart();
        if(chart == null) {
            return new NamedSeries[0];
        }
        List<NamedSeries> series = new ArrayList<NamedSeries>();
        for(SeriesData sd : chart.getSeries()){
            if(sd instanceof NamedSeries)
                series.add((NamedSeries)sd);
        }
        return series.toArray(new NamedSeries[series.size()]);
    }

    /**
     * Throws for the first id that has no primary series. Datasets for earlier ids have already
     * been loaded into the cache by then.
     */
    public DataSeries[] getSeriesFor(Identifier... ids){
        DataSeries[] series = new DataSeries[ids.length];
        for(int i=0; i<ids.length; ++i){
            series[i] = this.datasetCache.getPrimarySeries(ids[i]);
            if(series[i] == null)
                throw new IllegalArgumentException("Dataset '"+ids[i]+"' ist not found.");
        }
        return series;
    }

    public ChartTemplateRegistry getLayout(){
        return this.layout;
    }


    public DatasetManager getDatasetHub(){
        Application app = this.getApplication();
        MainApplication hub = (MainApplication)app.getApplicationContext();
        return hub.getDataStore();
    }

    public DatasetCache getDatasetCache(){
        return datasetCache;
    }

    /**
     * Steps run in order: set the mode and listener, unsubscribe the old stream listener, create a
     * new one, read the stored layout when not live, build templates when no layout exists, then
     * start a partial refresh. A null id returns null after only the mode has been set.
     */
    public Chart load(Context c, boolean live, Identifier id, UpdateListener listener){
        this.live = live;
        if(id == null) return null;
        this.datasetSource = listener;

        // Unsubscribe old stream listener
        if(this.streamListener != null) {
            this.subscribeStreaming(streamListener);
        }
        this.streamListener = new StreamListener(c);


        // Load existing layout
        if(!live){
            try {
                FileRepository store = ContentEnvironment.getLayoutStore(this.datasetCache);
                this.layout = (ChartTemplateRegistry)store.load(id);
            } catch (Exception e){
                e.printStackTrace();
                // A read failure returns null before any assignment, so the previous layout stays
                // in place.
                System.out.println("Unable to load layout for '"+id.toKey()+"'."+e.getMessage());
                return null;
            }
        } else {
            this.layout = null;
        }

        // Create new layout
        if(this.layout == null){
            this.layout = new ChartTemplateRegistry(id);
            Dataset dataset = this.datasetCache.create(id);
            Datasource layout = this.datasetCache.getLayoutOf(id);

            if(layout instanceof Datasource.FinancialDatasource){
                NamedSeries hist = dataset.getSeries("HISTORICAL");
                NamedSeries intra = dataset.getSeries("INTRADAY");
                if(hist instanceof ChartSeries)
                    this.layout.createTemplate((ChartSeries)hist, "HISTORICAL");
                if(intra instanceof ChartSeries)
                    this.layout.createTemplate((ChartSeries)intra, "INTRADAY");
                // For example, a live financial dataset with an INTRADAY series opens on INTRADAY,
                // and any other financial dataset opens on HISTORICAL.
                if(live && this.layout.hasTemplate("INTRADAY")){
                    this.layout.setDefaultName("INTRADAY");
                } else {
                    this.layout.setDefaultName("HISTORICAL");
                }
            } else if(layout instanceof Datasource.SeriesDatasource){
                NamedSeries hist = dataset.getSeries("SERIES");
                Chart chart = this.layout.createTemplate((ChartSeries)hist, "SERIES");
                this.layout.setDefaultName(chart.getName());
            }
        }

        refreshChart(true);
        Log.i("Drarivan", "Chart loaded: " + id);
        return getChart();
    }

    public void refreshAllLive() {
        DatasetManager.updateBatch(datasetSource, true, true, datasetCache.getLoadedDatasets());
    }

    /**
     * getChart returns null after this until the next load.
     */
    public void clearLayout(){
        this.layout = null;
    }
}
