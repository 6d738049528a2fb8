/*
 * Shows one editor tab: a PortfolioItemEditor model chosen by the MODEL argument, displayed in an
 * expandable list through the inner adapter. The portfolio is not held here but read from the host
 * activity whenever it is needed. Each resume, swipe or reload loads the model on a background
 * thread and then posts refreshAfterLoad to the main thread. That step expands groups, clears the
 * check selection and rebuilds the toolbar of kind buttons. List callbacks such as clicks, edits
 * and checks go to the model, and checked children are also kept in the adapter's selected list.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.model.Identifier;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import lib.drarivan.platform.portfolio.Portfolio;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.portfolio.editor.model.PortfolioItemEditor;

public class PortfolioEditorFragment extends Fragment implements ExpandableListPanel.ItemListener, SwipeRefreshLayout.OnRefreshListener, ViewPagerContentManager.TabHolder
{
    private ExpandableListPanel listView;
    private EditorItemAdapter adapter;
    private Menu menu;

    private PortfolioItemEditor model;

    /**
     * Random until onCreateView replaces it with the model's kind; getTabInfo sets its label from
     * the TITLE argument.
     */
    public Identifier title = Identifier.random(false);
    private Handler handler = new Handler();
    /**
     * Cleared in onPause; while false, reloadAsync and refreshItemsAsync do nothing, so a paused
     * tab starts no background loads.
     */
    private boolean active = true;
    /**
     * After each load, refreshItems expands all groups and refreshSummary expands the first group;
     * both are checked, so both can apply.
     */
    public boolean refreshItems = true;
    public boolean refreshSummary = false;

    /**
     * Adapter that represents items from a general model
     */
    public class EditorItemAdapter extends TableModel
    {
        /**
         * A list of the raw child objects; add does not check for an existing entry, and remove
         * drops one matching entry.
         */
        public List selected = new ArrayList<>();
        private int padding = 10;
        private int titleLayout = R.attr.colorTextSecondary;
        private int subtitleLayout = R.attr.colorTextPrimary;
        private Format dateFormat;
        private int headerLayout, footerLayout;
        private PortfolioEditorFragment owner;
        /**
         * One flag shared by every group, so isGroupChecked returns the same value for all of
         * them.
         */
        private boolean allSelected = false;

        public EditorItemAdapter(PortfolioEditorFragment owner) {
            this.dateFormat = DateFormat.getDateFormat(owner.getContext());
            this.headerLayout = UiHelper.getThemeResourceId(owner.getContext(), R.attr.editorHeaderLayout);
            this.footerLayout = UiHelper.getThemeResourceId(owner.getContext(), R.attr.editorFooterLayout);
            this.owner = owner;
        }

        @Override
        public void setCellChecked(int group, int item, boolean checked) {
            Object child = getItem(group, item);
            if (checked)
                selected.add(child);
            else
                selected.remove(child);
        }

        /**
         * Checks or unchecks every child in the group through setCellChecked, then redraws the
         * list.
         */
        @Override
        public void setRowChecked(int group, boolean checked) {
            int childCount = getChildCount(group);
            for (int i=0; i<childCount; i++)
                setCellChecked(group, i, checked);
            allSelected = checked;
            listView.refresh();
        }

        @Override
        public void onDataChanged() {
            // Data changes are handed to the model, which owns the items.
            model.onRefresh();
        }
        public Object[] getSelectedItems() {
            return selected.toArray(new Object[selected.size()]);
        };

        @Override public Object getItem(int groupPosition, int childPosition) {
            return model.getChild(groupPosition, childPosition);
        }
        @Override public Cell getLeftCell(int groupPosition, int childPosition) {
            Object obj = model.getChild(groupPosition, childPosition);
            CharSequence text = model.getChildText(groupPosition, childPosition);
            // Error objects get the model's error text added after their own text, but only once
            // the activity has loaded a portfolio.
            if (getPortfolio() != null && obj instanceof Portfolio.ExceptionFactory)
            {
                Portfolio.ExceptionFactory factory = (Portfolio.ExceptionFactory) obj;
                text = TextUtils.concat(text, PortfolioItemEditor.buildErrorText(PortfolioEditorFragment.this.getContext(), getPortfolio(), factory));
            }
            Cell cell = new Cell(text);
            cell.spanned = true;
            cell.setColors(-1,0,-1, padding);
            cell.weight = 0.018f;
            return cell;
        };
        @Override public Cell getRightCell(int groupPosition, int childPosition) {
            Cell cell = new Cell(model.getChildDetail(groupPosition, childPosition));
            cell.height = 2131100454;
            cell.setColors(-1,0,-1, padding);
            return cell;
        };
        @Override public Cell getPrimaryCell(int groupPosition, int childPosition) {
            Cell cell = new Cell(model.getChildSubtext(groupPosition, childPosition));
            cell.width = R.attr.colorTextSecondary;
            cell.foregroundColor = 1;
            cell.height = 2131100456;
            cell.setColors(-1,padding,-1, padding);
            return cell;
        }
        @Override public Cell getTopCell(int groupPosition, int childPosition) {
            Cell cell = new Cell(model.getGroupSubtext(groupPosition, childPosition));
            cell.height = 2131100457;
            cell.width = R.attr.colorTextSecondary;
            cell.setColors(-1,padding,-1, padding);
            return cell;
        };
        @Override public Cell getSecondaryCell(int groupPosition, int childPosition) {
            // The model supplies a resource id here rather than text, and the cell is built from
            // that alone.
            int resource = model.getChildId(groupPosition, childPosition);
            Cell cell = new Cell(null, resource);
            cell.setColors(0,padding,0, padding);
            return cell;
        };
        @Override public int getChildCount(int groupPosition) {
            return model.getChildrenCount(groupPosition);
        };
        @Override public int getSpan(int groupPosition) {
            return 0;
        };
        @Override public Object getTitle(int groupPosition) {
            return model.getGroup(groupPosition);
        };
        @Override public Cell getCountLabelCell(int groupPosition) {
            Cell groupCell = new Cell(model.getFooterText(groupPosition));
            groupCell.setColors(4, 12, 4, 12);
            groupCell.height = 2131100457;
            return groupCell;
        }
        @Override public int getGroupCount() {
            return model.getGroupCount();
        };
        @Override public Cell getFooterCell(int groupPosition) {
            Cell groupCell = new Cell(model.getGroupTitle(groupPosition));
            groupCell.height = 2131100454;
            groupCell.weight = 0.018f;
            return groupCell;
        }
        @Override public Cell getGroupTitleCell(int groupPosition) {
            Cell groupCell = new Cell(model.getGroupDescription(groupPosition));
            // Group descriptions are centered when the model's hidden flag is set.
            if (model.hidden)
                groupCell.alignment = Gravity.CENTER;
            groupCell.setColors(4, 12, 4, 12);
            return groupCell;
        };
        @Override public boolean isGroupChecked(int groupPosition) {
            return allSelected;
        };
        @Override public boolean isChildChecked(int groupPosition, int childPosition) {
            // Uses contains, so a child counts as checked when any selected entry is equal to it.
            return selected.contains(this.getItem(groupPosition, childPosition));
        };
    }

    private void refreshList()
    {
        listView.refresh();
    }

    /**
     * Called in main thread after loading a model
     */
    private void refreshAfterLoad()
    {
        if (refreshItems)
            listView.expandAllGroups();
        if (refreshSummary)
            listView.expandFirstGroup();

        if (adapter != null)
            adapter.selected.clear();

        rebuildToolbar();
    }

    /**
     * Loads/reloads a portfolio in background thread
     */
    private void loadModelInBackground()
    {
        // Runs on a worker thread and passes the handler so the model can post its own updates.
        // The refreshAfterLoad post also happens when there is no model or portfolio, but not when
        // loading throws.
        try
        {
            Portfolio port = getPortfolio();
            if (model != null && port != null)
                model.loadPortfolio(getPortfolio(), handler);
            handler.post(this::refreshAfterLoad);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void onItemSelected(Identifier modelButton, View view)
    {
        try
        {
            highlightItem(modelButton);
            model.onKindSelected(modelButton);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private TextView[] itemViews = new TextView[0];

    public static PortfolioEditorFragment newInstance(String title, Identifier portfolio, Identifier modelExtra)
    {
        PortfolioEditorFragment fragment = new PortfolioEditorFragment();
        Bundle bundle = new Bundle();
        UiHelper.putItemToBundle(bundle, "PORTFOLIO", portfolio);
        UiHelper.putItemToBundle(bundle, "MODEL", modelExtra);
        bundle.putString("TITLE", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns early when the fragment is detached, and keeps the current toolbar when the model
     * has no kinds. Each button's click selects the kind at the same index. The old toolbar views
     * are removed before the new row is added, and the default kind is highlighted.
     */
    public void rebuildToolbar()
    {
        try
        {
            if (getContext() == null) {
                return;
            }

            int[] buttonIcons = model.getKindIcons();
            Identifier[] buttonKinds = model.availableKinds();
            String[] buttonLabels = new String[buttonKinds.length];
            for (int i=0; i<buttonLabels.length; i++)
            {
                buttonLabels[i] = buttonKinds[i].getLabel();
            }

            // Checked after the labels are built, so with zero kinds the existing toolbar stays as
            // it is.
            if (buttonKinds.length == 0) {
                return;
            }

            itemViews = UiHelper.createLabelViews(getContext(), buttonLabels, buttonIcons);
            for (int i=0; i<itemViews.length; i++) {
                final Identifier modelButton = buttonKinds[i];
                // The kind is copied into a final local so each listener keeps its own button's
                // kind.
                itemViews[i].setOnClickListener(view-> onItemSelected(modelButton, view));
            }
            listView.getToolbar().removeAllViews();
            listView.addToolbarViews(true, UiHelper.createScrollableRow(getContext(), itemViews));
            UiHelper.setBackgroundColors(getContext(), R.attr.colorToolbarBackground, getListView().getToolbar());
            highlightItem(model.defaultKind());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the activity to rebuild balances, save and reload the items, which sets all three
     * flags; it does nothing under any other host.
     */
    public void requestFullUpdate() {
        if (getActivity() instanceof PortfolioEditorActivity)
            ((PortfolioEditorActivity) getActivity()).refreshPortfolio(true, true, true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Kept so the activity can press items of this menu from an ACTION extra.
        this.menu = menu;
        model.createOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns a text label when the MODEL argument names no known model, and an empty FrameLayout
     * when setup throws. A default security from the activity is passed to the model before the
     * toolbar is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            active = true;
            model = PortfolioItemEditor.create(this, getModelExtra());
            if (model == null)
                return UiHelper.createLabel(getContext(), "Missing Model ID.");
            title = model.kind;
            listView = new ExpandableListPanel(getContext());
            listView.setData(adapter = new EditorItemAdapter(this), this);
            listView.setItemsSelectable(true);
            listView.setGroupsSelectable(false);
            listView.getRefreshLayout().setOnRefreshListener(this);
            listView.setListener(this);
            listView.setShowItemsCount(model.enabled);
            if (model.selected)
                listView.initGroupClickListener();
            listView.setScrollToTopButton();
            listView.setPreventDoubleClick(false);
            setHasOptionsMenu(true);

            if (getActivity() instanceof PortfolioEditorActivity)
            {
                Identifier defaultSecurity = ((PortfolioEditorActivity) getActivity()).getDefaultSecurity();
                if (defaultSecurity != null)
                    model.onKindChanged(defaultSecurity);
            }

            rebuildToolbar();
            return listView;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return new FrameLayout(getContext());
    }

    /**
     * Returns null under another host activity or before the activity has loaded the portfolio.
     */
    public Portfolio getPortfolio()
    {
        if (getActivity() instanceof PortfolioEditorActivity)
            return ((PortfolioEditorActivity) getActivity()).getPortfolio();
        return null;
    }

    public Identifier getModelExtra()
    {
        return UiHelper.readItemFromBundle(getArguments(), "MODEL");
    }

    public Handler getHandler() {
        return handler;
    }

    public Menu getMenu()
    {
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The model gets the first chance at each menu item.
        if (model.onMenuItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.active = false;
    }

    @Override
    public Identifier getTabInfo()
    {
        // Sets the label on the same title object each call, using "?" when TITLE is absent.
        if (getArguments() != null) {
            title.setLabel(getArguments().getString("TITLE", "?"));
        }
        return title;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        active = true;
        reloadAsync();
    }

    @Override
    public void onChildClick(Object child)
    {
        try
        {
            // A child click goes to the model's onItemBound and a child edit to onItemUnbound;
            // errors in either are only printed.
            model.onItemBound(child);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChildEdit(Object child)
    {
        try
        {
            model.onItemUnbound(child);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupEdit(Object group)
    {

    }

    @Override
    public boolean onGroupClick(Object group, boolean collapsed)
    {
        try
        {
            // If the model throws, true is returned to the panel.
            return model.canSelectItem(group, collapsed);
        }
        catch(Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }


    @Override
    public void onChildSelected(Object child)
    {
    }

    @Override
    public void onChildCheckedChange(Object child, boolean enabled)
    {
        try
        {

            // Keeps adapter.selected in step with the panel's checks before the model is told.
            if (enabled)
                adapter.selected.add(child);
            else
                adapter.selected.remove(child);
            model.setItemChecked(child, enabled);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupCheckedChange(Object group, boolean checked)
    {
        try
        {
            model.setItemSelected(group, checked);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a background load and also schedules an immediate panel reload; both are skipped
     * quietly when the view is not yet created.
     */
    @Override
    public void reload()
    {
        try
        {
            reloadAsync();
            ExpandableListPanel view = listView;
            if (view != null) {
                view.scheduleDelayedReload(0);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onRefresh()
    {
        reload();
        // The spinner stops right away while the load goes on in the background.
        listView.getRefreshLayout().setRefreshing(false);
    }

    public synchronized void refreshItemsAsync()
    {
        // Only a redraw of the current data, posted to the main thread, with no new load.
        if (listView != null && active) {
            handler.post(this::refreshList);
        }
    }

    public synchronized void reloadAsync()
    {
        if (listView != null && active)
            new Thread(this::loadModelInBackground).start();
    }

    public void highlightItem(Identifier sender)
    {
        // Buttons are matched by label, so two kinds with the same label would both match.
        if (sender != null)
            UiHelper.highlightSelected(getContext(), itemViews, sender.getLabel());
    }

    public ExpandableListPanel getListView() {
        return listView;
    }

    public EditorItemAdapter getAdapter() {
        return adapter;
    }
}
