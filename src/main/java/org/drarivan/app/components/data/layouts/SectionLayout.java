/*
 * Lays out named content blocks in a vertical list, each held in its own FrameLayout so its
 * content can be swapped in place under the same name. Names are trimmed and upper-cased before
 * use, and the contents and frames maps share those keys in insertion order. Table entries carry
 * an adapter and a visible flag; a table's rows are bound only while it is visible, and
 * setTablesVisible binds or clears them as it shows or hides the panel. Helpers wrap tables,
 * key-value views, charts and watchlists into entries and pass them to addView.
 */
package org.drarivan.app.components.data.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import app.chart2.ChartSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.IdentifierSeries;
import lib.drarivan.datastructure.dataset.series.KeyValueSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import app.model.Identifier;
import app.model.KeyValueMap.IdentifiedItem;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.tables.DataTablePanel;
import org.drarivan.app.components.data.tables.ExpandableTable;
import org.drarivan.app.components.data.tables.SeriesTableAdapter;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.watchlist.WatchlistActions;
import org.drarivan.app.dataset.watchlist.WatchlistView;

public class SectionLayout extends LinearLayout 
{
    /**
     * Name to ContentEntry in insertion order; getContentMap returns this map itself, so callers
     * see later changes.
     */
    private Map contents;
    /**
     * Name to the frame that holds that name's content; created once per name and reused.
     */
    private Map frames;
    
    public static class ChartEntry extends ContentEntry {
        public ChartSeries settings;

        public ChartView getChart() {
            return (ChartView)super.getView();
        }

        public ChartEntry(ChartView chart, ChartSeries settings, boolean visible) {
            super(chart, visible);
            this.settings = settings;
        }
    }

    public static class TableEntry extends ContentEntry {
        public SeriesTableAdapter table;

        public DataTablePanel getTable() {
            return (DataTablePanel)getView();
        }

        public TableEntry(DataTablePanel table, SeriesTableAdapter adapter, boolean visible) {
            super(table, visible);
            this.table = adapter;
        }
    }

    /**
     * The visible flag decides whether the view starts VISIBLE or GONE, and setTablesVisible keeps
     * it current for tables.
     */
    public static class ContentEntry {
        public boolean visible;
        public View view;

        public View getView() {
            return view;
        }

        public ContentEntry(View view, boolean visible) {
            this.view = view;
            this.visible = visible;
        }
    }

    public SectionLayout(Context context) {
        super(context);
        this.contents = new LinkedHashMap();
        this.frames = new LinkedHashMap();
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void addEntry(String name, ContentEntry content) {
        addView(name, content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addChartSized(String name, ChartEntry content, float heightScale) {
        // Height comes from the whole display, not the parent: a 2000-pixel display at 0.5 gives a
        // 1000-pixel chart.
        int layoutHeight = (int)((float)Resources.getSystem().getDisplayMetrics().heightPixels * heightScale);
        addView(name, content, ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
    }

    public void addChartHalfHeight(String name, ChartEntry content) {
        addChartSized(name, content, 0.5f);
    }

    public void addViewPanel(String name, View content) {
        addView(name, new ContentEntry(content, true), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addViewSized(String name, View content, int width, int height) {
        addView(name, new ContentEntry(content, true), width, height);
    }

    /**
     * The first call for a name appends a new frame at the end; later calls empty that frame and
     * insert the new content, so the block keeps its position and the map entry is replaced.
     * Failures are only printed.
     */
    public void addView(String name, ContentEntry content, int width, int height) {
        try {
            name = name.trim().toUpperCase();
            FrameLayout frame = (FrameLayout)frames.get(name);

            if (frame == null) {
                frame = new FrameLayout(getContext());
                addView(frame);
                frames.put(name, frame);
            }
            contents.put(name, content);

            frame.removeAllViews();
            content.getView().setVisibility(content.visible?VISIBLE:GONE);
            frame.addView(content.getView(), width, height);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Does nothing for a null series. The table shows the series columns minus those passed as
     * highlighted, so passing indexColumn leaves the index out.
     */
    public void addTable(String title, DataSeries series, boolean reverseHeaders, Column... highlighted) {
        if (series == null) return;
        try {
            SeriesTableAdapter adapter = new SeriesTableAdapter(getContext(), series, false);
            adapter.setFormatAsPercent(true);
            adapter.setBoldHeaders(true);
            adapter.setReverseColumns(reverseHeaders);
            adapter.setLabelWidth(adapter.getColumnWidth(), true);
            adapter.setColumns(Column.difference(series.getColumns(), highlighted));
            adapter.build();

            DataTablePanel table = new DataTablePanel(getContext(), null, false, false);
            table.setData(adapter, true);
            table.getTitleTitle().setVisibility(GONE);
            addViewPanel(title, table);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void addSeriesTable(String title, KeyValueSeries source, boolean text) {
        try {
            addViewPanel(title, ExpandableTable.createProfileView(getContext(), source, text, false, false));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void addKeyValueTable(String title, KeyValueSeries source, boolean text) {
        try {
            addViewPanel(title, ExpandableTable.createSeriesView(getContext(), source, title, 3, text));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void addTableEntry(String name, TableEntry entry) {
        addEntry(name, entry);
        // A hidden table gets only its panel; setTablesVisible binds its rows later.
        if (entry.visible) entry.getTable().setData(entry.table, true);
    }

    public void addSpacer() {
        addSpacerSized(32);
    }


    /**
     * The height becomes top padding on an empty frame; spacers have no name, so they never enter
     * the maps, though clear removes them.
     */
    public void addSpacerSized(int height) {
        FrameLayout layout = new FrameLayout(getContext());
        UiHelper.setPadding(getContext(), 0, height, 0, 0, layout);
        addView(layout);
    }

    /**
     * Both maps are emptied with the views, so every name starts fresh afterwards.
     */
    public void clear() {
        for(Object entry:this.frames.values())
        {
            ((FrameLayout)entry).removeAllViews();
        }
        removeAllViews();
        contents.clear();
        frames.clear();
    }

    /**
     * Returns null when the name is absent or names a non-table entry.
     */
    public TableEntry findTableEntry(String id) {
        Object entry = contents.get(id.trim().toUpperCase());
        return (entry instanceof TableEntry)?(TableEntry)entry:null ;
    }

    /**
     * Showing rebinds the adapter and hiding clears the panel's views, so hidden tables hold no
     * rows. Unknown ids and non-table entries are skipped.
     */
    public void setTablesVisible(boolean visible, String... ids) {
        for(String id:ids)
        {
            Object entry = this.contents.get(id.trim().toUpperCase());
            if(entry instanceof  TableEntry)
            {
                TableEntry table = (TableEntry)entry;
                DataTablePanel content = table.getTable();

                if (visible) content.setData(table.table, true);
                else content.clearViews();

                table.getTable().setVisibility(visible?VISIBLE:GONE);
                table.visible = visible;
            }
        }
    }

    public Map<String, ContentEntry> getContentMap() {
        return contents;
    }

    /**
     * One watchlist entry is built per metadata item; an item that throws is skipped and the rest
     * are still shown.
     */
    public void addSeriesResources(String name, DatasetManager datasetManager, IdentifierSeries idSeries, float heightScale) {
        WatchlistSettings wlSettings = new WatchlistSettings();
        IdentifiedItem[] metaData = idSeries.getIdentifierMetadata();

        for(int i=0;i<metaData.length;i++)
        {
            try {
                Identifier idProto = metaData[i].getIdentifier();
                Identifier itemId = new Identifier(idProto.getId(), idSeries.getIdentifier().getId(), idProto.getLabel());

                WatchlistEntry item = new WatchlistEntry(itemId);
                item.quote = metaData[i].getAttributes();
                item.security = idSeries.getIdentifier();
                wlSettings.addEntries(item);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        addResourceList(name, datasetManager, wlSettings, heightScale);
    }

    public void addResourceList(String title, DatasetManager datasetManager, WatchlistSettings wlSettings, float heightScale)
    {
        try
        {
            // An empty list still claims the name with a 0 by 0 view, which also replaces any
            // earlier placeholder under that name.
            if(wlSettings.childCount() == 0)
            {
                addViewSized(title, new View(getContext()), 0, 0);
                return;
            }
            // heightScale multiplies the full display height, e.g. 0.7 as passed by
            // DataLoadingLayout for identifier series.
            int layoutHeight = (int)((float)Resources.getSystem().getDisplayMetrics().heightPixels * heightScale);

            WatchlistView watchlistPanel = new WatchlistView(getContext(), title);
            watchlistPanel.setPaddingValues(28, 0);
            watchlistPanel.bind(wlSettings, datasetManager);
            watchlistPanel.reload();

            watchlistPanel.getTitle().addButton(UiHelper.TitleBar.Side.Right, R.drawable.ic_bookmark_border_black_18dp, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // copies the selected entries, or the whole list when nothing is selected
                        WatchlistEntry[] marked = watchlistPanel.getAdapter().getSelectedRows();
                        if(marked.length != 0)
                        {
                            WatchlistActions.addItemsToWatchlist(getContext(), marked);
                        }
                        else
                        {
                            WatchlistActions.copyWatchlist(getContext(), watchlistPanel.getWatchlist());
                        }
                    }
                    catch(Exception exception)
                    {
                        UiHelper.showAlert(getContext(), "Error", exception.getMessage());
                        exception.printStackTrace();
                    }
                }
            });
            addViewSized(title, watchlistPanel, ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
