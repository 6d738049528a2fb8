/*
 * Shows the stored datasets as an expandable, checkable list with a toolbar, and offers menu
 * actions that clean up unused entries, send a backup and restore one. onCreateView builds the
 * list panel, a DatasetAdapter over the data store and a DatasetToolbarController whose selection
 * provider reads the adapter's checked identifiers. List events come in through the ItemListener
 * callbacks, which either open another activity or ask the toolbar to recompute its buttons.
 * Reloads go through refreshDatasets, which posts the adapter reload onto the list view, so it can
 * also be called from the worker thread that onResume starts. The nested DatasetPickerDialog
 * reuses the same adapter inside an alert dialog with a search bar and reports the chosen
 * identifiers to a SelectionListener.
 */
package org.drarivan.app.dataset;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.io.file.FileSerializer.FileHeader;

import app.model.Identifiable;
import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.SettingsActivity;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UiHelper.ConfirmCallback;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.ExpandableListPanel.ItemListener;
import org.drarivan.app.components.data.TableModel.Cell;
import org.drarivan.app.components.data.TableModel.FileTableModel;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.search.RecentSearchView;
import org.drarivan.app.statistics.StatisticsUtils;

public class DatasetListFragment extends androidx.fragment.app.Fragment
        implements StatisticsUtils.SeriesProvider, ItemListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * datasetList and adapter stay null until onCreateView runs, which is why refreshDatasets and
     * the selection provider check them before use.
     */
    private ExpandableListPanel datasetList;
    private DatasetToolbarController toolbarController;
    private DatasetAdapter adapter;

    /**
     * Completes the restore flow by asking whether existing files should be overwritten and
     * passing the answer to importContent as its third argument; both Yes and No go on with the
     * import, and only that flag differs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the backup file chooser
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            UiHelper.showConfirmDialog(getContext(), "Restore Backup", "Overwrite existing files?", "Yes", "No", true, new ConfirmCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    try {
                        // After a successful import the list is reloaded and RecreateAppActivity
                        // is started; if importContent throws, its toString is shown in an alert
                        // and none of the later steps run.
                        ContentEnvironment.importContent(getContext(), uri, result);
                        refreshDatasets();
                        Toast.makeText(getContext(), "Successful.", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getContext(), SettingsActivity.RecreateAppActivity.class));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        UiHelper.showAlert(getContext(), "Error", ex.toString());
                    }
                }
            });
        }
    }

    /**
     * Captured in onAttach; it stays null when the host context does not implement ResultListener,
     * and is then handed to attachChart as null.
     */
    private StatisticsUtils.ResultListener statsHost;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // This must be set before the view is built, because onCreateView hands it to attachChart.
        if (context instanceof StatisticsUtils.ResultListener) {
            statsHost = (StatisticsUtils.ResultListener) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(2131623942, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the view tree in order: the adapter must exist before the toolbar's selection
     * provider can be queried, and refreshButtons runs after the buttons have been created; if any
     * step throws, an alert is shown and an empty FrameLayout is returned so the fragment still
     * has a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            setHasOptionsMenu(true);
            datasetList = new ExpandableListPanel(getContext());
            // The adapter is kept in a field because the selection provider, refreshDatasets and
            // getSeries all read its checked values.
            datasetList.setData(adapter = new DatasetAdapter(datasetList), this);
            datasetList.setListener(this);
            datasetList.getRefreshLayout().setOnRefreshListener(this);

            // reload clears every check before reloading, so the selection is empty after a
            // toolbar action; getSelectedDatasets returns an empty array while no adapter exists,
            // which gives a count of zero in the toolbar's visibility check.
            toolbarController = new DatasetToolbarController(datasetList, new DatasetToolbarController.SelectionProvider() {
                @Override
                public void reload()
                {
                    if (adapter != null) {
                        adapter.clearAllChecks();
                        refreshDatasets();
                    }
                }

                @Override
                public Identifier[] getSelectedDatasets()
                {
                    if (adapter == null) return new Identifier[0];
                    return adapter.getCheckedValues();
                }
            });
            // This fragment is passed as the SeriesProvider, so the chart menu works on the
            // datasets that getSeries collects from the checked rows.
            toolbarController.attachChart(getParentFragmentManager(), this, statsHost);
            // Both buttons get a null visibility listener, so confirming their dialogs only
            // reloads the selection.
            toolbarController.addWatchlistButton(null);
            toolbarController.addParametersButton(null);
            toolbarController.addExportButtons();
            toolbarController.addDeleteSelectedButton();
            toolbarController.refreshButtons();
            return datasetList;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            UiHelper.showAlert(getContext(), "Error", ex.getMessage());
            return new FrameLayout(getContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled item returns true whether or not its action succeeded; any other item falls
        // through to the superclass.
        switch (item.getItemId()) {
            case 2131296463:
                try {
                    UiHelper.showOkCancelDialog(getContext(), "Data Cleanup", "Delete unused datasets? This action cannot be undone.", new ConfirmCallback() {
                        @Override
                        public void onResult(boolean result)
                        {
                            // Only a positive answer runs the cleanup; collectStaleKeys is called
                            // with true, and the size of the list it returns is reported as the
                            // number of deleted entries.
                            if (result) {
                                try {
                                    List paths = ContentEnvironment.collectStaleKeys(getContext(), true);
                                    refreshDatasets();
                                    Toast.makeText(getContext(), "Successful. " + paths.size() + " entries deleted.", Toast.LENGTH_SHORT).show();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    UiHelper.showAlert(getContext(), "Error", ex.toString());
                                }
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            case 2131296464:
                try {
                    final Uri uri = ContentEnvironment.getBackupUri(getContext());
                    // Sends the backup URI through a share chooser as EXTRA_STREAM, with read
                    // grant flags so the receiving app can open that stream.
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/backup");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Save backup file"));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    UiHelper.showAlert(getContext(), "Error", ex.toString());
                }
                return true;
            // Restore: the chosen file comes back with request code 12345, which onActivityResult checks before
            // importing.
            case 2131296465:
                try {
                    // CATEGORY_OPENABLE limits the picker to documents that can be opened as a
                    // stream.
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/*");
                    final String CHOOSER_PROMPT = "Select a backup file";
                    startActivityForResult(Intent.createChooser(intent, CHOOSER_PROMPT), 12345);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean hidden)
    {
        super.setUserVisibleHint(hidden);
    }

    /**
     * getDataStore is called on a worker thread and refreshDatasets then posts the adapter reload
     * back to the list view; an exception is only printed, and the list keeps what it already
     * showed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    ContentEnvironment.getDataStore();
                    refreshDatasets();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reached through onChildEdit; opens charting for the entry's identifier.
     */
    public void openChart(FileHeader entry)
    {
        ChartingActivity.launch(getActivity(), entry.getIdentifier());
    }

    /**
     * Reached through onChildClick; opens the overview screen for the entry's identifier.
     */
    public void openOverview(FileHeader entry)
    {
        DatasetOverviewActivity.start(getActivity(), entry.getIdentifier());
    }

    public void onItemPreview(FileHeader entry)
    {

    }

    /**
     * The checked flag itself is not read; the toolbar re-reads the adapter's checked values
     * through the selection provider.
     */
    public void onItemToggled(FileHeader entry, boolean checked)
    {
        toolbarController.refreshButtons();
    }

    /**
     * Its result is what onGroupClick returns, which is false for every group.
     */
    public boolean shouldSelectPath(String name, boolean show)
    {
        return false;
    }

    public void onPathTapped(String name)
    {

    }

    public void onPathToggled(String name, boolean checked)
    {
        toolbarController.refreshButtons();
    }

    /**
     * Does nothing before onCreateView has created the list; otherwise the reload is posted to the
     * list view, and the adapter null check runs when the runnable executes rather than when it is
     * posted.
     */
    public void refreshDatasets()
    {
        if (datasetList != null) {
            datasetList.post(new Runnable() {
                @Override
                public void run()
                {
                    if (adapter != null) {
                        adapter.loadItems();
                        toolbarController.refreshButtons();
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        refreshDatasets();
        // The spinner is stopped right after the reload is posted, before that posted reload has
        // run.
        datasetList.getRefreshLayout().setRefreshing(false);
    }

    /**
     * The panel passes untyped objects: children are cast to FileHeader entries and groups to
     * String names, and each callback forwards to the typed handler above.
     */
    @Override
    public void onChildSelected(Object o) {
        onItemPreview((FileHeader) o);
    }

    @Override
    public void onChildClick(Object o) {
        openOverview((FileHeader) o);
    }

    @Override
    public void onChildEdit(Object o) {
        openChart((FileHeader) o);
    }

    @Override
    public void onChildCheckedChange(Object o, boolean checked) {
        onItemToggled((FileHeader) o, checked);
    }

    @Override
    public boolean onGroupClick(Object o, boolean checked) {
        return shouldSelectPath((String) o, checked);
    }

    @Override
    public void onGroupEdit(Object o) {
        onPathTapped((String) o);
    }

    @Override
    public void onGroupCheckedChange(Object o, boolean checked) {
        onPathToggled((String) o, checked);
    }

    /**
     * Builds chart series from the identifiers that are checked at the moment the chart menu asks
     * for them.
     */
    @Override
    public DataSeries[] getSeries() {
        return ChartViewModel.collectSeriesOf(adapter.getCheckedValues());
    }

    /**
     * Table model over the data store that supplies each dataset row's cells (identifier id, file
     * size in megabytes, and label or id), and that maps group titles to datasource labels.
     */
    public static class DatasetAdapter extends FileTableModel
    {
        @Override
        public Cell getPrimaryCell(int groupPos, int childPos) {
            // Any failure while reading the entry yields a null cell instead of an exception.
            try {
                Identifiable value = getItem(groupPos, childPos);
                return new Cell(value.getIdentifier().getId(), 2131165471);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public Cell getTopCell(int groupPos, int childPos) {
            try {
                Identifiable value = getItem(groupPos, childPos);
                // The byte count is divided by 1024 twice, e.g. 3145728 bytes becomes 3.0 before
                // it is formatted and given the " MB" suffix; an error while reading the size
                // returns a null cell.
                double mb = ContentEnvironment.getDataStore().getFileSize(value.getIdentifier()) / 1024.0 / 1024.0;
                String data = DoubleType.AdaptiveNumberFormat.groupedTwoFormat.format(mb) + " MB";
                return new Cell(data);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public Cell getSecondaryCell(int groupPos, int childPos)
        {
            Identifier value = getItem(groupPos, childPos).getIdentifier();
            // Uses the label, or the id when isBlank reports the label as blank.
            String data = StringType.isBlank(value.getLabel()) ? value.getId() : value.getLabel();
            return new Cell(data, ContentEnvironment.getIconResource(value));
        }

        @Override
        public int getSpan(int groupPos)
        {
            return 2131165463;
        }

        @Override
        public Cell getGroupTitleCell(int groupPos) {
            return new Cell(getDisplayName(this.getTitle(groupPos)));
        }

        /**
         * Scans all datasource headers and compares each id with the value ignoring case, so "abc"
         * matches an id "ABC" and that header's label is returned; if nothing matches or the
         * lookup throws, the value comes back unchanged. The headers are read again on each call,
         * once per group title shown.
         */
        public static String getDisplayName(String value)
        {
            try {
                FileHeader[] sources = ContentEnvironment.getDatasourceStore().getAllHeaders();
                for (Identifiable e : sources) {
                    if (e.getIdentifier().getId().equalsIgnoreCase(value)) {
                        return e.getIdentifier().getLabel();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }

        /**
         * Binds to ContentEnvironment's data store, the same store that getTopCell reads file
         * sizes from.
         */
        public DatasetAdapter(ExpandableListPanel list)
        {
            super(list, ContentEnvironment.getDataStore());
        }
    }

    /**
     * Builds a dataset chooser dialog; the listener field is read only when an item or button is
     * used, so setSelectionListener works whether it is called before or after createDialog.
     */
    public static class DatasetPickerDialog
    {
        private ExpandableListPanel datasetList;
        private RecentSearchView searchView;
        private DatasetAdapter adapter;
        private SelectionListener listener;

        /**
         * Only onChildClick forwards anything: a tapped entry reports its single identifier to the
         * selection listener right away, and every other event ends in an empty method or returns
         * false.
         */
        private ExpandableListPanel createList(Context context)
        {
            datasetList = new ExpandableListPanel(context);
            datasetList.setAdapter(adapter = new DatasetAdapter(datasetList));
            datasetList.setListener(new ItemListener()
            {
                public void onItemClick(FileHeader header)
                {
                    if (DatasetPickerDialog.this.listener != null) {
                        DatasetPickerDialog.this.listener.onSelected(header.getIdentifier());
                    }
                }

                public void onItemPreview(FileHeader header)
                {
                }

                public void openChart(FileHeader header)
                {
                }

                public void onItemToggled(FileHeader header, boolean checked)
                {
                }

                @Override
                public void onChildClick(Object o)
                {
                    onItemClick((FileHeader) o);
                }

                public boolean shouldSelectPath(String name, boolean show)
                {
                    return false;
                }

                @Override
                public boolean onGroupClick(Object o, boolean checked)
                {
                    return shouldSelectPath((String) o, checked);
                }

                public void onPathTapped(String name)
                {
                }

                public void onPathToggled(String name, boolean checked)
                {
                }

                @Override
                public void onChildEdit(Object o)
                {
                    openChart((FileHeader) o);
                }

                @Override
                public void onGroupEdit(Object o)
                {
                    onPathTapped((String) o);
                }

                @Override
                public void onChildSelected(Object o)
                {
                    onItemPreview((FileHeader) o);
                }

                @Override
                public void onChildCheckedChange(Object o, boolean checked)
                {
                    onItemToggled((FileHeader) o, checked);
                }

                @Override
                public void onGroupCheckedChange(Object o, boolean checked)
                {
                    onPathToggled((String) o, checked);
                }
            });
            // With exactly one group, that group is expanded at once.
            if (adapter.getGroupCount() == 1) {
                datasetList.getListView().expandGroup(0);
            }
            return datasetList;
        }

        /**
         * Replaces the root's children with the search results view and the search bar; the
         * results view takes weight 1, so the bar keeps its natural height at the bottom, and a
         * non-blank query is passed to the results view at once.
         */
        private void addSearchAndQuery(LinearLayout root, UiHelper.SearchBar searchBar)
        {
            root.removeAllViews();
            root.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
            root.addView(searchBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (!StringType.isBlank(searchBar.getQuery())) {
                searchView.onQuery(searchBar.getQuery());
            }
        }

        /**
         * Defers the swap with post on the root; addSearchAndQuery reads the query from the bar
         * itself.
         */
        private void postSearchLayout(LinearLayout root, UiHelper.SearchBar searchBar, String query)
        {
            root.post(() -> {
                addSearchAndQuery(root, searchBar);
            });
        }

        public Dialog createDialog(final Context context)
        {
            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(context);
            try {
                datasetList = createList(context);
                searchView = new RecentSearchView(context)
                {
                    @Override
                    public void openResult(AutocompleteSource.Suggestion result)
                    {
                        // The suggestion's id is reported only when the suggestion carries a
                        // record.
                        super.openDataset(result, false);
                        if (DatasetPickerDialog.this.listener != null && result.getRecord() != null) {
                            DatasetPickerDialog.this.listener.onSelected(result.getId());
                        }
                    }

                    @Override
                    public void onChildClick(Object o)
                    {
                        openResult((AutocompleteSource.Suggestion) o);
                    }
                };
                LinearLayout root = new LinearLayout(context);
                UiHelper.SearchBar searchBar = new UiHelper.SearchBar(context);
                // Each query posts the swap, so after the first one the search results view sits
                // where the dataset list was.
                searchBar.setListener(query -> postSearchLayout(root, searchBar, query));
                searchBar.setBackgroundResource(2131165593);
                root.setOrientation(LinearLayout.VERTICAL);
                root.addView(datasetList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
                root.addView(searchBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                build.setView(root);
                // Select reports all checked identifiers in one call, which is an empty array when
                // nothing is checked.
                build.setPositiveButton("Select", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null && adapter != null) {
                            listener.onSelected(adapter.getCheckedValues());
                        }
                    }
                });
                build.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                Dialog dialog = build.create();
                dialog.getWindow().setBackgroundDrawableResource(2131165590);
                return dialog;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return build.create();
            }
        }

        public void setSelectionListener(SelectionListener listener)
        {
            this.listener = listener;
        }

        public interface SelectionListener
        {
            /**
             * Varargs lets a single tapped entry and the Select button's array of checked entries
             * use the same callback.
             */
            void onSelected(Identifier... ids);
        }
    }
}
