/*
 * Drives the main screen's News section under Robolectric against a StandInServer: the topic news
 * list, managing subscriptions and the region, the economic and earnings calendar, and bookmark
 * tabs. start saves the RSS locale, installs the server's host mapping, builds MainActivity and
 * selects the section; stop puts the locale back and stores the config. Helpers drain the main
 * looper, poll with an await that fails on timeout, walk the visible parts of view trees, and
 * fetch and confirm the latest dialog. Feed state is read from FeedLoader view models keyed by
 * feed type, and calendar state from NewsViewModel.
 */
package org.drarivan.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Identifier;
import app.rss.FeedItem;
import app.rss.RssFeed;
import app.template.UrlFetcher;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import lib.drarivan.datastructure.datasource.resource.Bookmarks;

import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The News section of the main screen against the stand-in server: news by topic, subscriptions, calendar. */
@RunWith(RobolectricTestRunner.class)
public class NewsSectionTest {

    private StandInServer server;
    private MainActivity activity;
    /**
     * Kept as a plain Object because it is only handed back to setValue.
     */
    private Object locale;

    @Before
    public void start() throws Exception {
        locale = AppSettings.rssLocalePref.getValue();
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_bookmarks);
        idle();
    }

    @After
    public void stop() {
        // the region picker stores the config, which the next test's start reads again
        AppSettings.rssLocalePref.setValue(locale);
        ContentEnvironment.storeConfig();
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the watch list helper of the same name, this one asserts the condition after at most
     * 300 polls of 50 ms, so a timeout fails the test here.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private FeedLoader loader(String feedType) {
        // Returns the activity-scoped FeedLoader stored under this key, creating it if absent.
        return new ViewModelProvider(activity).get(feedType, FeedLoader.class);
    }

    /**
     * Matches the exact class and not subclasses; throws so that a missing page fails with its
     * type.
     */
    private <T> T page(Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getClass() == type) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    /** N1: the News tab merges the topic's feeds without repeats, newest first, and an item opens in the reader. */
    @Test
    public void topicNewsListedAndOpened() throws Exception {
        FeedLoader loader = loader("RSS-NEWS");
        // The selected-feed setting is written once the topic has loaded, so it serves as the done
        // signal.
        await(() -> FeedLoader.getSetting(activity, "RSS-NEWS_SELECTED_FEED", null) != null);
        RssFeed merged = loader.feeds.get(0).feed;
        TextView[] topics = page(NewsFragment.class).topicViews;
        // Joined with a space, the last two topic views must read Bonds ETF.
        assertEquals("Bonds ETF", topics[topics.length - 2].getText() + " " + topics[topics.length - 1].getText());
        List<FeedItem> items = merged.getItems();
        assertTrue(items.size() > 5);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            // Titles are compared in upper case, so repeats that differ only in case also fail;
            // the title is the failure message.
            assertTrue(items.get(i).getTitle(), titles.add(items.get(i).getTitle().toUpperCase()));
            assertNotNull(items.get(i).getSource());
            // Newest first: no item may be dated before the next one, and equal dates pass.
            if (i > 0) assertTrue(!items.get(i - 1).getPubDate().before(items.get(i).getPubDate()));
        }

        ExpandableListView list = page(NewsFragment.class).feedList.getListView();
        // Flat position of group 0's first child, the merged feed's first item, which is why its
        // link is expected in the reader.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // the list takes no second click within 2 s of the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.performItemClick(null, position, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(items.get(0).getLink(), reader.getStringExtra("URL"));

        // item images follow the "Display Title Image" setting
        await(() -> !loader.thumbnails.isEmpty());
        AppSettings.rssImagePref.setValue(false);
        try {
            // Clearing the setting makes it a fresh done signal for the reload that the next topic
            // click starts.
            FeedLoader.putSetting(activity, "RSS-NEWS_SELECTED_FEED", null);
            page(NewsFragment.class).topicViews[1].performClick();
            await(() -> FeedLoader.getSetting(activity, "RSS-NEWS_SELECTED_FEED", null) != null);
            assertTrue(loader.feeds.get(0).feed.getItems().size() > 5);
            // The collection held entries before, so an empty one after the reload shows the
            // loader cleared it and loaded no images.
            assertTrue(loader.thumbnails.isEmpty());
        } finally {
            AppSettings.rssImagePref.setValue(true);
        }
    }

    /**
     * Collects only shown EditTexts, in pre-order, so indexes match the fields the dialog
     * displays.
     */
    static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The latest dialog, once shown (its buttons get their listeners when it shows). */
    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's positive button and lets the screen settle (tabs move back after 100 ms). */
    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 200 ms of clock time covers the 100 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Matches by exact URL; null when the loader has no such subscription.
     */
    private RssFeed subscription(FeedLoader loader, String url) {
        for (FeedLoader.SortableFeed f : loader.feeds)
            if (url.equals(f.feed.getUrl())) return f.feed;
        return null;
    }

    /** N2: the bundled feeds are read (Yahoo Finance too, N1); a feed added by its address is listed and stored, renamed, then deleted. */
    @Test
    public void subscriptionAddedEditedAndDeleted() throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        FeedListFragment page = page(FeedListFragment.class);
        FeedLoader loader = loader("RSS");
        // the bundled Yahoo Finance feed, opened, is read like the others (N1)
        String yahoo = "https://finance.yahoo.com/news/rssindex";
        await(() -> subscription(loader, yahoo) != null);
        // Groups follow loader.feeds order, so the feed's index is its group position; expanding
        // the group starts reading its items.
        page.expandGroupAt(loader.feeds.indexOf(loader.feeds.stream().filter(f -> yahoo.equals(f.feed.getUrl())).findFirst().get()));
        await(() -> !subscription(loader, yahoo).getItems().isEmpty());
        // The first item must not be the placeholder title a failed read produces.
        assertNotEquals("Unable to read RSS feed.", subscription(loader, yahoo).getItems().get(0).getTitle());
        String url = "https://www.example.com/rss/markets.xml";

        shadowOf(activity).clickMenuItem(R.id.menu_add_feed);
        Dialog add = dialog();
        // without an address the dialog stays open
        confirm(add);
        assertTrue(add.isShowing());
        fields(add.getWindow().getDecorView(), new ArrayList<>()).get(0).setText(url);
        confirm(add);
        await(() -> subscription(loader, url) != null);
        // Without a title, the feed is named after the address's host.
        assertEquals("www.example.com", subscription(loader, url).getTitle());

        ExpandableListView list = page.feedList.getListView();
        int group = loader.feeds.indexOf(loader.feeds.stream().filter(f -> url.equals(f.feed.getUrl())).findFirst().get());
        // A long click on the group selects it, so the page's edit button acts on this feed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(group)), 0);
        page.editButton.performClick();
        Dialog edit = dialog();
        fields(edit.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Example Markets");
        confirm(edit);
        assertEquals("Example Markets", subscription(loader, url).getTitle());
        // A fresh DefaultFeedSource must list the feed under its new title.
        FeedLoader.DefaultFeedSource stored = new FeedLoader.DefaultFeedSource();
        assertTrue(Arrays.stream(stored.getFeeds()).anyMatch(f -> url.equals(f.getUrl()) && "Example Markets".equals(f.getTitle())));

        // Recomputed so the long click targets the feed's current group even if the edit reordered
        // the list.
        group = loader.feeds.indexOf(loader.feeds.stream().filter(f -> url.equals(f.feed.getUrl())).findFirst().get());
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(group)), 0);
        page.deleteButton.performClick();
        confirm(dialog());
        assertNull(subscription(loader, url));
        // The deleted feed must be gone from a fresh DefaultFeedSource too.
        assertTrue(Arrays.stream(new FeedLoader.DefaultFeedSource().getFeeds()).noneMatch(f -> url.equals(f.getUrl())));

        // the flag offers the locales of the bundled feeds; another one lists its feeds
        shadowOf(activity).clickMenuItem(R.id.menu_change_flag);
        ListView regions = ((AlertDialog) dialog()).getListView();
        // Clicks each region whose text ends with Germany; the result is checked after idle.
        for (int i = 0; i < regions.getCount(); i++)
            if (String.valueOf(regions.getItemAtPosition(i)).endsWith("Germany")) regions.performItemClick(null, i, 0);
        idle();
        assertEquals(Locale.GERMANY, AppSettings.getLocale());
        RssFeed[] german = ContentEnvironment.getFeed(false).getFeeds(Locale.GERMANY);
        assertTrue(german.length > 0);
        // After the switch, the loader holds exactly the German feeds: the same count, and each
        // URL among them.
        assertEquals(german.length, loader.feeds.size());
        for (FeedLoader.SortableFeed f : loader.feeds)
            assertTrue(Arrays.stream(german).anyMatch(g -> g.getUrl().equals(f.feed.getUrl())));
    }

    /**
     * Generic form of fields: collects shown views of any type in pre-order.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** N3: the Calendar tab lists the economic events by date with flags, filtered by importance, then the earnings. */
    @Test
    public void calendarListedFilteredAndSwitchedToEarnings() throws Exception {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        NewsViewModel model = new ViewModelProvider(activity).get(NewsViewModel.class);
        // Events load asynchronously; all keeps a reference to this list, so that a later
        // replacement shows as a different object.
        await(() -> !model.currentSource.events.isEmpty());
        List<?> all = model.currentSource.events;
        Set<NewsViewModel.EventSource.Event.Importance> levels = new HashSet<>();
        for (Object o : all) {
            NewsViewModel.EventSource.Event event = (NewsViewModel.EventSource.Event) o;
            levels.add(event.importance);
            // Headline: three capital letters, two spaces, a bar, two spaces, text, and a word in
            // parentheses; the details must name the event's importance.
            assertTrue(event.headline.toString(), event.headline.toString().matches("[A-Z]{3}  \\|  .+ \\(\\w+\\)"));
            assertTrue(event.details.toString(), event.details.toString().contains("Importance: " + event.importance));
        }
        // The unfiltered list must show exactly three distinct importance levels.
        assertEquals(3, levels.size());
        for (int i = 1; i < all.size(); i++)
            assertTrue(((NewsViewModel.EventSource.Event) all.get(i - 1)).compareDate((NewsViewModel.EventSource.Event) all.get(i)) <= 0);
        assertNotNull(((NewsViewModel.EventSource.Event) all.get(0)).icon);

        shadowOf(activity).clickMenuItem(R.id.rss_importance);
        Dialog filter = dialog();
        for (CheckBox box : views(filter.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()))
            if (!box.getText().toString().equals("High")) box.setChecked(false);
        confirm(filter);
        // Compares references: filtering installs a new list rather than editing the old one.
        await(() -> model.currentSource.events != all);
        assertTrue(model.currentSource.events.size() < all.size());
        for (Object o : model.currentSource.events)
            assertEquals(NewsViewModel.EventSource.Event.Importance.High, ((NewsViewModel.EventSource.Event) o).importance);

        // The second importance view switches the model to sources[1], the earnings calendar.
        page(CalendarFragment.class).importanceViews[1].performClick();
        await(() -> model.currentSource == model.sources[1] && !model.currentSource.events.isEmpty());
        NewsViewModel.EventSource.Event earnings = (NewsViewModel.EventSource.Event) model.currentSource.events.get(0);
        // Earnings headline: company text, a bar, then a ticker of capitals and dots.
        assertTrue(earnings.headline.toString(), earnings.headline.toString().matches(".+  \\|  [A-Z.]+"));
        assertTrue(earnings.details.toString(), earnings.details.toString().startsWith("EPS Estimate: "));

        // an earnings row stores the company's data and opens its overview
        ExpandableListView list = page(CalendarFragment.class).itemList.getListView();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        idle();
        Intent overview = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetOverviewActivity.class.getName(), overview.getComponent().getClassName());
        // The identifier from buildRequest is the key the click stored the company under.
        Identifier stored = earnings.buildRequest().id;
        assertTrue(DatasetManager.isStored(stored));
        // the stores outlive the test: later tests start without it
        ContentEnvironment.getDataStore().remove(stored.getId(), stored.getGroup());
    }

    /**
     * The first two shown EditTexts of the dialog take the title and then the address.
     */
    private void addBookmark(String title, String url) {
        shadowOf(activity).clickMenuItem(R.id.menu_main_add_alert);
        Dialog add = dialog();
        List<EditText> fields = fields(add.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(title);
        fields.get(1).setText(url);
        confirm(add);
    }

    /**
     * Matches page titles exactly; -1 when no tab has the title.
     */
    private int tab(String title) {
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++)
            if (title.equals(String.valueOf(tabs.getPageTitle(i)))) return i;
        return -1;
    }

    /** N4: "add bookmark" of the main menu adds a web-page tab to the News section; its page menu deletes it. */
    @Test
    public void bookmarkTabAddedAndDeleted() throws Exception {
        addBookmark("Example", "http://www.example.com/");
        ViewPager pager = activity.findViewById(R.id.viewpager);
        int page = tab("Example");
        // Bookmark pages follow the three earlier tabs, so the first one sits at index 3.
        assertEquals(3, page);
        Fragment first = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        assertEquals("http://www.example.com/", first.getArguments().getString("URL"));

        // a second bookmark leaves the first page as it is
        addBookmark("Second", "http://www.example.org/");
        assertEquals(4, tab("Second"));
        // assertSame proves that the adapter returns the same fragment object and not a rebuilt
        // one.
        assertSame(first, ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab("Example")));

        pager.setCurrentItem(tab("Example"));
        idle();
        // The delete item acts on the current page, Example, after which Second moves down to
        // index 3.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        confirm(dialog());
        assertEquals(-1, tab("Example"));
        assertEquals(3, tab("Second"));
        // Read back from the store to prove that only the second bookmark remains.
        Bookmarks.Bookmark[] stored = ContentEnvironment.getBookmark(ContentEnvironment.bookmarksKey).getBookmarks();
        assertEquals(1, stored.length);
        assertEquals("http://www.example.org/", stored[0].getUrl());
        // Deletes the remaining bookmark so that later tests start without it.
        BookmarkPages.EditableBookmarkPages.deleteBookmark(stored[0].getIdentifier());
    }
}

