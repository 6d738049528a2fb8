/*
 * Shows search results in two tabs and forwards each query to every instantiated page that
 * implements QueryListener. A query arrives through an ACTION_SEARCH intent, at creation or via
 * onNewIntent, or from the toolbar SearchView. Typing there is debounced through handler, while a
 * submit searches at once when its text is new. The latest query is kept in query so the
 * SearchView, built later in onCreateOptionsMenu, can show it.
 */
package org.drarivan.app.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Collection;

import org.drarivan.app.R;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.AppSettings;

public class SearchResultsActivity
        extends AppCompatActivity {

    /**
     * Implemented by pages that want the query text; runSearch checks each page for it.
     */
    public static interface QueryListener {

        public void onQuery(String query);
    }

    private SearchView searchView;

    private ViewPagerContentManager contentManager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String query;
    private Handler handler = new Handler();

    /**
     * Only ACTION_SEARCH intents carry a query; other actions are ignored.
     */
    private void handleIntent(Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(intentAction)) {
            try {
                runSearch(intent.getStringExtra(SearchManager.QUERY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the query, then calls onQuery on each fragment the adapter has already created; pages
     * not yet instantiated get nothing. Each call is caught separately, so one failing page does
     * not stop the rest.
     */
    private void runSearch(String newText) {
        ViewPagerContentManager.PageAdapter adapter;

        query = newText;
        adapter = (ViewPagerContentManager.PageAdapter) viewPager.getAdapter();
        for (Fragment fragment : (Collection<Fragment>) adapter.getInstantiatedFragments()) {
            try {
                if (fragment instanceof QueryListener) {
                    ((QueryListener) fragment).onQuery(newText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTheme(AppSettings.getThemeStyle(this, false));
            setContentView(R.layout.activity_search_results);

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            contentManager = new ViewPagerContentManager(this, viewPager, tabLayout);
            tabLayout.setupWithViewPager(viewPager);

            // Both pages are added under the same key, 1, which is then shown.
            contentManager.addItem(String.valueOf(1), SearchResultsFragment.newInstance(""), "Data", R.drawable.ic_dataset);
            contentManager.addItem(String.valueOf(1), new SearchFragment(), "News", R.drawable.ic_news);
            contentManager.show(String.valueOf(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the pager is set up, because runSearch reads the pager's adapter.
        handleIntent(getIntent());

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        getMenuInflater().inflate(R.menu.search, menu);

        menuItem = menu.findItem(R.id.action_all);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setIconified(false);
        // Restores the stored query without submitting it.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            String lastQuery = "";

            @Override
            public boolean onQueryTextChange(final String query) {
                // Records the text that the pending delayed search will use, so onQueryTextSubmit
                // can compare against it.
                lastQuery = query;
                // Search only once typing has paused for 700 ms
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runSearch(query);
                    }

                }, 700);
                // Returning false lets the SearchView also handle the change in its default way.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchView.clearFocus();
                // Skips an immediate search when the submitted text equals the last typed text,
                // because a delayed run for it is already queued or done. For example, typing
                // "abc" and then submitting "abc" gives one search, 700 ms after the last
                // keystroke.
                if (!lastQuery.equals(newText)) {
                    runSearch(newText);
                }
                return false;
            }

        });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

}
