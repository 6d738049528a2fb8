/*
 * Shows RSS feeds as an expandable list, one group per feed and its items as children, backed by a
 * FeedLoader view model that lives in the activity scope under the feedType key. FeedAdapter turns
 * the view model's feeds, thumbnails, image bitmaps and feedMap into cells for
 * ExpandableListPanel. Expanding a group starts loadFeed, and the loader callbacks refresh the
 * list, switch the progress bar, store the selected feed's key and scroll to it. Flagged groups
 * drive the edit and delete toolbar buttons, and the options menu adds feeds or switches locale.
 * The resumed flag stops list refreshes while the fragment is paused.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.rss.FeedItem;
import app.rss.RssFeed;
import app.style.Color2;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.SettingsActivity;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.web.WebViewActivity;

/**
 * Besides drawing the list, the fragment receives ExpandableListPanel item events and
 * swipe-to-refresh events, so the panel and its refresh layout both call back into it.
 */
public class FeedListFragment extends androidx.fragment.app.Fragment implements ExpandableListPanel.ItemListener,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both buttons start out hidden by reloadFeeds; updateButtons shows them again from the
     * flagged groups.
     */
    protected ImageButton editButton;
    protected ImageButton deleteButton;
    /**
     * Serves as the view model key and as the prefix of the stored selection key, which gives
     * "RSS_SELECTED_FEED" for the default value.
     */
    protected String feedType = "RSS";
    protected ExpandableListPanel feedList;
    protected FeedAdapter adapter;
    protected FeedLoader viewModel;
    /**
     * Created in onCreateView and handed to the loader with every load request.
     */
    Handler handler;
    /**
     * Starts true and is cleared in onPause; refresh calls check it so that a paused fragment
     * skips redrawing, while state changes such as the progress bar and the saved selection still
     * go through.
     */
    protected boolean resumed = true;

    /**
     * Reads everything from the shared view model instead of copying it, so group and child counts
     * always match viewModel.feeds and each feed's current item list.
     */
    public class FeedAdapter extends TableModel {

        private FeedLoader viewModel;
        private Context context;
        /**
         * Decoded once in the constructor for the current theme and scaled to
         * FeedLoader.thumbnailWidth; used as the fallback picture in getSecondaryCell.
         */
        public Bitmap defaultIcon = null;
        /**
         * When true, every group falls back to full images or defaultIcon, not only groups where
         * some item already has a thumbnail.
         */
        public boolean showIcons = false;

        @Override
        public RssFeed getTitle(int group) {
            // Returns the RssFeed object rather than text; getGroupTitleCell builds the visible
            // title from it.
            return getGroup(group).feed;
        }

        public FeedLoader.SortableFeed getGroup(int group) {
            return viewModel.feeds.get(group);
        }

        @Override
        public Cell getPrimaryCell(int group, int child) {
            // The date and the source go on one line, and the separator is only added when both
            // are non-null. With a date and a null source the line shows just the date; with both
            // it reads "date  |  source".
            String feedName = UiHelper.formatDateTime(context, getItem(group, child).getPubDate(), true, true);
            String sourceName = getItem(group, child).getSource();
            String sep = (sourceName != null && feedName != null) ? "  |  " : "";
            feedName = feedName == null ? "" : feedName;
            sourceName = sourceName == null ? "" : sourceName;
            CharSequence cal = TextUtils.concat(
                    QuoteText.sizedSpan(FeedListFragment.this.getContext(), feedName, R.attr.colorTextEmphasis, 1.0f),
                    QuoteText.sizedSpan(FeedListFragment.this.getContext(), sep, R.attr.colorTextPrimary, 1.0f),
                    QuoteText.sizedSpan(FeedListFragment.this.getContext(), sourceName, R.attr.colorTextEmphasis, 1.0f)
            );
            Cell firstCell = new Cell(cal, 0);
            return firstCell;
        }

        @Override
        public int getChildCount(int group) {
            // The count is the number of items the feed holds right now, so a group that
            // toggleFeed cleared on collapse reports 0 until it is loaded again.
            return getTitle(group).getItems().size();
        }

        @Override
        public int getLevel(int group) {
            // Passes the feed colour's ARGB value as the level, and 0 when the feed has no colour,
            // as new feeds from showAddFeedDialog do.
            return getTitle(group).getColor() == null ? 0 : getTitle(group).getColor().getArgb();
        }

        @Override
        public boolean isGroupChecked(int group) {
            // The flag lives on the view model's SortableFeed, so checked groups last as long as
            // the view model rather than the adapter.
            return getGroup(group).flagged;
        }

        // True if at least one item of the group already has a thumbnail.
        public boolean hasIcon(int group) {
            for (int idx = 0; idx < getChildCount(group); idx++) {
                if (viewModel.thumbnails.get(getItem(group, idx)) != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Bitmap getThumbnail(int group, int child) {
            return null;
        }

        @Override
        public Cell getSecondaryCell(int group, int child) {
            // Picks the image in this order: the item's thumbnail, then the full image, then
            // defaultIcon, and the last two only when showIcons is set or the group has a
            // thumbnail. For a group of three items where only the first has a thumbnail and the
            // second has no full image, the second item gets defaultIcon.
            boolean hasThumbnail = getThumbnail(group, child) != null;
            Bitmap image = viewModel.thumbnails.get(getItem(group, child));
            // Fall back to the full image or the placeholder when the group shows images.
            if (image == null && (showIcons || hasIcon(group))) {
                image = viewModel.imageBitmaps.get(getItem(group, child));
                image = image == null ? defaultIcon : image;
            }
            Cell d = new Cell(getItem(group, child).getTitle(), 0, !hasThumbnail ? image : null, 0, R.attr.colorHighlightText, hasThumbnail ? 2131100453 : 2131100455);
            // The image is still null here when the group has no thumbnail and showIcons is off,
            // so a resource icon with a tint is used in its place.
            if (image == null) {
                d.iconRes = 2131165488;
                d.tintColor = R.attr.colorHighlightText;
            }
            d.setColors(6, 6, 6, 6);
            d.label = UiHelper.getThemeString(FeedListFragment.this.getContext(), R.attr.font_family);
            d.weight = 0.02f;
            return d;
        }

        @Override
        public Cell getBottomCell(int group, int child) {
            boolean useExcerpt = getThumbnail(group, child) != null;
            // The description appears only when both the feed's own flag and the global RSS
            // description preference are on; otherwise the cell is created with null text.
            boolean useDescription = getTitle(group).isShowDescription() && AppSettings.rssDescriptionPref.getBoolean();
            String itemDescription = !useDescription ? null : getItem(group, child).getDescription();
            Cell sndCell = new Cell(itemDescription);
            sndCell.height = useExcerpt ? 2131100455 : 2131100457;
            sndCell.label = UiHelper.getThemeString(FeedListFragment.this.getContext(), R.attr.font_family);
            sndCell.weight = 0.02f;
            sndCell.foregroundColor = 4;
            return sndCell;
        }


        @Override
        public Cell getGroupTitleCell(int group) {
            // With useDefaultLayout set, TableModel's own group title and footer cells are used
            // and the custom cells below are skipped.
            if (useDefaultLayout) {
                Cell c = super.getGroupTitleCell(group);
                return c;
            }
            // The group icon is looked up in feedMap with the RssFeed as key, so a feed with no
            // entry there gets a null icon.
            Cell groupCell = new Cell(getTitle(group).getTitle(), 0, viewModel.feedMap.get(getTitle(group)), 0, 0);
            groupCell.setColors(-1, 8, -1, 8);

            return groupCell;
        }

        /**
         * Collects the flagged feeds in list order and returns an empty array when none are
         * flagged; the delete and edit handlers and updateButtons all rely on this count.
         */
        public RssFeed[] getSelectedFeeds() {
            List<RssFeed> groups = new ArrayList<>();
            for (int idx = 0; idx < viewModel.feeds.size(); idx++) {
                if (viewModel.feeds.get(idx).flagged)
                    groups.add(viewModel.feeds.get(idx).feed);
            }
            return groups.toArray(new RssFeed[groups.size()]);
        }

        @Override
        public FeedItem getItem(int group, int child) {
            return getTitle(group).getItems().get(child);
        }

        @Override
        public Cell getFooterCell(int group) {
            // The footer shows the host part of the feed URL. A null or malformed URL throws
            // inside the try, leaving host null, so the footer cell is built with null text and
            // the list still draws.
            Cell c = null;
            if (useDefaultLayout) {
                c = super.getFooterCell(group);
            } else {
                String host = null;
                try {
                    host = new URL(getTitle(group).getUrl()).getHost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                c = new Cell(host);
                c.width = R.attr.colorTextPrimary;
            }

            return c;
        }

        @Override
        public boolean isChildChecked(int group, int child) {
            return false;
        }

        @Override
        public void setRowChecked(int group, boolean checked) {
            // Only groups can be checked: the flag is written here, while children are never
            // reported as checked and setCellChecked ignores them.
            getGroup(group).flagged = checked;
        }

        @Override
        public void setCellChecked(int group, int child, boolean checked) {

        }

        @Override
        public int getGroupCount() {
            return viewModel.feeds.size();
        }

        public boolean useDefaultLayout = false;

        @Override
        public int getSpan(int group) {
            return 2131165489;
        }

        /**
         * Calls the fragment's getResources, so the adapter can only be built while the fragment
         * is attached, as it is in onCreateView.
         */
        public FeedAdapter(Context context, FeedLoader viewModel) {
            boolean darkTheme = UiHelper.isThemeFlagSet(context, R.attr.isDarkTheme);
            defaultIcon = BitmapFactory.decodeResource(getResources(), darkTheme ? 2131165514 : 2131165515);
            defaultIcon = UiHelper.scaleBitmap(FeedListFragment.this.getContext(), defaultIcon, FeedLoader.thumbnailWidth);
            this.viewModel = viewModel;
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            handler = new Handler();
            resumed = true;
            // The view model is fetched before the adapter is built because the adapter reads from
            // it at once. A default source is installed only when none is set, so a source given
            // earlier to attachViewModel for the same key is kept.
            viewModel = new ViewModelProvider(getActivity()).get(feedType, FeedLoader.class);
            if (viewModel.dataSource == null) {
                viewModel.setDataSource(new FeedLoader.DefaultFeedSource());
            }
            feedList = new ExpandableListPanel(getContext(), ExpandableListPanel.LayoutType.News_List);
            adapter = new FeedAdapter(getContext(), viewModel);
            feedList.setData(adapter, this);
            // Groups can be checked only when a data source exists and is not read-only.
            feedList.setGroupsSelectable(getSettings() == null ? false : !getSettings().isReadOnly());
            feedList.setItemsSelectable(false);
            feedList.setShowItemsCount(false);
            feedList.getRefreshLayout().setOnRefreshListener(this);
            feedList.setScrollToTopButton();
            setHasOptionsMenu(true);

            // Deleting asks for confirmation first, then removes every flagged feed and reloads.
            // The reload also runs after a failure so the list matches whatever the source still
            // holds.
            deleteButton = UiHelper.createIconButtonWithListener(getContext(), 2131165312,
                    v -> {
                        UiHelper.showOkCancelDialog(getContext(), "Delete RSS Feed?", null, r -> {
                            if (!r) return;
                            try {
                                viewModel.removeFeeds(adapter.getSelectedFeeds());
                                reloadFeeds();
                                Toast.makeText(getContext(), "Successfully deleted.", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiHelper.showAlert(getContext(), "Error", e.getMessage());
                                reloadFeeds();
                            }
                        });
                    }
            );

            // Editing does nothing unless exactly one feed is flagged.
            editButton = UiHelper.createIconButtonWithListener(getContext(), 2131165314,
                    v -> {
                        try {
                            RssFeed[] selectedFeeds = adapter.getSelectedFeeds();
                            if (selectedFeeds.length == 1) {
                                showFeedDialog(false, selectedFeeds[0]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
            feedList.addToolbarViews(false, editButton, deleteButton);
            // With an empty feed list this triggers the first load; otherwise it reloads only when
            // the locale changed.
            reloadIfLocaleChanged();

            // Runs after the first load request, so it only expands the stored feed if that feed
            // already has items, for example when the view is rebuilt over a view model that is
            // still alive.
            restoreSelection();
            return feedList;
        } catch (Exception e) {
            e.printStackTrace();
            FrameLayout c = new FrameLayout(getContext());
            return c;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(2131623952, menu);
            super.onCreateOptionsMenu(menu, inflater);
            // The add item is hidden for read-only sources and the locale item is hidden when the
            // source offers no locales; the flag icon shows the saved RSS locale preference.
            FeedLoader.FeedSource settings = getSettings();
            if (settings != null) {
                menu.findItem(R.id.menu_add_feed).setVisible(!getSettings().isReadOnly());
            }
            if (getSettings() != null) {
                menu.findItem(R.id.menu_change_flag).setVisible(getSettings().getLocales().length != 0);
            }
            UiHelper.setFlagIcon(getContext(), menu.findItem(R.id.menu_change_flag), (Locale) AppSettings.rssLocalePref.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_add_feed:
                    showAddFeedDialog();
                    break;
                case R.id.menu_change_flag:
                    // The picker reports back later: the first chosen locale is applied to the
                    // source, the menu icon is updated and the feeds are reloaded in that
                    // callback, while this method returns true at once.
                    Locale[] locales = viewModel.getDataSource().getLocales();
                    SettingsActivity.showLanguagePicker(getContext(), locales, locs -> {
                        Locale locale = (Locale) locs[0];
                        viewModel.getDataSource().setLocale(locale);
                        UiHelper.setFlagIcon(getContext(), item, locale);
                        reloadFeeds();
                    });
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are swallowed and the item is still reported as handled.
            return true;
        }
    }

    private void showAddFeedDialog() {
        // A new feed starts with no colour, so its level in the adapter is 0 until the user picks
        // one.
        RssFeed feed = new RssFeed();
        feed.setColor(null);
        showFeedDialog(true, feed);
    }

    /**
     * Builds one dialog for both modes, with every field prefilled from feed. In add mode the
     * title field is removed and addFeed receives only the URL, colour and the two display flags.
     */
    private void showFeedDialog(boolean isAdd, RssFeed feed) {
        String title = isAdd ? "Add new RSS feed." : "Edit RSS feed.";
        ParameterContainer container = new ParameterContainer("RSS");
        Parameter titleParameter = container.addParameter("RSS:T", "Feed Title", DataTypes.textType, feed.getTitle());
        Parameter urlParameter = container.addParameter("RSS:U", "Feed URL", DataTypes.textType, feed.getUrl());
        Parameter showImageParameter = container.addParameter("RSS:I", "Display Title Image", DataTypes.booleanType, feed.isShowImage());
        Parameter showDescriptionParameter = container.addParameter("RSS:D", "Display Description", DataTypes.booleanType, feed.isShowDescription());
        Parameter colorParameter = container.addParameter("RSS:C", "Color", DataTypes.colorType, feed.getColor());

        urlParameter.setOwnerName("RSS (Really Simple Syndication) is a format for syndicating web content and a common format for news feeds. In order to subscribe to the web content of the website, a URL for the RSS feed is required. Most news websites publishing an RSS link on their home page.");
        urlParameter.setRequired(true);
        if (isAdd) {
            container.removeParameter(titleParameter);
        }
        ParameterPanel.createOkDialog(getContext(), title, container.getSets(), null, new ParameterPanel.ParameterDialogCallback() {
            @Override
            public void onConfirm() {
                try {
                    feed.setTitle(titleParameter.getStringOrNull());
                    feed.setUrl(urlParameter.getStringOrNull());
                    feed.setColor((Color2) colorParameter.getValue());
                    feed.setShowImage(showImageParameter.getBoolean());
                    feed.setShowDescription(showDescriptionParameter.getBoolean());
                    // Edit mode writes the dialog values into the same RssFeed instance and passes
                    // it to the source's updateFeed, which is skipped when no source is set; in
                    // both modes the list is then reloaded.
                    if (isAdd) {
                        addFeed(getContext(), feed.getUrl(), feed.getColor(), feed.isShowImage(), feed.isShowDescription());
                    } else {
                        FeedLoader.FeedSource source = viewModel.dataSource;
                        if (source != null) {
                            source.updateFeed(feed);
                        }
                    }
                    reloadFeeds();
                } catch (Throwable e) {
                    e.printStackTrace();
                    UiHelper.showAlert(FeedListFragment.this.getContext(), "Error", e.getMessage());
                }
            }
        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Checks the locale again each time the page becomes visible, so a locale change made
        // elsewhere in the app reloads the feeds.
        if (isVisibleToUser) {
            reloadIfLocaleChanged();
        }
    }

    /**
     * Reads viewModel directly, so calling it before onCreateView or attachViewModel has set
     * viewModel throws a NullPointerException.
     */
    public FeedLoader.FeedSource getSettings() {
        return viewModel.getDataSource();
    }

    /**
     * Returns true only when it started a reload. An empty feed list always reloads. Otherwise it
     * compares the app locale with the source's locale: if the app is set to German and the source
     * is still on English, the source is switched to German and reloaded. If neither case applies
     * and there is one collapsed group, that group is expanded.
     */
    public synchronized boolean reloadIfLocaleChanged() {
        try {
            if (viewModel == null) return false;
            if (adapter == null) return false;
            if (feedList == null) return false;
            if (viewModel.feeds.isEmpty()) {
                reloadFeeds();
                return true;
            } else {
                Locale userLocale = AppSettings.getLocale();
                FeedLoader.FeedSource dataSource = viewModel.getDataSource();
                if (dataSource != null && !userLocale.equals(dataSource.getLocale())) {
                    dataSource.setLocale(userLocale);
                    reloadFeeds();
                    return true;
                }
            }

            if (adapter.getGroupCount() == 1 && !feedList.getListView().isGroupExpanded(0)) {
                expandGroupAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void loadFeed(final RssFeed feed) {
        viewModel.loadFeeds(getContext(), handler, new FeedLoader.LoadListener() {
            // Each load gets its own counter, and with a limit of 8 the first eight images cause
            // no refresh, while the ninth and every later image redraws the list.
            int itemsLimit = 8;
            int itemsCnt = 0;

            @Override
            public void onFeedStart(RssFeed feed) {
                FeedListFragment.this.onFeedLoading(feed);
            }

            @Override
            public void onFeedsStart(RssFeed... feeds) {

            }

            @Override
            public void onItemImage(RssFeed feed, FeedItem item, Bitmap itemImage) {
                // Returns before counting, so images that arrive while paused do not use up the
                // eight that are skipped.
                if (!resumed) return;
                // After the first images, refresh the list for every further image.
                if (itemsCnt++ >= itemsLimit) {
                    feedList.refresh();
                }
            }

            @Override
            public void onFeedConnected(RssFeed feed) {
                FeedListFragment.this.onFeedAdded(feed);
            }

            @Override
            public void onFeedEnd(RssFeed feed) {
                FeedListFragment.this.onFeedLoaded(feed);
            }

            @Override
            public void onFeedsEnd(RssFeed... feeds) {

            }
        }, feed);
    }

    /**
     * Stores the feed's identifier key under the type-prefixed setting that restoreSelection reads
     * back; it is skipped for a null feed or a detached fragment.
     */
    public void saveSelectedFeed(RssFeed feed) {
        if (feed == null || getContext() == null) return;
        FeedLoader.putSetting(getContext(), feedType + "_SELECTED_FEED", feed.getIdentifier().toKey());
    }

    /**
     * These bridges cast the panel's Object arguments to FeedItem or RssFeed, which matches what
     * FeedAdapter hands out as children and groups.
     */
    @Override
    public void onChildClick(Object item) {
        openItemLink((FeedItem) item);
    }

    @Override
    public void onChildEdit(Object item) {
        onChildEdit((FeedItem) item);
    }

    @Override
    public void onChildCheckedChange(Object item, boolean isChecked) {
        onChildChecked((FeedItem) item, isChecked);
    }

    @Override
    public void onChildSelected(Object item) {
        onChildSelected((FeedItem) item);
    }

    @Override
    public void onGroupEdit(Object group) {
        onGroupEdit((RssFeed) group);
    }

    /**
     * A missing or blank link only shows a toast; otherwise the link opens in WebViewActivity with
     * the feed's title.
     */
    public void openItemLink(FeedItem item) {
        try {
            String link = item.getLink();
            if (link == null || link.trim().isEmpty()) {
                Toast.makeText(getContext(), "Link is not provided.", Toast.LENGTH_SHORT).show();
                return;
            }
            String title = item.getFeed().getTitle();
            WebViewActivity.startWithOptions(getActivity(), title, link, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list refresh depends on resumed, but the progress bar is always switched on so it shows
     * when the user returns.
     */
    public void onFeedLoading(RssFeed feed) {
        if (resumed)
            feedList.refresh();

        feedList.setProgressBarIndeterminate(true);
    }

    @Override
    public synchronized void onRefresh() {
        reloadFeeds();
        feedList.getRefreshLayout().setRefreshing(false);
    }

    /**
     * Marks the finished feed as the selected one, stops the progress bar and scrolls to the feed;
     * errors are only logged.
     */
    public void onFeedLoaded(RssFeed feed) {
        try {
            if (resumed) {
                feedList.refresh();
            }
            saveSelectedFeed(feed);
            feedList.setProgressBarIndeterminate(false);
            scrollToFeed(feed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFeedAdded(RssFeed rssFeed) {
        if (resumed)
            scrollToFeed(rssFeed);
    }

    public void onChildSelected(final FeedItem child) {
    }

    public void onChildChecked(FeedItem child, boolean checked) {
    }

    @Override
    public boolean onGroupClick(Object group, boolean isExpanded) {
        return toggleFeed((RssFeed) group, isExpanded);
    }

    /**
     * Ignores both arguments and works from the flagged groups: with two flagged feeds delete is
     * visible and edit is hidden, and with one both are visible.
     */
    public void updateButtons(RssFeed rowSelected, boolean checked) {
        if (adapter == null) return;
        RssFeed[] selectedFeeds = adapter.getSelectedFeeds();
        UiHelper.setVisibilityAll(selectedFeeds.length == 0 ? View.GONE : View.VISIBLE, deleteButton);
        UiHelper.setVisibilityAll(selectedFeeds.length == 1 ? View.VISIBLE : View.GONE, editButton);
    }

    @Override
    public void onGroupCheckedChange(Object group, boolean isFlagged) {
        updateButtons((RssFeed) group, isFlagged);
    }

    public void onChildEdit(final FeedItem itemRow) {
        openItemLink(itemRow);
    }

    public void onGroupEdit(RssFeed rssFeed) {
    }

    /**
     * expanded is the group's state before the click. A collapsed group starts loading, and an
     * expanded one has its items cleared so that getChildCount reports 0 and the next expansion
     * loads fresh items.
     */
    public boolean toggleFeed(RssFeed title, boolean expanded) {
        if (adapter == null || viewModel == null) {
            return false;
        }
        try {
            if (!expanded) {
                loadFeed(title);
                if ("RSS".equalsIgnoreCase(feedType)) {
                    StringType.isBlank(title.getTitle());
                }
            } else {
                title.getItems().clear();
                if (resumed)
                    feedList.refresh();
            }
        } catch (Exception e) {
            UiHelper.showAlert(getContext(), "Unable to load RSS feeds:", e.getMessage());
        }
        return false;
    }

    /**
     * Waits 500 ms before selecting the group whose feed equals the given one. If no group
     * matches, for example after the feed was removed, nothing happens.
     */
    public void scrollToFeed(final RssFeed feed) {
        feedList.getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int groupPosition = 0; groupPosition < viewModel.feeds.size(); groupPosition++) {
                    final RssFeed group = viewModel.feeds.get(groupPosition).feed;
                    if (feed.equals(group)) {
                        feedList.getListView().setSelectedGroup(groupPosition);
                        break;
                    }
                }
            }
        }, 500);

    }

    /**
     * Expanding the row alone does not fetch items, so toggleFeed is called with false to start
     * loading the feed.
     */
    public void expandGroupAt(final int groupPosition) {
        feedList.getListView().expandGroup(groupPosition);
        toggleFeed(adapter.getTitle(groupPosition), false);
    }

    /**
     * Hides the selection buttons, asks the view model to refresh and collapses every group. When
     * exactly one feed remains it is expanded and loaded at once, so a single-feed list never sits
     * collapsed.
     */
    public synchronized void reloadFeeds() {
        if (adapter == null || viewModel == null) return;
        try {
            UiHelper.setVisibilityAll(View.GONE, deleteButton, editButton);
            viewModel.refreshItems(getContext());
            if (resumed)
                feedList.refresh();

            for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
                feedList.getListView().collapseGroup(groupPosition);
            }
            if (adapter.getGroupCount() == 1) {
                expandGroupAt(0);
            }
        } catch (Exception e) {
            UiHelper.showAlert(getContext(), "Unable to load RSS feeds:", e.getMessage());
        }
    }

    /**
     * Looks for the stored key without regard to case and expands only a matching group that
     * already has items. With no stored key the comparison never matches, so nothing changes.
     */
    public void restoreSelection() {
        try {
            if (getContext() == null) return;
            if (adapter == null) return;
            if (adapter.getGroupCount() == 0) return;
            String selectedFeedTitle = FeedLoader.getSetting(getContext(), feedType + "_SELECTED_FEED", null);
            for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
                final RssFeed group = adapter.getTitle(groupPosition);
                if (!group.getIdentifier().toKey().equalsIgnoreCase(selectedFeedTitle))
                    continue;
                boolean feedHasItems = adapter.getChildCount(groupPosition) != 0;
                if (feedHasItems) {
                    feedList.getListView().expandGroup(groupPosition);
                    feedList.getListView().setSelectedGroup(groupPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the new feed in the background. The progress bar runs from the first to the last
     * callback, and the final reloadFeeds makes the added feed show up as a group.
     */
    public void addFeed(Context context, String feedUrl, Color2 color, boolean showImage, boolean showDescription) {
        viewModel.loadFeedInBackground(context, handler, new FeedLoader.LoadListener() {
            @Override
            public void onFeedStart(RssFeed feed) {

            }

            @Override
            public void onFeedsStart(RssFeed... feeds) {
                feedList.setProgressBarIndeterminate(true);
            }

            @Override
            public void onItemImage(RssFeed feed, FeedItem item, Bitmap itemImage) {

            }

            @Override
            public void onFeedConnected(RssFeed feed) {

            }

            @Override
            public void onFeedEnd(RssFeed feed) {

            }

            @Override
            public void onFeedsEnd(RssFeed... feeds) {
                feedList.setProgressBarIndeterminate(false);
                reloadFeeds();
            }
        }, feedUrl, color, showImage, showDescription);
    }


    /**
     * Sets the data source on the same activity-scoped instance that onCreateView fetches; called
     * before onCreateView, it keeps the default source from being installed.
     */
    public void attachViewModel(androidx.fragment.app.FragmentActivity activity, FeedLoader.FeedSource feedSource) {
        viewModel = new ViewModelProvider(activity).get(feedType, FeedLoader.class);
        viewModel.setDataSource(feedSource);
    }

}
