package org.drarivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import app.template.UrlFetcher;

import java.io.File;

import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.components.web.WebViewActivity;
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
import org.robolectric.fakes.RoboMenuItem;

/** The main screen from the start: installed content, sections with their tabs, section restore, default section, main menu. */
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
        nav.setSelectedItemId(section);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount();
    }

    @Test
    public void startInstallsContentShowsSectionsWithTabsAndRestoresTheSection() {
        File dir = ContentEnvironment.getContentDir();
        assertTrue(new File(dir, "datasource/v1/provider/YAHOO.datasource").isFile());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(R.id.section_watch_list, ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getSelectedItemId());
        assertTrue(tabsOf(activity, R.id.section_watch_list) >= 1);
        assertTrue(tabsOf(activity, R.id.section_bookmarks) >= 3);
        assertEquals(3, tabsOf(activity, R.id.section_settings));

        controller.recreate();
        assertEquals(R.id.section_settings, ((BottomNavigationView) controller.get().findViewById(R.id.bottomNavigation)).getSelectedItemId());
    }

    @Test
    public void defaultHomeScreenSettingChoosesTheFirstSection() {
        AppSettings.defaultMenuPref.setValue("News");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(R.id.section_bookmarks, ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getSelectedItemId());
        } finally {
            AppSettings.defaultMenuPref.setValue("Markets");
        }
    }

    private static Intent open(MainActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), open(activity, R.id.menu_main_settings).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), open(activity, R.id.menu_main_billing).getComponent().getClassName());
        assertEquals(SearchResultsActivity.class.getName(), open(activity, R.id.menu_main_search).getComponent().getClassName());
        assertEquals(SettingsActivity.ThemeSwitchActivity.class.getName(), open(activity, R.id.menu_main_night_mode).getComponent().getClassName());
        assertEquals(ContentEnvironment.faqUrl, open(activity, R.id.menu_main_help).getStringExtra("URL"));
        assertEquals(ContentEnvironment.feedbackUrl, open(activity, R.id.menu_main_feedback).getStringExtra("URL"));
        Intent about = open(activity, R.id.menu_main_about);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(ContentEnvironment.aboutUrl, about.getStringExtra("URL"));
    }
}
