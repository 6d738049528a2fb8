/*
 * Shows a news feed list driven by a search query: a non-blank query loads a news search feed, and
 * otherwise a business headlines feed is loaded. A link to matching search trends is put at the
 * top of each feed that arrives. The feed loader is shared per activity under this fragment's feed
 * type, and the query lives in its NewsSearchSource, so it outlasts the fragment's view. Queries
 * come from the hosting SearchResultsActivity through onQuery or, in any other activity, from a
 * search bar this fragment places below the list.
 */
package org.drarivan.app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProviders;

import app.rss.FeedItem;
import app.rss.RssFeed;
import app.style.Color2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import lib.drarivan.datastructure.datasource.resource.RssResource;

import org.drarivan.app.AppSettings;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.news.FeedListFragment;
import org.drarivan.app.news.FeedLoader;

public class SearchFragment extends FeedListFragment
        implements SearchResultsActivity.QueryListener {

    private EditText searchBox = null;

    public SearchFragment() {
        super();
        this.feedType = "RSS-SEARCH";
    }


    /**
     * Acts only when the loader's source is a news search source and a search bar was created; the
     * box's current text, or null, becomes the query.
     */
    public void submitQuery() {
        if (this.viewModel.getDataSource() instanceof NewsSearchSource)
            if (this.searchBox != null)
                this.onQuery(this.searchBox.getText() == null ? null : this.searchBox.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        // Every instance in the activity uses the same key, so the first fragment attaches the
        // search source and later ones reuse it with its query.
        viewModel = ViewModelProviders.of(getActivity()).get(feedType, FeedLoader.class);
        if (viewModel.getDataSource() == null)
            this.attachViewModel(getActivity(), new NewsSearchSource());

        View listView = super.onCreateView(inflater, parent, savedInstanceState);

        if (getActivity() instanceof SearchResultsActivity) {
            // Inside SearchResultsActivity the queries arrive through onQuery.
            return listView;
        } else {
            LinearLayout parentView = new LinearLayout(getContext());
            UiHelper.SearchBar searchBar = new UiHelper.SearchBar(getContext());
            searchBar.setListener((s) -> onSearchTextChanged(s));
            this.searchBox = searchBar.queryField;

            parentView.setOrientation(LinearLayout.VERTICAL);
            // Fills the bar with any query the shared source already holds.
            if (this.viewModel.getDataSource() instanceof NewsSearchSource){
                String query = ((NewsSearchSource)this.viewModel.getDataSource()).query;
                searchBar.queryField.setText(query);
            }
            // The list gets zero height with weight 1, so it takes the space left above the bar.
            parentView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
            parentView.addView(searchBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            return parentView;
        }
    }

    private void onSearchTextChanged(String s) {
        submitQuery();
    }

    @Override
    public void onQuery(String query) {
        try {
            ((NewsSearchSource) this.viewModel.getDataSource()).setQuery(query);

            // The query is stored even when the fragment is not resumed; the feeds are reloaded
            // only while it is resumed.
            if (this.resumed)
                reloadFeeds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a trends link as the first item of each arriving feed, then passes the feed on even
     * if building the link fails. With a query, the link targets the explore page for the
     * URL-encoded query in the locale's country; without one, it targets the real-time business
     * trending page for that country.
     */
    @Override
    public void onFeedAdded(RssFeed feed) {
        try {
            Locale locale = AppSettings.getLocale();

            if ((feed != null) && (this.viewModel.getDataSource() instanceof NewsSearchSource)) {
                String query = ((NewsSearchSource) this.viewModel.getDataSource()).query;
                String baseUrl = "https://trends.google.com/trends/explore?q=";
                FeedItem trendsItem;

                if ((query != null) && !query.trim().isEmpty()) {
                    trendsItem = new FeedItem("Search Trends for '" + query + "'", null);
                    baseUrl = baseUrl + URLEncoder.encode(query, "UTF-8") + "&geo=" + locale.getCountry();
                } else {
                    trendsItem = new FeedItem("Search Trends for Business", null);
                    baseUrl = "https://trends.google.de/trends/trendingsearches/realtime?geo=" + locale.getCountry() + "&category=b";
                }
                trendsItem.setLink(baseUrl);
                trendsItem.setSource("Google Trends");
                trendsItem.setFeed(feed);
                feed.getItems().add(0, trendsItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onFeedAdded(feed);
    }

    public static class NewsSearchSource extends FeedLoader.FeedSource {
        public String query = null;

        /**
         * Builds one feed address from the query and the settings locale. Example: query "solar
         * power" with locale en_US gives q=solar+power&ie=UTF-8&scoring=n&hl=en&ned=US. A null or
         * blank query falls back to the business headlines feed with num=20.
         */
        @Override
        public RssFeed[] getFeeds() throws UnsupportedEncodingException {
            String baseUrl;
            String title;

            Color2 cyan = Color2.fromHex("#80252633");
            RssResource.RssFeedGroups feedGroup = new RssResource.RssFeedGroups();

            Locale locale = AppSettings.getLocale();

            if ((this.query != null) && !this.query.trim().isEmpty()) {
                baseUrl = "https://news.google.com/rss/search?q=";
                baseUrl = baseUrl + URLEncoder.encode(this.query, "UTF-8") + "&ie=UTF-8&scoring=n&hl=" + locale.getLanguage() + "&ned=" + locale.getCountry();
                title = "Google News Search: '" + this.query + "'";
            } else {
                baseUrl = "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=" + locale.getLanguage() + "&ned=" + locale.getCountry();
                title = "Google News - Business";
            }
            feedGroup.addNewFeed(locale, baseUrl, title, cyan, true, false);

            return feedGroup.getFeeds(locale);
        }

        @Override
        public Locale[] getLocales() {
            // No selectable locales are offered.
            return new Locale[0];
        }

        @Override
        public boolean isReadOnly() {
            return true;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * The source takes its locale from the app settings when it is created.
         */
        public NewsSearchSource() {
            setLocale(AppSettings.getLocale());
        }
    }
}
