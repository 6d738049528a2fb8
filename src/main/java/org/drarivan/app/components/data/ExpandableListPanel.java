/*
 * Hosts an ExpandableListView inside a SwipeRefreshLayout, within an inflated frame that also
 * holds a progress bar, status text, a toolbar and a floating button. A TableModel passed to
 * setAdapter or setData is wrapped by the inner adapter. The adapter supplies group and child
 * counts and binds each row's cells into views. It also sends clicks, checkbox taps, long presses
 * and scrolling back to the model and to the ItemListener. A refresh either notifies the adapter
 * at once, or goes through a Timer whose ReloadTask posts a ReloadRunnable to the UI thread, which
 * may first ask the model to reload. Most flag setters take effect only when rows are next bound.
 */
package org.drarivan.app.components.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.TimerTask;

import org.drarivan.app.R;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;

public class ExpandableListPanel extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Package-visible so ReloadRunnable can reach the adapter and its dataSource. It is null until
     * setAdapter runs, and the panel's methods check for null before using it.
     */
    ExpandableAdapter adapter ;
    private ProgressBar progressBar;
    private TextView statusBar;
    private ViewGroup toolbar;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView listView;
    private LayoutType layoutType = LayoutType.List;

    /**
     * Replaced on each delayed refresh rather than reused, because a cancelled java.util.Timer
     * cannot accept new tasks.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Stays null until the first scheduleDelayedReload call. It is kept apart from refreshTimer so
     * that a delayed reload and a scheduled refresh do not cancel each other.
     */
    private Timer reloadTimer = null;
    /**
     * Only ReloadRunnable updates this value, after each timer-driven refresh. It starts at
     * construction time, so a delayed refresh requested within 500 ms of creating the panel waits
     * 200 ms.
     */
    long lastRefreshTime = System.currentTimeMillis();

    private boolean preventDoubleClick = true;  // ignore child clicks repeated within two seconds

    private boolean itemsSelectable = true;
    private boolean itemEditable = false;
    private boolean groupsSelectable = true;
    private boolean groupEditable = false;
    /**
     * Also decides whether a hidden group checkbox keeps its space: INVISIBLE when counts are
     * shown, GONE when they are not.
     */
    private boolean showItemsCount = true;

    private ItemListener listener;

    /**
     * The button flag sets visibility for every view in the call, so passing false adds them all
     * as GONE. Only views that are not ViewGroups, added to a LinearLayout toolbar, get
     * wrap-content params with a 6 dp margin on each side. ViewGroups keep their own params.
     */
    public void addToolbarViews(boolean button, View... views){
        for (View view : views){
            if (getToolbar() instanceof LinearLayout && !(view instanceof ViewGroup) ){
                int padding = UiHelper.dpToPx(getContext(), 6);
                ViewGroup.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams)layoutParams).setMargins( padding, padding,  padding,  padding);
                view.setLayoutParams(layoutParams);
            }
            view.setVisibility(button ? VISIBLE : GONE);
            getToolbar().addView(view);
        }
    }

    /**
     * The handler always returns true, which consumes group clicks, so tapping a group never
     * expands or collapses it. The listener is always told groupExpanded is true. setAdapter
     * installs the adapter as group click listener and replaces this handler, so call this method
     * after setAdapter.
     */
    public void initGroupClickListener(){
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                if (listener != null && adapter != null) listener.onGroupClick( adapter.getGroup(i), true);
                return true;
            }
        });
    }

    /**
     * Shows the shared floating button and replaces both its click listener and its image. Later
     * calls override earlier ones.
     */
    public void setFloatingButton(int resId, OnClickListener onClickListener){
        FloatingActionButton floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setVisibility(VISIBLE);
        floatingActionButton.setOnClickListener(  onClickListener);
        floatingActionButton.setImageResource(resId);
    }


    /**
     * The scroll is posted to the list's queue so it runs after the current click finishes.
     * scrollToTop does nothing when no adapter is set or there are no groups, and it prints any
     * exception instead of throwing it.
     */
    public void setScrollToTopButton(){
        setFloatingButton(2131165339, new OnClickListener() {
            @Override
            public void onClick(View v) {
                getListView().post(() -> scrollToTop());
            }

            private void scrollToTop(){
                try {
                    if (adapter == null || adapter.getGroupCount() == 0) return;
                    getListView().smoothScrollToPosition(0);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }


        });
    }

    /**
     * Uses the List layout, which shows visible dividers between children.
     */
    public ExpandableListPanel(Context context){
        this(context, LayoutType.List);
    }

    /**
     * Child dividers are transparent for Card and News_List, so cards stand apart. They take the
     * themed disabled colour for List. Group dividers always use that colour at a height of 1
     * pixel.
     */
    public ExpandableListPanel(Context context, LayoutType layoutType){
        super(context);

        LayoutInflater.from(context).inflate(2131492906,  this, true);

        FrameLayout frame = findViewById(R.id.listPanelFrame);
        progressBar = findViewById(R.id.listPanelProgress);
        statusBar = findViewById(R.id.listPanelStatus);
        toolbar = findViewById(R.id.listPanelToolbar);
        // The refresh layout and the list are built in code and not inflated, so the layout file
        // only provides the frame that hosts them.
        refreshLayout = new SwipeRefreshLayout(getContext());

        refreshLayout.setOnRefreshListener(this);

        ColorDrawable dividerColor  = new ColorDrawable(Color.TRANSPARENT);
        ColorDrawable dividerColor2  = new ColorDrawable(UiHelper.getThemeColor(context, R.attr.colorDisabled));

        listView = new ExpandableListView(context);
        listView.setNestedScrollingEnabled(true);

        listView.setChildDivider(layoutType == LayoutType.List ? dividerColor2 : dividerColor);
        listView.setDivider(dividerColor2);
        listView.setDividerHeight(1);

        // Read on every child bind to pick padding and backgrounds.
        this.layoutType = layoutType;
        this.listener = listener;

        // The list must be the refresh layout's only child so the pull gesture is detected when
        // the list is at its top.
        refreshLayout.addView(listView);
        frame.addView(refreshLayout,  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public FloatingActionButton getFloatingActionButton(){
        return  findViewById(R.id.fab);
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public ExpandableListView getListView() {
        return listView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public TextView getStatusBar() {
        return statusBar;
    }

    public ViewGroup getToolbar() {
        return toolbar;
    }

    /**
     * Builds a new adapter on each call and registers it as child click, long click, group click
     * and scroll listener on the list. The adapter's double-click timer restarts at zero with each
     * new adapter.
     */
    public void setAdapter(TableModel dataSource){
        adapter = new ExpandableAdapter(this, dataSource);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        listView.setOnGroupClickListener(adapter);
        listView.setOnScrollListener(adapter);
    }

    public void setGroupEditable(boolean groupEditable) {
        this.groupEditable = groupEditable;
    }

    public void setGroupsSelectable(boolean groupsSelectable) {
        this.groupsSelectable = groupsSelectable;
    }

    public void setItemEditable(boolean itemEditable) {
        this.itemEditable = itemEditable;
    }

    public void setItemsSelectable(boolean itemsSelectable) {
        this.itemsSelectable = itemsSelectable;
    }

    /**
     * Can be called before or after setAdapter, because the adapter reads this field each time an
     * event arrives.
     */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setPreventDoubleClick(boolean preventDoubleClick) {
        this.preventDoubleClick = preventDoubleClick;
    }

    /**
     * Posted, so callers on any thread can use it. Passing true shows a spinning bar and passing
     * false hides the bar entirely.
     */
    public void setProgressBarIndeterminate(boolean indeterminate) {
        progressBar.post( new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(indeterminate ? VISIBLE : GONE);
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    public void setShowItemsCount(boolean showItemsCount) {
        this.showItemsCount = showItemsCount;
    }

    /**
     * Only stops the spinner. Pulling to refresh does not reload the model or the list.
     */
    @Override // SwipeRefreshLayout listener
    public void onRefresh() {
        getRefreshLayout().setRefreshing(false);
    }

    /**
     * The adapter passes group objects from the model's getTitle and child objects from its
     * getItem. onGroupClick's return value decides whether the list consumes the click.
     * onChildEdit comes from a child's bottom icon, onChildSelected from its edit indicator, and
     * onGroupEdit from a group's expand image.
     */
    public interface ItemListener{
        void onChildClick(Object item);
        boolean onGroupClick(Object item, boolean groupExpanded);
        void onChildEdit(Object item);
        void onGroupEdit(Object item);
        void onChildSelected(Object item);
        void onChildCheckedChange(Object item, boolean checked);
        void onGroupCheckedChange(Object group, boolean checked);
    }

    /**
     * Expands the groups that exist right now. Groups added later start collapsed.
     */
    public void expandAllGroups(){
        if (adapter == null) return;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    public void expandFirstGroup(){
        if (adapter == null) return;
        if (adapter.getGroupCount() != 0 ) listView.expandGroup(0);
    }

    /**
     * With an adapter, this notifies it at once on the calling thread, so call it on the UI
     * thread. Without one, it falls through to the timer path, which only updates lastRefreshTime.
     */
    public void refresh(){
        scheduleRefresh( false, false);
    }

    /**
     * Delayed calls cancel any pending one, so a burst of calls ends in a single reload, and the
     * last call's reloadDataSource wins. Worked delay: if the last timer refresh finished 300 ms
     * ago, the new one waits 200 ms. If it finished 800 ms ago, it waits 10 ms. The immediate path
     * does not update lastRefreshTime.
     */
    public void scheduleRefresh( boolean delayed, boolean reloadDataSource){
        try {
            if (!delayed && adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
            refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.schedule(new ReloadTask( this, reloadDataSource), ( (System.currentTimeMillis() - lastRefreshTime) < 500) ? 200 : 10 );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets the adapter before the listener. The order does not matter, because the adapter reads
     * the listener field when each event arrives.
     */
    public void setData(TableModel accountsModel, ItemListener listener) {
        setAdapter(accountsModel);
        setListener(listener);
    }

    /**
     * Each call cancels any earlier pending reload. After delay milliseconds, the model's
     * onDataChanged runs on the UI thread, followed by an immediate refresh. Failures are printed,
     * not thrown.
     */
    public void scheduleDelayedReload(long delay) {
        try {
            if (reloadTimer != null) reloadTimer.cancel();
            reloadTimer = new Timer();
            TimerTask task = new TimerTask() {
                private void refreshData() {
                    try {
                        if (adapter != null) adapter. dataSource .onDataChanged();
                        refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's own thread, so the work is posted to
                    // the view's UI thread before touching the adapter.
                    post(() -> refreshData());
                }
            };
            reloadTimer.schedule(task, delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Card and News_List change child padding, backgrounds and thumbnail handling in getChildView.
     * List uses the themed bar background.
     */
    public enum LayoutType{Card, List, News_List};

    /**
     * As an inner class it reads the panel's flags, listener and list directly. The owner field is
     * the panel passed in by setAdapter.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener  {
        /**
         * Package-visible so ReloadRunnable and scheduleDelayedReload can call onDataChanged on
         * it.
         */
        TableModel dataSource;
        private ExpandableListPanel owner;

        public ExpandableAdapter(ExpandableListPanel exListPanel, TableModel ds){
            dataSource = ds;
            owner = exListPanel;
        }

        @Override
        public int getGroupCount(){
            return dataSource.getGroupCount();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return dataSource.getChildCount(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition){
            return dataSource.getTitle(groupPosition);
        }

        @Override
        public Object getChild( int groupPosition, int childPosition){
            return dataSource.getItem(groupPosition, childPosition);
        }

        /**
         * Ids are just positions and hasStableIds is false, so children of different groups share
         * ids and must not be told apart by id.
         */
        @Override
        public long getGroupId(int groupPosition){
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition){
            return childPosition;
        }

        /**
         * With one view type per kind, any recycled convertView is assumed to be the same layout
         * inflated below.
         */
        @Override
        public int getGroupTypeCount() {
            return 1;
        }

        @Override
        public int getGroupType(int groupPosition){
            return -1;
        }

        @Override
        public int getChildTypeCount() {
            return 1;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition){
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Each of the three cells is fetched in its own try block, and a getter that throws yields
         * an "[ ERROR ]" cell so the other cells still bind. Any other failure returns a freshly
         * inflated view with nothing bound.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
            try {
                View view = convertView;

                if (view == null) {
                    LayoutInflater inflater =  (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(2131492904, parent, false );
                }

                dataSource.getSpan(groupPosition);

                View backgroundView = view.findViewById(R.id.expandableGroupBackgroundColor);

                ImageView groupIcon = view.findViewById(R.id.expandableGroupIcon);

                TextView titleView = view.findViewById(R.id.expandableGroupTitle);
                TextView footerView = view.findViewById(R.id.expandableGroupFooter);
                TextView countLabelView = view.findViewById(R.id.expandableGroupItemsCount);

                CheckBox checkBox = view.findViewById(R.id.expandableGroupCheckBox);
                ImageView expandIndicator = view.findViewById(R.id.expandableGroupExpandImage);

                TableModel.Cell titleCell;
                TableModel.Cell footerCell;
                TableModel.Cell countLabelCell;

                try{
                    titleCell = dataSource.getGroupTitleCell(groupPosition);
                }catch (Exception ex){
                    titleCell = new TableModel.Cell("[ ERROR ]");
                    ex.printStackTrace();
                }
                try{
                    footerCell = dataSource.getFooterCell(groupPosition);
                }catch (Exception ex){
                    footerCell = new TableModel.Cell("[ ERROR ]");
                    ex.printStackTrace();
                }
                try{
                    countLabelCell =  dataSource.getCountLabelCell(groupPosition);
                }catch (Exception ex){
                    countLabelCell = new TableModel.Cell("[ ERROR ]");
                    ex.printStackTrace();
                }

                // The title cell supplies both the group icon and the title text. The title is
                // bound without a compound drawable.
                bindIcon(groupIcon, titleCell);
                bindTextView( titleView, titleCell, false);
                bindText( footerView,  footerCell);
                bindText( countLabelView,  countLabelCell);
                countLabelView.setVisibility(showItemsCount ? VISIBLE : GONE);

                // The model's getLevel value is used directly as the colour int for the group
                // background.
                backgroundView.setBackgroundColor(dataSource.getLevel(groupPosition));

                if (!owner.groupsSelectable) checkBox.setVisibility(showItemsCount ? INVISIBLE : GONE);
                // Uses a click listener, not a checked-change listener, so the setChecked call
                // during binding does not fire callbacks. Only user taps reach
                // onGroupCheckChanged.
                checkBox.setChecked(dataSource.isGroupChecked(groupPosition));
                checkBox.setOnClickListener((View selectedView ) ->{
                    onGroupCheckChanged(groupPosition, selectedView);
                });
                // The expand image acts as the group edit button. It is visible only when groups
                // are editable, and a click reports onGroupEdit.
                expandIndicator.setVisibility(owner.groupEditable ? VISIBLE : GONE);
                expandIndicator.setOnClickListener((View selectedView ) ->{
                    onGroupEditClick(groupPosition, selectedView);
                });

                return  view;
            } catch(Exception ex) {
                ex.printStackTrace();
                LayoutInflater inflater =  (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(2131492904, parent, false );
                return view;
            }
        }

        /**
         * Fetches seven cells, each replaced by an "[ ERROR ]" cell if its getter throws, plus an
         * optional thumbnail. It then binds them, applies the panel's layout type, and wires the
         * checkbox, bottom icon and edit indicator to the listener.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild,  View convertView, ViewGroup parent) {
            try {
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(2131492905, parent, false);
                }

                TextView titleTextView =  view.findViewById(R.id.expandableItemTitle);
                TextView subTitleTextView =  view.findViewById(R.id.expandableItemSubTitle);
                TextView bottomTextView =  view.findViewById(R.id.expandableItemBottom);
                View bottomMargin = view.findViewById(R.id.expandableItemBottomMargin);
                TextView topLeftTextView =  view.findViewById(R.id.expandableItemTopLeft);
                TextView topRightTextView =  view.findViewById(R.id.expandableItemTopRight);
                TextView bottomLeftTextView =  view.findViewById(R.id.expandableItemBottomLeft);
                TextView bottomRightTextView =  view.findViewById(R.id.expandableItemBottomRight);

                ImageView bottomIcon = view.findViewById(R.id.expandableItemBottomIcon);
                ImageView thumbnail = view.findViewById(R.id.expandableItemThumbnail);

                CheckBox checkBox = view.findViewById(R.id.expandableItemCheckBox);
                ImageView actionIndicator = view.findViewById(R.id.expandableItemEditIndicator);

                TableModel.Cell topIconCell;
                TableModel.Cell bottomIconCell;
                TableModel.Cell subtitleCell;
                TableModel.Cell bottomCell;
                TableModel.Cell topLeftCell;
                TableModel.Cell topRighCell;
                TableModel.Cell bottomLeftCell;

                // The cells do not map to views by name. The secondary cell feeds both the bottom
                // icon and the title. The top cell fills the top-left text and the extra cell
                // fills the subtitle. The left cell fills the bottom-left text and the primary
                // cell fills the bottom-right text.
                try{ topIconCell = dataSource.getSecondaryCell(groupPosition, childPosition); }catch (Exception ex){ topIconCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try {  bottomCell = dataSource.getBottomCell(groupPosition, childPosition); }catch (Exception ex){ bottomCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try { bottomIconCell = dataSource.getExtraCell(groupPosition, childPosition); }catch (Exception ex){ bottomIconCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try {   subtitleCell = dataSource.getTopCell(groupPosition, childPosition); }catch (Exception ex){ subtitleCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try { topRighCell = dataSource.getRightCell(groupPosition, childPosition); }catch (Exception ex){ topRighCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try {  topLeftCell  = dataSource.getLeftCell(groupPosition, childPosition); }catch (Exception ex){ topLeftCell  = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}
                try {  bottomLeftCell = dataSource.getPrimaryCell(groupPosition, childPosition); }catch (Exception ex){bottomLeftCell = new TableModel.Cell("[ ERROR ]"); ex.printStackTrace();}

                Bitmap thumb = null;
                try{ thumb = dataSource.getThumbnail(groupPosition, childPosition); }catch (Exception ex){ ex.printStackTrace(); }

                bindIcon(bottomIcon, topIconCell );


                bindTextView(titleTextView, topIconCell , false );
                // Hides the title whenever the secondary cell has null text, even if the cell
                // carries an icon that would otherwise keep it visible.
                if (topIconCell != null && topIconCell.text == null) titleTextView.setVisibility(GONE);

                bindText( topLeftTextView, subtitleCell );
                bindText( topRightTextView, topRighCell );
                bindText( subTitleTextView, bottomIconCell );
                bindText( bottomLeftTextView, topLeftCell );
                bindText( bottomRightTextView, bottomLeftCell );
                bindText( bottomTextView, bottomCell );

                // Overrides what bindText just set: the bottom text is parsed as HTML and then
                // flattened to a trimmed plain string, which drops any styling. The plain result
                // also decides whether the Card bottom margin shows.
                Spanned bottomText = UiHelper.fromHtmlSafe(bottomCell.text == null ? null : bottomCell.text.toString() );

                bottomTextView.setText(bottomText == null ? null : bottomText .toString().trim());

                // A thumbnail is darkened with a black filter at alpha 200 of 255. The else branch
                // clears the bitmap and the filter because the row may be a recycled one that had
                // a thumbnail.
                if (thumb != null){
                    thumbnail.setImageBitmap(thumb);
                    thumbnail.setVisibility(VISIBLE);
                    thumbnail.setColorFilter(Color.argb( 200, 0,0,0 ));
                } else {
                    thumbnail.setImageBitmap(null);
                    thumbnail.clearColorFilter();
                    thumbnail.setVisibility(GONE);
                }

                if (owner.getLayoutType() == LayoutType.Card || owner.getLayoutType() == LayoutType.News_List ){
                    ViewGroup topLayout = view.findViewById(R.id.expandableItemLayout);
                    ViewGroup backgroundLayout = view.findViewById(R.id.expandableItemMainLayout);
                    ViewGroup cardLayout = view.findViewById(R.id.expandableItemCardLayout);
                    if (owner.getLayoutType() == LayoutType.Card){
                        // Card rows get 4 padding around the content and 2 around the background,
                        // with a card drawable behind them. The bottom margin shows only when the
                        // flattened bottom text is not blank.
                        UiHelper.setPadding(getContext(), 4,4,4,4, topLayout);
                        UiHelper.setPadding(getContext(), 2,2,2,2, backgroundLayout);
                        backgroundLayout.setBackground( getContext().getDrawable(2131165592) );
                        bottomMargin.setVisibility(bottomText != null && !bottomText.toString().trim().isEmpty() ? VISIBLE : GONE );
                    }
                    if (owner.getLayoutType() == LayoutType.News_List){
                        // News_List rows get horizontal padding only on the content and vertical
                        // padding only on the background. The bottom margin is always hidden.
                        UiHelper.setPadding(getContext(), 4,0,4,0, topLayout);
                        UiHelper.setPadding(getContext(), 0,6,0,6, backgroundLayout);
                        backgroundLayout.setBackground( getContext().getDrawable(2131165593) );
                        bottomMargin.setVisibility(GONE);
                    }

                    // The card's original background is saved once in a tag keyed by the card
                    // layout id. A recycled row can then get it back after a thumbnail row
                    // replaced it with transparent.
                    if (cardLayout.getTag(R.id.expandableItemCardLayout) == null) cardLayout.setTag(R.id.expandableItemCardLayout, new Drawable[]{ cardLayout.getBackground() });
                    if (thumb != null) cardLayout.setBackground( new ColorDrawable(Color.TRANSPARENT) );
                    else cardLayout.setBackground( ((Drawable[]) cardLayout.getTag(R.id.expandableItemCardLayout))[0] );
                    // With a thumbnail, the bottom text background is always transparent. Without
                    // one, it uses the theme attribute in bottomCell.topPadding, or stays
                    // transparent when that value is zero.
                    bottomTextView.setBackgroundColor( thumb == null ? (bottomCell.topPadding == 0 ? Color.TRANSPARENT : UiHelper.getThemeColor(getContext(), bottomCell.topPadding)) : Color.TRANSPARENT );
                }
                if (owner.getLayoutType() == LayoutType.List){
                    ViewGroup background = view.findViewById(R.id.expandableItemBackground);
                    background.setBackgroundColor( UiHelper.getThemeColor(getContext(), R.attr.colorBarBackground));
                    bottomMargin.setVisibility(GONE);
                }
                // INVISIBLE rather than GONE, so child rows keep the same alignment whether or not
                // items can be selected.
                if (owner.itemsSelectable)
                    checkBox.setVisibility(VISIBLE);
                else
                    checkBox.setVisibility(INVISIBLE);
                checkBox.setChecked(dataSource.isChildChecked(groupPosition, childPosition));
                checkBox.setOnClickListener((View selectedView ) ->{
                    onChildCheckChanged(groupPosition, childPosition, selectedView);
                });
                // A tap on the bottom icon reports onChildEdit, while the edit indicator below
                // reports onChildSelected.
                bottomIcon.setOnClickListener((View selectableView) ->{
                    onChildEditClick(groupPosition, childPosition, selectableView);
                });

                actionIndicator.setVisibility( owner.itemEditable ? VISIBLE : GONE);
                actionIndicator.setOnClickListener((View selectedView ) ->{
                    onChildActionClick(groupPosition, childPosition, selectedView);
                });

                return  view;
            } catch(Exception ex) {
                ex.printStackTrace();
                LayoutInflater inflater =  (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = inflater.inflate(2131492905, parent, false );

                return view;
            }


        }

        /**
         * Always true, so every child click reaches onChildClick.
         */
        @Override public boolean isChildSelectable(int groupPosition, int childPosition){
            return true;
        }

        /**
         * Writes the new state to the model first, then tells the listener.
         */
        private void onGroupCheckChanged(int groupPosition, View selectableView) {
            CheckBox checkBox = ((CheckBox)selectableView);
            boolean checked = checkBox.isChecked();

            dataSource.setRowChecked(groupPosition, checkBox.isChecked());
            if (listener != null) listener.onGroupCheckedChange(getGroup(groupPosition), checked );
        }

        private void onChildCheckChanged(int groupPosition, int childPosition, View selectableView) {
            CheckBox checkBox = ((CheckBox)selectableView);
            boolean checked = checkBox.isChecked();

            dataSource.setCellChecked(groupPosition, childPosition, checked);
            if (listener != null) listener.onChildCheckedChange(getChild(groupPosition, childPosition), checked );
        }

        private void onGroupEditClick(int groupPosition, View selectableView) {
            if (listener != null) listener.onGroupEdit(getGroup(groupPosition) );
        }

        private void onChildEditClick(int groupPosition, int childPosition, View selectableView) {
            if (listener != null) listener.onChildEdit(getChild(groupPosition, childPosition) );
        }

        private void onChildActionClick(int groupPosition, int childPosition, View selectableView) {
            if (listener != null) listener.onChildSelected(getChild(groupPosition, childPosition) );
        }

        /**
         * Without a listener, this returns false so the list toggles the group as usual. With one,
         * the listener's return value decides.
         */
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (listener != null) return listener.onGroupClick(getGroup(groupPosition), parent.isGroupExpanded(groupPosition));
        return false;
        }

        @Override
        public boolean onChildClick( ExpandableListView parent,  View v, int groupPosition,
                                     int childPosition, long id){
            // Worked example: an accepted click at 10000 ms followed by one at 11500 ms means the
            // second is ignored (1500 < 2000) and consumed. lastClickTime is updated only for
            // accepted clicks, so ignored taps do not extend the window.
            if (preventDoubleClick && SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Object child  = getChild(groupPosition, childPosition);
            // Returns false when no listener is set, so the list handles the click itself.
            if (listener != null) {
                listener.onChildClick(child);
                return true;
            }
            return false;
        }

        /**
         * Converts the flat list position into a packed group/child position. A long press only
         * ever checks a row, never unchecks it. The model is updated before the listener, and the
         * on-screen checkbox shows the change when the row is next bound. Other position types
         * return false.
         */
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            try{
                long pos = listView.getExpandableListPosition(position);

                int itemType = ExpandableListView.getPackedPositionType(pos);
                int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                int childPosition = ExpandableListView.getPackedPositionChild(pos);

                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // group item long clicked
                    dataSource.setRowChecked(groupPosition, true);
                    if (listener != null) listener.onGroupCheckedChange(getGroup(groupPosition), true );
                    return true;
                }

                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    // child item long clicked
                    dataSource.setCellChecked(groupPosition, childPosition, true);
                    if (listener != null) listener.onChildCheckedChange(getChild(groupPosition, childPosition), true );

                    return true;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return false;
        }

        /**
         * The icon flag is true here, so the cell's iconRes becomes the text view's left compound
         * drawable.
         */
        private void bindText(TextView titleTextView, TableModel.Cell cell){
            bindTextView(titleTextView, cell, true);
        }

        /**
         * The icon shows when the cell has a bitmap or a nonzero iconRes. A bitmap takes priority,
         * and that branch clears any earlier tint. The two branches pass different padding
         * arguments to UiHelper.setPadding.
         */
        private void bindIcon(ImageView imageView, TableModel.Cell cell){
            if (imageView == null || cell == null) return;
            imageView.setVisibility(cell.bitmap != null || cell.iconRes != 0 ? VISIBLE : GONE);
            if (cell.bitmap == null){
                if (cell.tintColor != 0 ) imageView.setColorFilter( UiHelper.getThemeColor(getContext(), cell.tintColor));
                imageView.setImageResource( cell.iconRes );
                UiHelper.setPadding(getContext(), 8, cell.backgroundColor, 8, cell.borderColor, imageView);
            }else {
                imageView.clearColorFilter();
                imageView.setImageBitmap(cell.bitmap  );
                UiHelper.setPadding(getContext(), cell.underlineColor, cell.backgroundColor, cell.strikeColor, cell.borderColor, imageView);
            }
        }


        /**
         * The view is hidden only when the text is null or blank and the cell has neither a bitmap
         * nor an iconRes. After that, each styling field is applied only when it holds a
         * non-default value.
         */
        private void bindTextView(TextView titleTextView, TableModel.Cell cell, boolean icon){
            if (titleTextView == null || cell == null) return;
            titleTextView.setVisibility((cell.text == null || cell.text.toString().trim().isEmpty()) && cell.bitmap == null && cell.iconRes == 0 ? GONE : VISIBLE);
            if (icon){
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(cell.iconRes, 0, 0, 0);
            }

            // The cell's width field is used as a text colour resource, and its height field as a
            // text size resource.
            if (cell.width != 0 ) UiHelper.setTextColorRes(getContext(), cell.width, titleTextView);
            if (cell.tintColor != 0 ) UiHelper.tintCompoundDrawables(getContext(), cell.tintColor, titleTextView);
            if (cell.height != 0 ) UiHelper.setTextSizeRes(getContext(), cell.height, titleTextView);
            if (cell.imageResId >= 0 ) titleTextView.setTypeface(null, cell.imageResId);
            // Runs after the style step above and reuses the current style, so a font family from
            // label keeps any style set from imageResId.
            if (cell.label != null ) titleTextView.setTypeface(Typeface.create(cell.label, titleTextView.getTypeface().getStyle()));
            // foregroundColor, when positive, is a maximum line count with an ending ellipsis.
            // highlightColor below is a minimum height in dp.
            if (cell.foregroundColor > 0 ){
                titleTextView.setMaxLines(cell.foregroundColor);
                titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (cell.weight > 0 ) titleTextView.setLetterSpacing(cell.weight);
            if (cell.alignment > 0 ) titleTextView.setGravity(cell.alignment);
            if (cell.highlightColor > 0 ) titleTextView.setMinHeight(UiHelper.dpToPx(getContext(), cell.highlightColor));
            if (cell.topPadding != 0 ) titleTextView.setBackgroundColor( UiHelper.getThemeColor(getContext(), cell.topPadding));
            UiHelper.setPadding(getContext(), cell.underlineColor, cell.backgroundColor, cell.strikeColor, cell.borderColor, titleTextView);

            if (  cell.selected  ){ // flash once, then clear the flag
                QuoteText.flashBackground( titleTextView, cell.leftPadding);
                cell.selected = false;
            }

            // Text is used as-is when the cell is marked spanned or the text is null. Otherwise it
            // is parsed as HTML.
            titleTextView.setText(cell.spanned || cell.text == null ? cell.text  : Html.fromHtml(cell.text.toString()));
        }

        /**
         * Kept per adapter, so setAdapter's new adapter starts the double-click window afresh.
         */
        private long lastClickTime = 0;

        /**
         * Runs on every scroll callback. It tells the model each visible group row and each
         * visible child, so those model calls happen many times while scrolling.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                long pos = listView.getExpandableListPosition(i);

                int itemType = ExpandableListView.getPackedPositionType(pos);
                int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                int childPosition = ExpandableListView.getPackedPositionChild(pos);

                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) dataSource.onRowChanged(groupPosition);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) dataSource.onRangeChanged(groupPosition,childPosition);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }


    }

}
