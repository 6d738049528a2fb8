/*
 * Draws a centred row of page dots sized from the view's height; the current page's dot is opaque
 * white and the others are half-transparent white.
 */
package org.drarivan.app.components.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator of the onboarding pager: one circle per page, the current page's drawn opaque.
 */
public class CircleIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public CircleIndicatorView(Context context) {
        super(context);
    }

    public CircleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageIndicators(int count) {
        pageCount = count;
        // A new page count always moves the selection back to the first page.
        currentPage = 0;
        invalidate();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) return;
        // Radius is a quarter of the height and centres are four radii apart: height 40, width 200
        // and 3 pages give radius 10, spacing 40 and centres at 60, 100 and 140.
        float radius = getHeight() / 4f;
        float spacing = radius * 4;
        float start = (getWidth() - spacing * (pageCount - 1)) / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(start + i * spacing, getHeight() / 2f, radius, paint);
        }
    }
}
