/*
 * Builds MainActivity under Robolectric at a fixed phone-sized screen and checks its sections,
 * menu actions, theme switch, first-run guide and help page. Before each test the URL fetcher's
 * host mapping is pointed at a locally started server, which is stopped afterwards. Helpers select
 * a section and count its tabs, fire a menu item and return the activity it starts, read the
 * night-mode check from a freshly filled options menu, and scan started intents for one target
 * class. Settings a test changes are put back in finally blocks.
 */
package org.drarivan.app;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.drarivan.app.components.UiHelper;

import java.time.Duration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import app.template.UrlFetcher;

import java.io.File;

import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.app.components.web.WebViewFragment;
import org.drarivan.app.search.SearchResultsActivity;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The main screen from the start: installed content, sections with their tabs, section restore, default section, main menu, night mode, guide, web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    private StandInServer standIn;

    @Before
    public void pointHostsAtTheStandIn() throws Exception {
        standIn = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(standIn.hostMapping());
    }

    @After
    public void stopStandIn() {
        UrlFetcher.setHostMapping("");
        standIn.stop();
    }

    private static int tabsOf(MainActivity activity, int section) {
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigation);
        // The main looper is idled after switching so the section's tab layout is filled in before
        // the tabs are counted.
        nav.setSelectedItemId(section);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount();
    }

    @Test
    public void startInstallsContentShowsSectionsWithTabsAndRestoresTheSection() {
        File dir = ContentEnvironment.getContentDir();
        // The content must already be on disk before any activity is built, so it comes from
        // start-up code outside the activity.
        assertTrue(new File(dir, "datasource/v1/provider/YAHOO.datasource").isFile());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(R.id.section_watch_list, ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getSelectedItemId());
        assertTrue(tabsOf(activity, R.id.section_watch_list) >= 1);
        assertTrue(tabsOf(activity, R.id.section_bookmarks) >= 3);
        assertEquals(3, tabsOf(activity, R.id.section_settings));

        // tabsOf left the settings section selected last, and the recreated activity must come
        // back to it.
        controller.recreate();
        assertEquals(R.id.section_settings, ((BottomNavigationView) controller.get().findViewById(R.id.bottomNavigation)).getSelectedItemId());
    }

    @Test
    public void defaultHomeScreenSettingChoosesTheFirstSection() {
        // News maps to the bookmarks section, which must then be selected at start instead of the
        // watch list.
        AppSettings.defaultMenuPref.setValue("News");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(R.id.section_bookmarks, ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getSelectedItemId());
        } finally {
            // Reset in finally so a failed assertion cannot leave the News choice in place for the
            // tests that follow.
            AppSettings.defaultMenuPref.setValue("Markets");
        }
    }

    private static Intent open(MainActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        // getNextStartedActivity removes the intent from the queue and gives null if the item
        // started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), open(activity, R.id.menu_main_settings).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), open(activity, R.id.menu_main_billing).getComponent().getClassName());
        assertEquals(SearchResultsActivity.class.getName(), open(activity, R.id.menu_main_search).getComponent().getClassName());
        assertEquals(SettingsActivity.ThemeSwitchActivity.class.getName(), open(activity, R.id.menu_main_night_mode).getComponent().getClassName());
        // Help and feedback are checked only for the page address in their URL extra; about is
        // also checked for its target class.
        assertEquals(ContentEnvironment.faqUrl, open(activity, R.id.menu_main_help).getStringExtra("URL"));
        assertEquals(ContentEnvironment.feedbackUrl, open(activity, R.id.menu_main_feedback).getStringExtra("URL"));
        Intent about = open(activity, R.id.menu_main_about);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(ContentEnvironment.aboutUrl, about.getStringExtra("URL"));
        assertEquals("file:///android_asset/about.html", ContentEnvironment.aboutUrl);
        // Opening the asset throws if about.html is not packaged, which fails the test.
        activity.getAssets().open("about.html").close();

        // add portfolio, add watch list and add bookmark page each open their own dialog
        java.util.Set<Dialog> dialogs = new java.util.HashSet<>();
        for (int item : new int[] {R.id.menu_main_add, R.id.menu_main_add_to_watchlist, R.id.menu_main_add_alert}) {
            activity.onOptionsItemSelected(new RoboMenuItem(item));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            // HashSet.add gives false for a dialog already seen, so each item must show its own
            // dialog and not reuse the previous one.
            assertTrue(shown != null && shown.isShowing() && dialogs.add(shown));
        }
    }

    @Test
    public void nightModeFlipsTheThemeAndTheMainScreenComesBackInIt() {
        boolean dark = AppSettings.isDarkTheme();
        MainActivity before = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The primary text colour is read from the theme so the rebuilt activity can be shown to
        // use the other theme.
        int textBefore = UiHelper.getThemeColor(before, R.attr.colorTextPrimary);
        assertEquals(dark, nightModeChecked(before));
        try {
            ActivityController<SettingsActivity.ThemeSwitchActivity> sw = Robolectric.buildActivity(SettingsActivity.ThemeSwitchActivity.class).setup();
            // Advancing the looper by a second lets the switch activity's queued work run,
            // including any delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(!dark, AppSettings.isDarkTheme());

            Intent next = shadowOf(sw.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The restart intent clears the activities above MainActivity.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            MainActivity after = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertNotEquals(textBefore, UiHelper.getThemeColor(after, R.attr.colorTextPrimary));
            assertEquals(!dark, nightModeChecked(after));
        } finally {
            // The original theme is restored through the first activity whether or not the checks
            // passed.
            AppSettings.setDarkTheme(before, dark);
        }
    }

    private static boolean nightModeChecked(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so the check state
        // comes from that call alone.
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_main_night_mode).isChecked();
    }

    @Test
    public void mainGuideIsShownOnceAndPagesThroughToDone() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is advanced a second so any delayed launch of the guide has run before the
        // queue is scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent guide = startedOf(first, IntroActivity.class);
        assertEquals("Main", guide.getStringExtra("GUIDE_NAME"));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second start finds the guide already shown and starts no IntroActivity.
        assertNull(startedOf(second, IntroActivity.class));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, guide).setup().get();
        ViewPager pager = intro.findViewById(R.id.onboarder_pager);
        Button next = intro.findViewById(R.id.onboarder_next_button);
        assertEquals(12, pager.getAdapter().getCount());
        // Eleven clicks move the pager from page 0 to page 11, the last of the 12 pages.
        for (int i = 1; i < 12; i++) next.performClick();
        assertEquals(11, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());
    }

    private static Intent startedOf(MainActivity activity, Class<?> type) {
        // Drains the started-intent queue in order, skipping intents without an explicit
        // component, and returns the first whose class matches; the intents passed over are
        // consumed.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        // null when no started intent names the class.
        return null;
    }

    @Test
    public void helpPageOpensInTheWebViewWithItsMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open(activity, R.id.menu_main_help)).setup().get();
        WebViewFragment page = (WebViewFragment) web.getSupportFragmentManager().findFragmentByTag("WebView");
        // The WebView is the second child of the fragment's root view; this index breaks if that
        // layout changes.
        WebView view = (WebView) ((ViewGroup) page.getView()).getChildAt(1);
        assertEquals(ContentEnvironment.faqUrl, shadowOf(view).getLastLoadedUrl());

        RoboMenu menu = new RoboMenu(web);
        page.onCreateOptionsMenu(menu, web.getMenuInflater());
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        // Share starts a chooser wrapping a send intent whose text is the page address.
        page.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(ContentEnvironment.faqUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Opening in the external browser starts an intent carrying the address as its data Uri.
        page.onOptionsItemSelected(menu.findItem(R.id.menu_open_external_browser));
        assertEquals(Uri.parse(ContentEnvironment.faqUrl), shadowOf(web).getNextStartedActivity().getData());
        // add bookmark offers the page's address; search (shown for pages opened with it) opens the search screen
        assertTrue(menu.findItem(R.id.menu_add_bookmark).isVisible());
        page.onOptionsItemSelected(menu.findItem(R.id.menu_add_bookmark));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ContentEnvironment.faqUrl) != null);
        // Search is hidden for this page, yet selecting it directly still opens the search screen.
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
        page.onOptionsItemSelected(menu.findItem(R.id.menu_search));
        assertEquals(SearchResultsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }
}
