/*
 * Hosts the main screen: a bottom navigation bar selects a section, and a ViewPagerContentManager
 * swaps the tabs and pager pages registered under that section's menu id. onCreate installs a
 * process-wide crash logger, requests storage permissions when external storage is used, builds
 * the sections and selects the saved or default one. onResume refreshes store entitlements and
 * reselects the current tab; on resumes after the first it also loads an interstitial ad. Static
 * helpers check and request read/write storage permission under request code 1 and are shared with
 * SettingsActivity.
 */
package org.drarivan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

import lib.drarivan.platform.statistics.visualization.SeriesTable;
import org.drarivan.app.billing.AdManager;
import org.drarivan.app.billing.BillingEntitlements;
import org.drarivan.app.billing.PurchaseActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.ui.AppRater;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.app.dataset.DatasetFragment;
import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.portfolio.PortfolioActions;
import org.drarivan.app.dataset.watchlist.WatchlistActions;
import org.drarivan.app.dataset.watchlist.WatchlistListFragment;
import org.drarivan.app.news.CalendarFragment;
import org.drarivan.app.news.FeedListFragment;
import org.drarivan.app.news.NewsFragment;
import org.drarivan.app.news.BookmarkPages;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.app.search.SearchResultsActivity;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.VisualizationFragment;

/**
 * Main activity of the application
 */
public class MainActivity extends AppCompatActivity implements  StatisticsUtils.ResultListener,
                                                                ViewPagerContentManager.UserVisibilityListener,
                                                                BottomNavigationView.OnNavigationItemSelectedListener {

	private ViewPager viewPager;
    private ViewPagerContentManager contentManager;

    private WatchlistActions watchlistFragment;
    private PortfolioActions portfolioFragment;

    /**
     * Maps a permission callback to 1 (granted), 0 (denied) or -1 (not request code 1). For code 1
     * on API 33 and above it reports granted without checking; below that both results must be
     * granted. So grantResults {GRANTED} alone, or an empty array, yields 0.
     */
    public static int checkPermissionResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(Build.VERSION.SDK_INT >= 33) return 1;

                // Indexes 0 and 1 follow the read, write order of the array passed in
                // requestStoragePermissions; a missing entry counts as denied.
                boolean read = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean write = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (!read || !write) return 0;

                return 1;
            default:
                // Indicate neither granted nor denied and continue
                return -1;
        }
    }

    /**
     * On API 33 and above no check is made and true is returned; below that both read and write
     * external storage must already be granted.
     */
    public static boolean hasStoragePermission(Activity currentActivity) {
        if(Build.VERSION.SDK_INT >= 33) return true;

        int permissionGranted = PackageManager.PERMISSION_GRANTED;
        int read = ContextCompat.checkSelfPermission(currentActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int write = ContextCompat.checkSelfPermission(currentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return read == permissionGranted && write == permissionGranted;
    }

    /**
     * Static, so its value survives activity recreation; onCreate checks it before wrapping the
     * default handler.
     */
    private static boolean crashHandlerSet;
    private static void logUncaughtCrash(Thread t, Throwable exception) {
        Log.e("DRARIVAN", "Thread crash.", exception); // print the crash in the adb log
        exception.printStackTrace();
    }

    /**
     * Callback for ad initialisation; the status it receives is ignored.
     */
    private static void ignoreBillingEvent(InitializationStatus browserItemEvent) {  }

    private AdManager billingManager;
    /**
     * Receives the loaded ad from loadInterstitialAd in onResume; the argument itself is not used,
     * because showing goes through billingManager.
     */
    private void refreshBilling(InterstitialAd browserItemEvent) {
        billingManager.showInterstitialAd(this);
    }

    private void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    /**
     * Replaces whatever mainContainer holds and records the change on the back stack, so Back
     * returns to the previous content.
     */
    public void showFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, f).addToBackStack("MAIN_ACTIVITY").commit();
    }

    /**
     * Request code 1 is the code checkPermissionResult recognises. When a rationale should be
     * shown, the error alert appears and the permission request is still made right after it.
     */
    public static void requestStoragePermissions(Activity currentActivity) {
        System.out.println("####################-> can R/W " +  hasStoragePermission(currentActivity));
        if (!hasStoragePermission(currentActivity)) {
            boolean readRationale = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean writeRationale = ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readRationale || writeRationale) {
                showPermissionError(currentActivity, "read/write");
            }
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private static void showPermissionError(Context currentActivity, String permission) {
        UiHelper.showAlert(currentActivity, "Error", "This application cannot work without " + permission + " permission.");
    }

    /**
     * Section keys are menu item ids turned into strings, the same keys used with addItem and
     * addContent in onCreate; a failure is shown as an alert instead of propagating.
     */
    private void selectTab(int menuItemId) {
        try {
            contentManager.show(String.valueOf(menuItemId));
        } catch (Exception e) {
        	e.printStackTrace();
            UiHelper.showAlert(this, "Error", e.toString());
        }
    }

    private BookmarkPages.EditableBookmarkPages newsAlertsFragment;
    private TabLayout tabLayout;

    /**
     * Puts page at pageIndex in the current section unless a compatible page is already there,
     * then scrolls to it. A page is inserted when the index is past the end, e.g. 3 pages and
     * index 3. It is also inserted when the existing page's class is neither the same as page's
     * class nor a subclass of it.
     */
    public void showPage(Fragment page, String title, final int pageIndex, String description, int iconId) {
        try {
            ViewPagerContentManager.PageAdapter pageAdapter = contentManager.getAdapter2();
            if (pageAdapter.getCount() <= pageIndex || !page.getClass().isAssignableFrom(pageAdapter.getItem(pageIndex).getClass())) {
                contentManager.insertItem(pageIndex, String.valueOf(bottomNavigation.getSelectedItemId()), page, description, iconId);
                contentManager.refresh(false);
            }
            // The scroll is posted 250 ms later, after the refresh above, and animates to the
            // page.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(pageIndex, true);
                }
            }, 250);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False until the first onResume ends, so the resume that directly follows onCreate never
     * loads an ad.
     */
    private boolean resumed = false;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Reselecting the current item does not rebuild its tab. Choosing the watch list requests
        // the Main guide, which showGuideOnce shows only while its setting is still true.
        if(item.getItemId() != bottomNavigation.getSelectedItemId()) selectTab(item.getItemId());
        if(item.getItemId() == R.id.section_watch_list) IntroActivity.showGuideOnce(this, "Main");
        return true;
    }

	@Override
	public void onResult(Class type, SeriesTable result) {
		// Wraps a finished statistics result in a full-mode VisualizationFragment, with "-" as its
		// first argument, and shows it in the main container with back-stack support.
		VisualizationFragment frag = new VisualizationFragment();
		frag.putArguments("-", type, result, VisualizationFragment.DisplayMode.Full_Mode);
		showFragment(frag);
	}

    @Override
    public void setUserVisible(boolean isVisible) {
        // Visibility changes are forwarded to the content manager as a refresh.
        contentManager.refresh(isVisible);
    }

    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
            long beginTime = System.currentTimeMillis();
            super.onCreate(savedInstanceState);

            // Wraps, once per process, the default handler set before; crashes are logged to
            // "DRARIVAN" and stderr, then passed on to that handler.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (!crashHandlerSet) Thread.setDefaultUncaughtExceptionHandler((t, exception) -> {
                logUncaughtCrash(t, exception);
                if (previousHandler != null) previousHandler.uncaughtException(t, exception);
                else android.os.Process.killProcess(android.os.Process.myPid());
            });
            crashHandlerSet = true;
            // The request is made only when external storage is chosen; its outcome arrives in
            // onRequestPermissionsResult.
            if (AppSettings.usesExternalStorage(this)) requestStoragePermissions(this);
            // The theme is set before setContentView so the inflated layout uses it.
            setTheme(AppSettings.getThemeStyle(this, false));
            setContentView(R.layout.content_main);

            bottomNavigation = (BottomNavigationView) findViewById(R.id.bottomNavigation);
            bottomNavigation.setOnNavigationItemSelectedListener(this);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            contentManager = new ViewPagerContentManager(this, viewPager, tabLayout);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            tabLayout.setupWithViewPager(viewPager);

	        // Setup each section
            contentManager.addItem(String.valueOf(R.id.section_watch_list), new WatchlistListFragment(), "Overview", R.drawable.ic_visibility_24);
            // Each section key can take pager items (tabs) and separate content. The watchlist and
            // portfolio content objects are kept in fields because the options menu calls their
            // add dialogs.
            contentManager.addContent(String.valueOf(R.id.section_watch_list), watchlistFragment = new WatchlistActions());

            contentManager.addItem(String.valueOf(R.id.section_bookmarks), new NewsFragment(), "News", 0);
            contentManager.addItem(String.valueOf(R.id.section_bookmarks), new CalendarFragment(), "Calendar", 0);
            contentManager.addItem(String.valueOf(R.id.section_bookmarks), new FeedListFragment(), "Subscriptions", 0);
            contentManager.addContent(String.valueOf(R.id.section_bookmarks), newsAlertsFragment = new BookmarkPages.EditableBookmarkPages());

            // The portfolio section registers content only and no pager items, while the settings
            // section below registers pager items only.
            contentManager.addContent(String.valueOf(R.id.section_portfolio), portfolioFragment = new PortfolioActions());

            contentManager.addItem(String.valueOf(R.id.section_settings), new NotesManagerFragment(), "Notes", 0);
            contentManager.addItem(String.valueOf(R.id.section_settings), new DatasetListFragment(), "Stored Data", 0);
            contentManager.addItem(String.valueOf(R.id.section_settings), new DatasetFragment(), "Data Sources", 0);

            int defaultMenuId = AppSettings.getDefaultMenuId(this);
            // A NAVIGATION_ID saved by onSaveInstanceState takes precedence; 0, meaning nothing
            // was saved, falls back to the configured default menu id. Selecting the item calls
            // onNavigationItemSelected, which builds that section's tab.
            int currentUserPage = savedInstanceState != null ? savedInstanceState.getInt("NAVIGATION_ID") : 0;
            bottomNavigation.setSelectedItemId(currentUserPage != 0 ? currentUserPage : defaultMenuId);

			System.out.println(">>> Main Activity: Start (" + (System.currentTimeMillis() - beginTime) + " ms)");
		    // Rating and donation prompts are checked on each creation. Ads are initialised last,
		    // and until billingManager reports initialised, onResume loads no interstitial.
		    AppRater.checkAndShow(this);
		    AppRater.checkAndShowDonate(this);
            billingManager = new AdManager();
            billingManager.initAds(this, browserItemEvent -> ignoreBillingEvent(browserItemEvent));
        } catch (Exception e) {
            UiHelper.showAlert(this, "Error", e.toString());
			e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The night-mode checkbox mirrors the current theme setting each time the menu is built.
        menu.findItem(R.id.menu_main_night_mode).setChecked(AppSettings.isDarkTheme());
        return true;
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_add: {
                portfolioFragment.addPortfolio(this, this);
                return true;
            }
            case R.id.menu_main_add_to_watchlist:
                watchlistFragment.showAddDialog(this, this);
                return true;
            case R.id.menu_main_add_alert: {
                newsAlertsFragment.addBookmark(this);
                return true;
            }
          case R.id.menu_main_settings:
              openActivity(SettingsActivity.class);
              return true;

          case R.id.menu_main_billing:
              PurchaseActivity.openPurchaseScreen(this);
              return true;

            case R.id.menu_main_search:
                Intent intent = new Intent(this, SearchResultsActivity.class);
                startActivity(intent);
                return true;
            // Opens ThemeSwitchActivity, which toggles the dark theme and then returns to
            // MainActivity.
            case R.id.menu_main_night_mode:
                openActivity(SettingsActivity.ThemeSwitchActivity.class);
                return true;
            case R.id.menu_main_help:
                WebViewActivity.start(this, "Support / FAQ", ContentEnvironment.faqUrl, true);
                return true;
            case R.id.menu_main_feedback:
                WebViewActivity.start(this, "Feedback / Report Bug", ContentEnvironment.feedbackUrl, false);
                return true;
          case R.id.menu_main_about:
                WebViewActivity.start(this, "About", ContentEnvironment.aboutUrl, false);
              return true;
          default:
                return super.onOptionsItemSelected(item);
        }
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Result 0 shows the error. Result 1 re-reads the content directory, refreshes its files
      // from resources, reapplies and reloads configuration and content, then rebuilds the current
      // tab. Result -1, for other request codes, does nothing.
      int result = checkPermissionResult(requestCode, grantResults);
      if(result == 0)showPermissionError(this, "read/write");
      if(result == 1) {
          try {
          File contentDirectory = ContentEnvironment.getContentDirectory(this, AppSettings.usesExternalStorage(this));
              ContentEnvironment.updateContentFiles(getResources(), contentDirectory);
              ContentEnvironment.applyConfig();
              ContentEnvironment.reloadContent();
              selectTab(bottomNavigation.getSelectedItemId());
          } catch (Exception e) {
              e.printStackTrace();
              UiHelper.showAlert(this, "Error", e.toString());
          }
      }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingEntitlements.refreshStoreEntitlements(this);
        selectTab(bottomNavigation.getSelectedItemId());

        // Needs the manager created and initialised and a resume after the first; when an ad has
        // loaded, refreshBilling shows it.
        if(billingManager != null && billingManager.isInitialized() && resumed) billingManager.loadInterstitialAd(this, this::refreshBilling);
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the selected section after recreation.
        outState.putInt("NAVIGATION_ID", bottomNavigation.getSelectedItemId());
    }
}
