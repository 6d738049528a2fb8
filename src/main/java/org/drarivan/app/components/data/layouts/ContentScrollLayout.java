/*
 * Puts an initially hidden indeterminate progress bar and a ChartSectionLayout into one vertical
 * column inside this ScrollView, so the bar sits above the sections and scrolls with them.
 * Subclasses fill the sections through the protected contentLayout field. isTouchOnChart tests
 * each chart entry's view in screen coordinates, so a caller can let a chart keep a gesture
 * instead of scrolling.
 */
package org.drarivan.app.components.data.layouts;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * Vertical scroll view over a {@link ChartSectionLayout} of named sections, with a progress bar
 * above the sections.
 */
public class ContentScrollLayout extends ScrollView {
    protected ChartSectionLayout contentLayout;
    private final ProgressBar progressBar;

    public ContentScrollLayout(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        contentLayout = new ChartSectionLayout(context);
        root.addView(progressBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        root.addView(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // ScrollView takes a single direct child, so the bar and the sections share one root
        // column.
        addView(root, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public ChartSectionLayout getContentLayout() {
        return contentLayout;
    }

    public void resetContent() {
        contentLayout.clear();
    }

    public void setProgressBarStatus(final boolean active) {
        // Posted to the view's queue, so it may be called from a worker thread and takes effect
        // after pending UI work.
        post(() -> progressBar.setVisibility(active ? VISIBLE : GONE));
    }

    /** True when the event falls on one of the charts, which then keep the gesture. */
    public boolean isTouchOnChart(MotionEvent event) {
        for (SectionLayout.ContentEntry entry : contentLayout.getContentMap().values()) {
            if (entry instanceof SectionLayout.ChartEntry && isEventInside(entry.getView(), event)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEventInside(View view, MotionEvent event) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Bounds are half-open: for a view at screen x 100 with width 50, raw x 100 is inside and
        // 150 is not.
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
