/*
 * Shows a list of recently opened datasets and, when a query arrives, replaces that list with
 * autocomplete results gathered from every enabled datasource in parallel. The outer view builds
 * the list panel and adapter, and restores the recent-search group from a settings entry. On an
 * item click it fetches the dataset, opens its overview and records its identifier back into that
 * entry. The nested adapter starts one background thread per datasource for each search. Each
 * thread posts its finished group to a handler, which drops results for a query that is no longer
 * current and copies the first hits of primary sources into a shared top group. A per-search set
 * of finished threads decides when the progress bar stops.
 */
package org.drarivan.app.search;

import app.dataset.DatasetZipFormat;

import app.model.Identifier;
import app.model.KeyValueMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer;

import app.datasource.xml.Datasource;
import app.datasource.xml.DatasourceFiles;

import org.drarivan.app.R;
import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;

public class RecentSearchView extends LinearLayout
        implements ExpandableListPanel.ItemListener,
        SearchResultsActivity.QueryListener {

    /**
     * Settings key of the history text, which holds up to ten dataset identifiers with the most
     * recently opened last; loadRecentSearches rewrites it each time this view is constructed.
     */
    public final String historyKey = "DATASET_SEARCH_HISTORY";
    private ExpandableListPanel listView;
    private SearchResultsAdapter adapter;

    public RecentSearchView(Context context) {
        super(context);

        listView = new ExpandableListPanel(getContext());
        try {
            adapter = new SearchResultsAdapter(listView);
            // The view is handed to the panel here and again in setListener, so child and group
            // events come back to the handlers below.
            listView.setData(adapter, this);
            listView.setListener(this);
            listView.setItemsSelectable(false);
            listView.setGroupsSelectable(false);
            listView.getProgressBar().setScaleY(3);

            // Before any query the adapter holds exactly one group, the recent searches; the first
            // search clears it.
            adapter.groups.clear();
            adapter.groups.add(loadRecentSearches());
            listView.refresh();
            listView.expandAllGroups();
            addView(listView);
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to load layout.", e.getMessage());
        }
    }

    @Override
    public void onChildClick(final Object itemil) {
        openResult((Suggestion) itemil);
    }

    /**
     * Child clicks and child edits both end in openDataset with preview on, so each one opens the
     * overview activity and also records the dataset in the history.
     */
    public void openResult(final Suggestion result) {
        openDataset(result, true);
    }


    public void onResultHighlighted(Suggestion result) {

    }

    @Override
    public void onChildEdit(Object itemil) {
        openResultFromList((Suggestion) itemil);
    }

    @Override
    public boolean onGroupClick(Object groupKey, boolean longClick) {
        return handleQuery((String) groupKey, longClick);
    }

    public void openResultFromList(final Suggestion result) {
        openDataset(result, true);
    }

    @Override
    public void onGroupEdit(Object groupKey) {
        onTextChosen((String) groupKey);
    }

    public void onTextChosen(String query) {

    }

    @Override
    public void onQuery(String query) {
        // search() catches its own exceptions, so this catch only prints; the list keeps whatever
        // state the adapter had reached.
        try {
            adapter.search(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChildSelected(Object itemKey) {
        onResultHighlighted((Suggestion) itemKey);
    }

    @Override
    public void onChildCheckedChange(Object itemKey, boolean select) {
        onResultChanged((Suggestion) itemKey, select);
    }

    @Override
    public void onGroupCheckedChange(Object groupKey, boolean select) {
        onTextChanged((String) groupKey, select);
    }

    public void onTextChanged(String query, boolean select) {

    }

    /**
     * Returns false, so every group click, short or long, is reported as not handled.
     */
    public boolean handleQuery(String query, boolean longClick) {
        return false;
    }

    public void onResultChanged(Suggestion result, boolean select) {

    }

    /**
     * The data is fetched first. If fetching throws, the overview is not opened, the history is
     * not updated, and the error text is shown in an alert instead.
     */
    public void openDataset(final Suggestion result, boolean preview) {
        try {
            DatasetManager.fetchAll(result);

            if (preview) {
                DatasetOverviewActivity.start5(getContext(), result.id);
            }
            saveRecentSearch(result.id);

            result.id.getLabel();

        } catch (Exception e) {
            UiHelper.showAlert(getContext(), "Error", e.toString());
            e.printStackTrace();
        }


    }

    /**
     * Moves the identifier to the end of the stored list, removing an equal earlier entry first,
     * then keeps only the last ten. Example: with 11 entries after the add, subList(0, 1) is
     * cleared and the oldest entry goes; with exactly 10 the range is empty and nothing is
     * removed.
     */
    private void saveRecentSearch(Identifier identifier) {
        try {
            String value = AppSettings.getString(getContext(), historyKey, "");
            List<Identifier> identifiers = Identifier.parseList(value, true);
            identifiers.remove(identifier);
            identifiers.add(identifier);

            if (identifiers.size() >= 10)
                identifiers.subList(0, identifiers.size() - 10).clear();

            // Rebuilds the history text by appending each identifier to an empty string in list
            // order, oldest first.
            String updated = Identifier.appendAll("", identifiers.toArray(new Identifier[identifiers.size()]));
            AppSettings.putString(getContext(), historyKey, updated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the recent-searches group from the stored history, keeping only identifiers whose
     * header in the data store is a dataset result. Only the kept identifiers are written back, so
     * entries that no longer resolve are pruned from the settings. On an exception the group is
     * returned with whatever items were added before it.
     */
    private SearchResultsAdapter.ResultGroup loadRecentSearches() {
        String text = "";
        SearchResultsAdapter.ResultGroup group = new SearchResultsAdapter.ResultGroup();
        group.title = "Recent Searches";

        try {
            String value = AppSettings.getString(getContext(), historyKey, "");
            List<Identifier> identifiers = Identifier.parseList(value, true);

            FileRepository store = ContentEnvironment.getDataStore();
            group.items = new ArrayList();

            for (Identifier identifier : identifiers) {
                FileSerializer.FileHeader header = store.getHeader(identifier);

                if (header instanceof DatasetZipFormat.DatasetResult) {
                    DatasetZipFormat.DatasetResult result = (DatasetZipFormat.DatasetResult) header;
                    group.items.add(new Suggestion(result.getIdentifier(), result.getDataSource(), result.getLayout(), false));
                    text = Identifier.appendAll(text, identifier);
                }
            }
            // Stored order is oldest first, so reversing puts the most recent dataset at the top;
            // the saved text keeps the oldest-first order.
            Collections.reverse(group.items);

            AppSettings.putString(getContext(), historyKey, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    /**
     * Groups and their item lists are copy-on-write lists, so the panel can read them while
     * search() clears them and handler callbacks append to them.
     */
    public static class SearchResultsAdapter extends TableModel {

        private List<ResultGroup> groups = new CopyOnWriteArrayList<>();
        /**
         * One top group lives for the adapter's lifetime; each non-blank search clears it and adds
         * it back as the first group.
         */
        private ResultGroup topGroup = new ResultGroup();
        private ExpandableListPanel view;
        /**
         * Threads of the latest non-blank search, one per datasource; the array is replaced on
         * each such search and read by hideProgressWhenDone.
         */
        private Thread[] threads = new Thread[0];
        /**
         * Created without arguments, so it posts to the looper of the thread that constructs the
         * adapter; result groups and the progress check run there.
         */
        private Handler handler = new Handler();
        /**
         * The current search text; volatile because worker threads compare their own filter
         * against it to discard stale results.
         */
        private volatile String query;
        /**
         * Threads that have reached their finally block. A thread is still alive when its posted
         * check runs, so being in this set is what counts it as done.
         */
        private final Set<Thread> finishedThreads = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());

        public SearchResultsAdapter(ExpandableListPanel listView) {
            this.view = listView;
            this.topGroup.title = "Top Results";
            this.topGroup.top = true;
        }

        /**
         * The top group is expanded again after each refresh; when present it sits at index 0
         * because search() adds it first.
         */
        private void addGroup(ResultGroup group) {
            groups.add(group);
            view.refresh();

            int top = groups.indexOf(topGroup);
            if (top >= 0)
                view.getListView().expandGroup(top);
        }

        /**
         * Called from each search thread's finally block. It marks the calling thread as done and
         * posts the check, so the progress bar is only changed on the handler's thread.
         */
        public synchronized void scheduleHideProgress() {
            finishedThreads.add(Thread.currentThread());
            handler.post(() -> hideProgressWhenDone());
        }

        @Override
        public Suggestion getItem(int groupIndex, int childIndex) {
            return groups.get(groupIndex).items.get(childIndex);
        }

        /**
         * The progress bar stops only when no thread of the current search is both alive and
         * unmarked. Example: with three sources, after two threads finish the third is still
         * running and active stays true; once the third marks itself, its posted check finds none
         * active.
         */
        private void hideProgressWhenDone() {
            boolean active = false;
            for (Thread thread : threads) {
                if (thread.isAlive() && !finishedThreads.contains(thread))
                    active = true;
            }
            if (!active)
                view.setProgressBarIndeterminate(false);
        }

        /**
         * All result state and the stale-result filter are reset before the blank check, so a null
         * or blank query leaves an empty list, starts no threads and leaves the progress bar
         * unchanged.
         */
        public void search(String query) {
            try {
                groups.clear();
                topGroup.items.clear();
                finishedThreads.clear();
                this.query = query;
                view.refresh();

                if ((query == null) || query.trim().isEmpty())
                    return;

                groups.add(topGroup);
                List<Datasource> sources = ContentEnvironment.listDatasources();
                threads = new Thread[sources.size()];

                view.setProgressBarIndeterminate(true);

                for (int i = 0; i < sources.size(); i++) {
                    // Each source gets its own thread and a cap of 20 suggestions.
                    threads[i] = createSearchThread(sources.get(i), query, 20);
                    threads[i].start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public Thread createSearchThread(final Datasource source, final String filter, final int limit) {
            return new Thread(() -> loadGroupResults(source, filter, limit));
        }

        /**
         * Runs on a search thread. A source without a data resource, or one that is disabled,
         * contributes nothing. Stream parsers search the source's autocomplete file, and query
         * autocompleters receive the source's attributes. Every path, including early returns and
         * exceptions, reaches scheduleHideProgress through the finally block.
         */
        private void loadGroupResults(final Datasource source, final String filter, final int limit) {
            try {
                AutocompleteSource dataSource = source.findLastDataResource();
                if ((dataSource == null) || !source.isEnabled())
                    return;

                ResultGroup group = new ResultGroup();

                if (dataSource instanceof AutocompleteSource.StreamParser) {
                    File autocompleteFile = DatasourceFiles.getAutocompleteFile(ContentEnvironment.getDatasourceStore(), source.getIdentifier());

                    if ((autocompleteFile == null) || !autocompleteFile.exists())
                        return;

                    try (FileInputStream in = new FileInputStream(autocompleteFile)) {
                        group.items = ((AutocompleteSource.StreamParser) dataSource).search(in, true, filter, limit);
                    }
                }

                if (dataSource instanceof AutocompleteSource.QueryAutocompleter) {
                    KeyValueMap attributes = source.getAttributes();
                    group.items = ((AutocompleteSource.QueryAutocompleter) dataSource).query(attributes, filter, limit);
                }
                // A full result list marks the title as capped. With limit 20, 20 items give the
                // source label followed by " (20+)"; 19 items give the bare label.
                String suffix = (group.items.size() >= limit) ? (" (" + limit + "+)") : "";
                group.title = source.getIdentifier().getLabel() + suffix;
                group.item = source.getIdentifier();

                // Results of an outdated query are dropped
                if ((group.items.size() > 0) && (filter.equals(query))) {
                    // The query can change again between the check above and the posted run, so
                    // the callback checks once more on the handler thread before touching any
                    // group.
                    handler.post(() -> {
                        if (!filter.equals(query))
                            return;

                        // Up to the first 3 hits of each primary source go into the top group. They
                        // appear on the refresh triggered by addGroup.
                        for (int i = 0; i < Math.min(group.items.size(), 3); i++) {
                            if (source.isPrimary())
                                topGroup.items.add(group.items.get(i));
                        }
                        addGroup(group);
                    });
                }
            } catch (Exception e) {
                System.out.println("Autocomplete [" + source + "]: " + e);
                e.printStackTrace();
            } finally {
                scheduleHideProgress();
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public String getTitle(int i) {
            return groups.get(i).title;
        }

        @Override
        public boolean isGroupChecked(int i) {
            return false;
        }

        @Override
        public void setRowChecked(int i, boolean b) {

        }

        @Override
        public int getLevel(int i) {
            return 0;
        }

        @Override
        public int getChildCount(int i) {
            return groups.get(i).items.size();
        }

        @Override
        public boolean isChildChecked(int i, int j) {
            return false;
        }

        @Override
        public void setCellChecked(int i, int j, boolean b) {

        }

        @Override
        public int getSpan(int i) {
            return 2131165463;
        }

        @Override
        public Cell getGroupTitleCell(int i) {
            return new Cell(getTitle(i));
        }

        @Override
        public Bitmap getThumbnail(int i, int i1) {
            return null;
        }

        /**
         * Builds one styled line from three parts joined by "  |  ". Top-group rows show the
         * emphasised title, then the description and type; other rows omit the title. Example: a
         * top row with title A, description d and type T gives "A  |  d  |  T"; a non-top row
         * gives "d  |  T", or just "T" when there is no description.
         */
        @Override
        public Cell getPrimaryCell(int i, int i1) {
            Context context = view.getContext();
            Suggestion result = getItem(i, i1);

            boolean top = groups.get(i).top;
            String description = result.id.getDescription();


            String title = result.label.getLabel();
            String path = description != null ? ((top ? "  |  " : "") + description) : "";
            String type = result.record.getValue("TYPE");
            String extension = type != null ? ((path.isEmpty() && !top ? "" : "  |  ") + type) : "";

            Cell titleCell = new Cell(TextUtils.concat(
                    QuoteText.plainSpan(context, top ? title : "", R.attr.colorTextEmphasis),
                    QuoteText.plainText(context, path),
                    QuoteText.plainText(context, extension)));
            titleCell.foregroundColor = 3;
            return titleCell;
        }

        @Override
        public Cell getSecondaryCell(int i, int i1) {
            return new Cell(getItem(i, i1).id.getLabel(),
                    ContentEnvironment.getIconForType(getItem(i, i1).title));
        }

        @Override
        public Cell getTopCell(int i, int i1) {
            return new Cell(getItem(i, i1).id.getId(), 0);
        }

        /**
         * Ordering compares titles alone; the top flag and the items play no part in it.
         */
        private static class ResultGroup implements Comparable {
            public Identifier item;
            public String title;
            public List<Suggestion> items = new CopyOnWriteArrayList<>();
            public boolean top = false;

            public int compareTitle(ResultGroup o) {
                return title.compareTo(o.title);
            }

            @Override
            public int compareTo(Object o) {
                return compareTitle((ResultGroup) o);
            }
        }
    }
}
