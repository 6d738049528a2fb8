/*
 * Shows news as one merged list. A TopicSource holds the feed groups from RssFeedCatalog and the
 * chosen group, saved under RSS_SELECTED_TOPIC, and it lives in an activity-scoped FeedLoader
 * keyed by feedType. onCreateView builds a scrollable toolbar row with a Search label followed by
 * one label per topic; tapping a topic saves it, recolours the labels and reloads. loadFeed asks
 * the source for the chosen topic's feeds in the current app locale. It folds each fetched feed's
 * items into the single feed it was given, dropping duplicates and re-sorting after each merge.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.util.List;
import java.util.Locale;

import app.rss.FeedItem;
import app.rss.RssFeed;
import lib.drarivan.datastructure.datasource.resource.RssResource;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import org.drarivan.app.AppSettings;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.search.SearchFragment;

public class NewsFragment extends FeedListFragment {
    /**
     * Built in the same order as source.topics, so index i of both arrays refers to one topic; it
     * stays empty unless onCreateView finds a TopicSource.
     */
    public TextView[] topicViews = new TextView[0];
    public static class TopicSource extends TopicSourceBase
    {
        private Context context;

        public RssResource.RssFeedGroups[] topics = new RssResource.RssFeedGroups[0];
        public RssResource.RssFeedGroups selectedTopic = null;
        public TopicSource(Context context) {
            try
            {
                this.context = context;
                this.setLocale(AppSettings.getLocale());
                // If buildFeeds throws, the catch below leaves topics as the empty array and
                // selectedTopic null.
                topics = RssFeedCatalog.buildFeeds();
                selectedTopic = topics.length == 0 ? null : topics[0];

                // A null or unknown saved id matches no topic, because equalsIgnoreCase returns
                // false for it, so topics[0] stays selected; the match ignores letter case.
                String selectedTopicName = FeedLoader.getSetting(context, "RSS_SELECTED_TOPIC", null);
                for(int i = 0; i<topics.length;i++)
                {
                    if(selectedTopic != null && topics[i].getIdentifier().getId().equalsIgnoreCase(selectedTopicName))
                        selectedTopic = topics[i];
                }

            }catch(Exception ex){ ex.printStackTrace(); }
        }

        @Override
        public Locale[] getLocales() {
            // With no topic selected, the locale list is empty.
            return selectedTopic != null ? selectedTopic.getLocales() : new Locale[0];
        }

        @Override
        public RssFeed[] getItems() {
            if(selectedTopic == null)
                return new RssFeed[0];
            // The locale is read on every call, so a change of app language applies at the next
            // load without rebuilding the source.
            Locale selectedLanguage = AppSettings.getLocale();

            return selectedTopic.getFeeds(selectedLanguage);

        }
        /**
         * topic must be non-null. The id is written before the field changes, so if the write
         * throws, the old selection stays.
         */
        public void saveSelectedTopic(RssResource.RssFeedGroups topic)
        {
            FeedLoader.putSetting(context, "RSS_SELECTED_TOPIC", topic.getIdentifier().getId());
            selectedTopic = topic;
        }
    }

    public abstract static class TopicSourceBase extends FeedLoader.FeedSource
    {
        @Override
        public boolean isReadOnly() {
            return true;
        }

        @Override
        public RssFeed[] getFeeds() {
            // Returns one newly built RssFeed; loadFeed takes the feeds to fetch from getItems,
            // not from here.
            return new RssFeed[]{new RssFeed()};
        }
        public abstract RssFeed[] getItems();
    }

    /**
     * The feed argument is the list shown on screen. The listener below clears it when the batch
     * starts and then merges each fetched feed into it.
     */
    @Override
    public void loadFeed(RssFeed feed) {
        try
        {
            // Any other kind of source loads nothing here.
            if(this.viewModel.getDataSource() instanceof TopicSourceBase == false)
                return;
            TopicSourceBase source = (TopicSourceBase) this.viewModel.getDataSource();
            RssFeed[] feeds = source.getItems();
            viewModel.loadFeeds(getContext(), handler,
                new FeedLoader.LoadListener()
                {
                    // Counts image callbacks for onItemImage; each loadFeed call gets a new
                    // listener, so the count starts at zero per load.
                    int count = 0;
                    @Override
                    public synchronized void onFeedStart(RssFeed loaded) {

                    }

                    @Override
                    public synchronized void onFeedEnd(RssFeed loaded) {
                        // Redraws only while the fragment is resumed, so a paused fragment still
                        // collects items but does not refresh its list.
                        if(NewsFragment.this.resumed )
                            feedList.refresh();
                    }

                    @Override
                    public synchronized void onFeedsStart(RssFeed... feeds) {
                        // Clearing before the batch means a reload replaces earlier items instead
                        // of adding to them.
                        feed.getItems().clear(); onFeedLoading(feed);

                    }

                    @Override
                    public synchronized void onFeedsEnd(RssFeed... feeds) {
                        onFeedLoaded(feed);
                    }

                    // count is post-incremented, so the ninth image triggers the first refresh and
                    // each later image refreshes again; this callback takes no lock.
                    @Override
                    public void onItemImage(RssFeed loaded, FeedItem item, Bitmap image) {
                        // Refresh the list once more than eight images have arrived
                        if(NewsFragment.this.resumed && count++ >= 8)
                           feedList.refresh();
                    }

                    // Runs per fetched feed: items without a source are tagged with that feed's
                    // label, then merged, deduplicated and re-sorted, so the list stays ordered as
                    // feeds arrive. Being synchronized on the listener, two merges never overlap.
                    @Override
                    public synchronized void onFeedConnected(RssFeed loaded) {
                        for(FeedItem item : (List<FeedItem>) loaded.getItems())
                            if(item.getSource() == null)
                                item.setSource(loaded.getIdentifier().getLabel());
                        feed.getItems().addAll(loaded.getItems());
                        feed.removeDuplicateItems();
                        feed.sortItems();
                        onFeedAdded(feed);
                    }
                }, feeds);
        }catch (Exception ex){ ex.printStackTrace(); }
    }

    /**
     * feedType is the view-model key used in onCreateView, so NewsFragment instances in one
     * activity share one FeedLoader.
     */
    public NewsFragment() {
        feedType = "RSS-NEWS";
    }
    /**
     * With refresh false, only the saved choice and the label colours change; reloading is left to
     * the caller.
     */
    public  void selectTopic(RssResource.RssFeedGroups topic, boolean refresh)
    {
        try
        {
            if(viewModel.getDataSource() instanceof TopicSource == false)
                return;
            TopicSource source = (TopicSource) viewModel.getDataSource();
            source.saveSelectedTopic(topic);
            for(int i = 0; i< topicViews.length; i++)
            {
                // Compared by reference, so only the exact group object from source.topics is
                // highlighted; this relies on topicViews matching source.topics in order and
                // length.
                UiHelper.setTextColorRes(
                        getContext(),
                        source.topics[i] == topic ? R.attr.colorHighlightText : R.attr.colorTextSecondary,
                        topicViews[i]
                );
            }

            if(refresh)
                reloadFeeds();
        }catch(Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewModel = new ViewModelProvider(getActivity()).get(feedType, FeedLoader.class);
        // Only the first fragment in the activity attaches a source; later instances reuse it
        // along with its saved selection.
        if(viewModel.getDataSource() == null)
            attachViewModel(getActivity(), new TopicSource(getContext()));

        super.onCreateView(inflater, container, savedInstanceState);
        // The view model and its data source are set before super.onCreateView runs, and adapter
        // and feedList are used only after it.
        if(this.adapter != null)
            this.adapter.useDefaultLayout = true;
        if(this.adapter != null)
            this.adapter.showIcons = true;
       this.viewModel.stopped = true;

            if(viewModel.getDataSource() instanceof TopicSource)
            {
                TopicSource source = (TopicSource) viewModel.getDataSource();

                String[] topicLabels = new String[source.topics.length];
                for(int i = 0;i<topicLabels.length;i++)
                    topicLabels[i] = source.topics[i].getIdentifier().getLabel();

                // Label i is made from topics[i], and the click listener below captures that same
                // topic object.
                topicViews = UiHelper.createLabels(getContext(), topicLabels);
                for(int i = 0;i<topicViews.length;i++)
                {
                    final RssResource.RssFeedGroups topic = source.topics[i];
                    topicViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectTopic(topic, true);
                        }
                    });
                }
                // Restores the highlight of the saved topic without starting a reload.
                if(source.selectedTopic != null)
                    selectTopic(source.selectedTopic, false);


                // The Search label opens SearchFragment only when the host activity is a
                // MainActivity.
                TextView findNews = UiHelper.createClickableLabel(getContext(), 2131165341,"Search", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).showFragment(new SearchFragment());
                    }
                });

                // Search goes at index 0, ahead of the topic labels, so buttons is one element
                // longer than topicViews.
                TextView[] buttons = (TextView[]) ArrayDataType.insert(topicViews, findNews, 0);

                View scrollBar = UiHelper.createScrollableRow(getContext(),buttons);
                this.feedList.addToolbarViews(true, scrollBar);

            }

        // Runs whether or not the source is a TopicSource, so the toolbar gets its colour even
        // without topic labels.
        UiHelper.setBackgroundColors(getContext(), R.attr.colorToolbarBackground, this.feedList.getToolbar());

        return this.feedList;
    }
}
