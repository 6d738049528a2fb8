package org.drarivan.app.components.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;

import app.chart.SeriesBuilder;
import chart.Chart;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;

import java.util.Date;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chart view's own buttons and the chart theme that follows the app theme. */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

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
        view.resetZoom(null);
        assertEquals(2, chart.getPlots().size());

        view.undo(null);
        assertEquals(1, chart.getPlots().size());
        view.redo(null);
        assertEquals(2, chart.getPlots().size());
    }

    @Test
    public void theBlackAppThemeGetsTheDarkChartThemeAndWhiteTheLight() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.setDarkTheme(app, true);
        Context black = new ContextThemeWrapper(app, AppSettings.getThemeStyle(app, false));
        assertTrue(AppSettings.createChartTheme(black) instanceof ChartRenderer.DarkChartTheme);
        AppSettings.setDarkTheme(app, false);
        Context white = new ContextThemeWrapper(app, AppSettings.getThemeStyle(app, false));
        assertTrue(AppSettings.createChartTheme(white) instanceof ChartRenderer.LightChartTheme);
    }
}
