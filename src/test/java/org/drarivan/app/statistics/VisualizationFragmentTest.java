package org.drarivan.app.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Identifier;
import app.stats3.SummaryStatistics;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.layouts.StatisticsResultLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** T5: the viewer in each display mode, and later data reaching the analysis it already shows. */
@RunWith(RobolectricTestRunner.class)
public class VisualizationFragmentTest {

    static SeriesTable table(int series) {
        SeriesTable table = new SeriesTable();
        double[] days = {0, 1, 2, 3, 4, 5};
        for (int c = 0; c < series; c++)
            table.applySeries(new SeriesTable.TimeSeries(new Identifier("S" + c, null, "S" + c), "S" + c, null, days,
                    new double[] {1 + c, 3, 2, 5, 4, 6}));
        return table;
    }

    static VisualizationFragment open(VisualizationFragment.DisplayMode mode) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VisualizationFragment fragment = new VisualizationFragment();
        fragment.putArguments("-", SummaryStatistics.class, table(1), mode);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void eachDisplayModeShowsItsContent() {
        Class[] shown = {StatisticsResultLayout.class, ChartView.class, ChartView.class};
        int[] navigation = {View.GONE, View.GONE, View.VISIBLE};
        for (VisualizationFragment.DisplayMode mode : VisualizationFragment.DisplayMode.values()) {
            VisualizationFragment fragment = open(mode);
            FrameLayout content = fragment.getView().findViewById(R.id.content_layout);
            assertTrue(mode.name(), fragment.getChartData() instanceof SummaryStatistics);
            assertEquals(mode.name(), 1, content.getChildCount());
            assertSame(mode.name(), shown[mode.ordinal()], content.getChildAt(0).getClass());
            assertEquals(mode.name(), navigation[mode.ordinal()], fragment.getView().findViewById(R.id.bottom_navigation).getVisibility());
        }
    }

    @Test
    public void laterDataIsAppliedToTheShownAnalysis() {
        VisualizationFragment fragment = open(VisualizationFragment.DisplayMode.Full_Mode);
        Plot plot = fragment.getChartData();
        assertEquals(1, plot.getParent().getInputVariables().size());
        fragment.getViewModel().setVisualization(table(2));
        assertSame(plot, fragment.getChartData());
        assertEquals(2, plot.getParent().getInputVariables().size());
    }
}
