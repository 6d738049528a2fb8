/*
 * Shows a URL in a WebView built in code, with a progress bar above it, and offers page actions in
 * the options menu. newInstance stores the URL and action flags in the arguments bundle.
 * onCreateOptionsMenu reads those flags to decide which menu items show, onCreateView reads the
 * URL and JavaScript flag to build and load the view, and onOptionsItemSelected acts on the
 * current page address held by the webView field. Delete is passed on to whatever OnDeleteListener
 * was set through setListener.
 */
package org.drarivan.app.components.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URL;

import app.model.Identifier;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.news.BookmarkPages;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.app.search.SearchResultsActivity;

public class WebViewFragment
        extends Fragment {
    /**
     * Created in onCreateView; the menu actions read its current URL, so they act on the page the
     * user navigated to, not necessarily the one first loaded.
     */
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Stays null until setListener is called; without it the delete item does nothing.
     */
    private WebViewFragment.OnDeleteListener listener;

    /**
     * Callers pass the flags by position; disableJavascript is the third argument and turns
     * JavaScript off when true.
     */
    public static WebViewFragment newInstance(String title,
                                              String url,
                                              boolean disableJavascript,
                                              boolean deleteAction,
                                              boolean bookmarkAction,
                                              boolean browserAction,
                                              boolean searchAction) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("URL", url);
        bundle.putBoolean("DELETE_ACTION", deleteAction);
        bundle.putBoolean("BOOKMARK_ACTION", bookmarkAction);
        bundle.putBoolean("DISABLE_JAVASCRIPT", disableJavascript);
        bundle.putBoolean("BROWSER_ACTION", browserAction);
        bundle.putBoolean("SEARCH_ACTION", searchAction);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_web_view, menu);

        super.onCreateOptionsMenu(menu, menuInflater);

        // When getArguments() is null, every menu item keeps the visibility given by the menu resource.
        if (getArguments() != null) {
            // Open-in-browser and share both follow BROWSER_ACTION, so they appear or hide
            // together.
            menu.findItem(R.id.menu_open_external_browser)
                .setVisible(getArguments().getBoolean("BROWSER_ACTION", false));
            menu.findItem(R.id.menu_share)
                .setVisible(getArguments().getBoolean("BROWSER_ACTION", false));
            menu.findItem(R.id.menu_delete)
                .setVisible(getArguments().getBoolean("DELETE_ACTION", false));
            menu.findItem(R.id.menu_add_bookmark)
                .setVisible(getArguments().getBoolean("BOOKMARK_ACTION", false));

            // Search and notes both follow SEARCH_ACTION; reload is not touched here and keeps its
            // resource visibility.
            menu.findItem(R.id.menu_search)
                .setVisible(getArguments().getBoolean("SEARCH_ACTION", false));
            menu.findItem(R.id.menu_view_notes)
                .setVisible(getArguments().getBoolean("SEARCH_ACTION", false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Turns on the options menu so that onCreateOptionsMenu is called for this fragment.
            setHasOptionsMenu(true);

            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            webView = new WebView(getContext());
            webView.getSettings().setDomStorageEnabled(true);
            // The client shows an indeterminate bar on every page start, including link
            // navigations, and hides it on finish. Setting a client also keeps navigation inside
            // this view instead of handing links to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            webView.getSettings().setBuiltInZoomControls(true);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // JavaScript is enabled unless the caller asked to disable it; with no arguments
                // the setting stays at the WebView default.
                webView.getSettings().setJavaScriptEnabled(!bundle.getBoolean("DISABLE_JAVASCRIPT", false));

                // A null URL loads nothing and leaves the view empty.
                if (bundle.getString("URL") != null) {
                    progressBar.setIndeterminate(true);
                    webView.loadUrl(bundle.getString("URL"));
                }

                System.out.println(">>> WebView URL load: '" + bundle.getString("URL") + "'");
            }

            ViewGroup contentView = UiHelper.createVerticalRow(getContext());
            contentView.addView(progressBar,
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.MATCH_PARENT));

            return contentView;
        } catch (Exception e) {
            e.printStackTrace();

            UiHelper.showAlert(getContext(), "Error", e.getMessage());
        }

        // Reached only when building the view threw; an empty TextView keeps the fragment
        // displayable after the alert.
        return new TextView(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_open_external_browser: {
                try {
                    // Hands the current page to any app that can view the URI; failures such as no
                    // matching app are only logged.
                    Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                    startActivity(openLink);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
            case R.id.menu_share: {
                try {
                    // Sends the current URL as plain text through a chooser.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    startActivity(Intent.createChooser(sendIntent, "Share link"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
            case R.id.menu_add_bookmark: {
                // This default name is kept if the URL cannot be parsed, for example when no page
                // has loaded and getUrl returns null; otherwise the host part of the URL becomes
                // the bookmark name.
                String name = "?";

                try {
                    name = new URL(webView.getUrl()).getHost();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BookmarkPages.EditableBookmarkPages.showAddBookmarkDialog(getContext(), name, webView.getUrl(), null);

                return true;
            }
            case R.id.menu_view_notes: {
                // Opens notes under a fixed NEWS category and identifier, not tied to the page
                // shown.
                NotesManagerFragment.NotesActivity.startNotesActivity(getActivity(), "NEWS", Identifier.of("News", "RSS"));

                return true;
            }
            case R.id.menu_search: {
                try {
                    // Opens the search screen with no query attached.
                    Intent searchQuery = new Intent(getActivity(), SearchResultsActivity.class);
                    startActivity(searchQuery);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
            case R.id.menu_reload: {
                if (webView != null) {
                    webView.reload();
                }

                return true;
            }
            // The fragment does not remove itself; the listener decides what deleting means.
            case R.id.menu_delete: {
                if (listener != null) {
                    listener.onDelete(this);
                }

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public interface OnDeleteListener {
        void onDelete(WebViewFragment webViewFragment);
    }

}
