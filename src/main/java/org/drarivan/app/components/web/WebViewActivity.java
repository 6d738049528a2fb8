/*
 * Opens a full-screen page for a URL by packing a title, the URL and two flags into an Intent in
 * start and startWithOptions, then reading them back in onCreate to build a WebViewFragment inside
 * a bare FrameLayout. The extra keys written by startWithOptions must match the keys read in
 * onCreate, or the values fall back to null and false.
 */
package org.drarivan.app.components.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.drarivan.app.AppSettings;
import org.drarivan.app.components.UiHelper;

public class WebViewActivity
        extends AppCompatActivity {

    /**
     * Shortcut that always opens the page with the search option off.
     */
    public static void start(Activity context, String title, String url, boolean browser) {
        startWithOptions(context, title, url, browser, false);
    }

    public static void startWithOptions(Activity context, String title, String url, boolean browser, boolean search) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("URL", url);
        intent.putExtra("BROWSER", browser);
        intent.putExtra("SEARCH", search);

        context.startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setTheme(AppSettings.getThemeStyle(this, true));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Container that hosts the web view fragment
            FrameLayout content = new FrameLayout(this);
            // The same id is the target of the fragment transaction below; the two must match or
            // the fragment has no container to go into.
            content.setId(10101010);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String title = bundle.getString("TITLE");
                String url = bundle.getString("URL");
                boolean browser = bundle.getBoolean("BROWSER", false);
                boolean search = bundle.getBoolean("SEARCH", false);

                getSupportActionBar().setTitle(title);

                // The single browser flag drives both the bookmark and the external-browser
                // actions, while JavaScript stays enabled and the delete action stays hidden.
                WebViewFragment webViewFragment =
                        WebViewFragment.newInstance(title, url, false, false, browser, browser, search);

                getSupportFragmentManager().beginTransaction().replace(10101010, webViewFragment, "WebView").commit();
            }

            // Runs even when there are no extras, so the activity then shows an empty container.
            setContentView(content);
        } catch (Exception e) {
            e.printStackTrace();

            UiHelper.showAlert(this, "Error", e.getMessage());
        }
    }

}
