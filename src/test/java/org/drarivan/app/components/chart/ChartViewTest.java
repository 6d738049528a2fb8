/*
 * Exercises ChartView with line charts built from daily series. The helpers build a chart, show it
 * in a view that is measured, laid out and drawn at 600 x 900, and send touch events straight to
 * the view's canvas. The tests read back the first plot's axis scale and title-layer bounds to
 * check panning and double-tap zoom, undo and redo of an added window, the chart theme picked from
 * the app's dark setting, and the light theme's pixels.
 */
package org.drarivan.app.components.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import app.chart.SeriesBuilder;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import chart.Chart;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;

import java.time.Duration;
import java.util.Date;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The chart view's own buttons and the chart theme that follows the app theme. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
    /**
     * One day in milliseconds; every series date is a whole multiple of it counted from the epoch.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Builds one point per day, dated DAY up to days * DAY. The values are 10 + i % 7, so they
     * cycle through 10 to 16: i = 6 gives 16 and i = 7 gives 10.
     */
    static Chart lineChart(int days) {
        XYTimeSeries series = new XYTimeSeries("S");
        series.setName("CLOSE");
        for (int i = 1; i <= days; i++) {
            series.addValue(new Date(DAY * i), 10 + i % 7);
        }
        Chart chart = SeriesBuilder.createChartFor(series);
        SeriesBuilder.addLineSeries(chart, series, null, false);
        return chart;
    }

    /** A financial chart view of the chart, laid out and drawn once at 600 x 900 px. */
    static ChartView shown(Chart chart) {
        ChartView view = new ChartView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppTheme1), ChartView.ViewMode.Financial);
        view.setChart(chart);
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 900);
        view.draw(new Canvas(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Delivers a single MotionEvent directly to the view's canvas. Down time and event time are
     * both now, and there is no meta state.
     */
    static void touch(ChartView view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        view.getCanvas().onTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
    }

    /**
     * Presses at the start point, makes four evenly spaced moves, and releases at the end point.
     * The fourth move lands exactly on x2, y2; a 150 px leftward drag therefore steps by 37.5 px.
     */
    static void drag(ChartView view, double x1, double y1, double x2, double y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Reads the scale of the first binding of the first plot. The casts throw ClassCastException
     * if either object has another type.
     */
    static ScalePair scaleOf(Chart chart) {
        return ((AxisBinding) ((ChartPlot) chart.getPlots().get(0)).getBindings().get(0)).getSeries().getRange();
    }

    /**
     * Returns the bounds of the first plot's title layer, which the tests use as the data area for
     * projecting and for pixel hit tests.
     */
    static PlotRect areaOf(Chart chart) {
        return ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
    }

    @Test
    public void theDataUnderTheFingerFollowsADragAndADoubleTapZoomsIn() {
        Chart chart = lineChart(60);
        ChartView view = shown(chart);
        PlotRect area = areaOf(chart);
        // Starts at the centre of the area and records the x value under it, so the drag can be
        // checked by projecting that same value afterwards.
        double x = area.x + area.width / 2, y = area.y + area.height / 2;
        double date = scaleOf(chart).interpolateX(x, area);

        // After the drag, the recorded value must sit 150 px to the left, within 2 px.
        drag(view, x, y, x - 150, y);
        assertEquals(x - 150, scaleOf(chart).projectX(date, area), 2);

        double width = scaleOf(chart).getRangeX().max - scaleOf(chart).getRangeX().min;
        // Two taps at the same point, with 100 ms of looper time between them, form a double tap.
        // The final idle runs any work posted by the taps before the range is read.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        Range after = scaleOf(chart).getRangeX();
        // The zoomed x width must be 80% of the earlier width, within 1% of it; for example, a
        // width of 50 days becomes 40 days.
        assertEquals(width * 0.8, after.max - after.min, width * 0.01);
    }

    @Test
    public void undoTakesBackTheAddedWindowAndRedoAddsItAgain() {
        XYTimeSeries series = new XYTimeSeries("S");
        series.setName("CLOSE");
        for (int i = 1; i <= 5; i++) {
            series.addValue(new Date(86_400_000L * i), 10 + i);
        }
        Chart chart = SeriesBuilder.createChartFor(series);
        SeriesBuilder.addLineSeries(chart, series, null, false);

        ChartView view = new ChartView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_AppTheme1), ChartView.ViewMode.Financial);
        view.setChart(chart);
        view.addWindow(null);
        assertEquals(2, chart.getPlots().size());

        view.undo(null);
        assertEquals(1, chart.getPlots().size());
        view.redo(null);
        assertEquals(2, chart.getPlots().size());
    }

    @Test
    public void theBlackAppThemeGetsTheDarkChartThemeAndWhiteTheLight() {
        Context app = RuntimeEnvironment.getApplication();
        // Each theme wrapper is built only after its dark setting has been written, because
        // getThemeStyle reads that setting when it is called.
        AppSettings.setDarkTheme(app, true);
        Context black = new ContextThemeWrapper(app, AppSettings.getThemeStyle(app, false));
        assertTrue(AppSettings.createChartTheme(black) instanceof ChartRenderer.DarkChartTheme);
        AppSettings.setDarkTheme(app, false);
        Context white = new ContextThemeWrapper(app, AppSettings.getThemeStyle(app, false));
        assertTrue(AppSettings.createChartTheme(white) instanceof ChartRenderer.LightChartTheme);
    }

    /**
     * Native graphics mode makes Robolectric rasterize real pixels into the bitmap, and the pixel
     * counts below depend on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLightChartThemeFillsThePlotWithTheAppBackgroundAndItsLabelsStandOut() {
        // the app's default theme (White) gives the light chart theme
        Chart chart = lineChart(60);
        ChartView view = shown(chart);
        Bitmap bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        view.getCanvas().draw(new Canvas(bitmap));
        int background = UiHelper.getThemeColor(view.getContext(), R.attr.dialog_color_background);
        float text = Color.luminance(view.getResources().getColor(R.color.light_chart_label_text));
        PlotRect area = areaOf(chart);
        // filled counts pixels inside the plot area that exactly equal the theme background. label
        // counts pixels anywhere whose luminance is within 0.05 of the label text colour.
        int filled = 0, label = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                filled += area.contains(x, y) && bitmap.getPixel(x, y) == background ? 1 : 0;
                // tick label pixels, as dark as the label text give or take anti-aliasing
                label += Math.abs(Color.luminance(bitmap.getPixel(x, y)) - text) < 0.05 ? 1 : 0;
            }
        }
        // More than 80% of the area's pixels must be background; for a 500 x 600 area that means
        // over 240000 pixels.
        assertTrue(filled > area.width * area.height * 0.8);
        assertTrue(label > 50 && Color.luminance(background) - text > 0.5);
    }
}
