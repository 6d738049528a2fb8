/*
 * Robolectric tests drive VisualizationFragment in a host activity and inspect its view tree. The
 * open helpers build a SeriesTable and pass it, with an analysis class and a display mode, to
 * putArguments. They then attach the fragment with commitNow and drain the main looper, so posted
 * work has run before any assertion. The tests check four things: the child the content layout
 * gets in each mode, that a new table reaches the Plot already shown, that the Data tab prints
 * full-precision values, and that a regression's diagnostics button swaps the main container's
 * fragment.
 */
package org.drarivan.app.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Identifier;
import app.stats2.CorrelationAnalysis;
import app.stats3.ResidualDiagnostics;
import app.template.UrlFetcher;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.drarivan.app.MainActivity;
import org.drarivan.standin.StandInServer;
import stats.models.MultipleLinearRegression;
import app.stats3.SummaryStatistics;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.layouts.StatisticsResultLayout;
import org.drarivan.app.components.data.tables.DataTablePanel;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** T5: the viewer in each display mode, and later data reaching the analysis it already shows. */
@RunWith(RobolectricTestRunner.class)
public class VisualizationFragmentTest {

    /**
     * Series c is labelled "S"+c on days 0..5, and only its first value depends on c (1+c). So
     * table(2) holds {1,3,2,5,4,6} and {2,3,2,5,4,6}, the pair the Data-tab test correlates.
     */
    static SeriesTable table(int series) {
        SeriesTable table = new SeriesTable();
        double[] days = {0, 1, 2, 3, 4, 5};
        for (int c = 0; c < series; c++)
            table.applySeries(new SeriesTable.TimeSeries(new Identifier("S" + c, null, "S" + c), "S" + c, null, days,
                    new double[] {1 + c, 3, 2, 5, 4, 6}));
        return table;
    }

    /**
     * Default view: SummaryStatistics over a single series.
     */
    static VisualizationFragment open(VisualizationFragment.DisplayMode mode) {
        return open(mode, SummaryStatistics.class, 1);
    }

    static VisualizationFragment open(VisualizationFragment.DisplayMode mode, Class<? extends Plot> analysis, int series) {
        // setup() takes the activity through create, start and resume, so android.R.id.content
        // exists before the fragment is added to it.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VisualizationFragment fragment = new VisualizationFragment();
        fragment.putArguments("-", analysis, table(series), mode);
        // commitNow attaches the fragment synchronously. The idle call then runs whatever the
        // fragment posted to the main looper during creation.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void eachDisplayModeShowsItsContent() {
        // Both arrays are indexed by DisplayMode ordinal, so they expect exactly three modes in
        // declaration order. In the third mode the bottom navigation is expected visible, and in
        // the others it is expected gone.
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
        // A two-series table given to the view model must update the existing Plot. The same
        // instance stays shown, and its input variables grow from 1 to 2.
        fragment.getViewModel().setVisualization(table(2));
        assertSame(plot, fragment.getChartData());
        assertEquals(2, plot.getParent().getInputVariables().size());
    }
    /** T5: the Data tab shows each result table under its title, with its values in full (not to one decimal). */
    @Test
    public void dataTabShowsTitledTablesWithFullValues() {
        VisualizationFragment fragment = open(VisualizationFragment.DisplayMode.Full_Mode, CorrelationAnalysis.class, 2);
        ((BottomNavigationView) fragment.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_data);
        shadowOf(Looper.getMainLooper()).idle();
        // Find the "Correlation" title, then climb to its enclosing DataTablePanel so the value
        // search below stays inside that one table.
        View panel = find(fragment.getView(), TextView.class, "Correlation");
        while (!(panel instanceof DataTablePanel)) panel = (View) panel.getParent();
        // The expected r of S0 and S1 from table(2). A cell must show exactly its adaptiveFormat
        // text, which a one-decimal rounding would not match.
        double r = new PearsonsCorrelation().correlation(new double[] {1, 3, 2, 5, 4, 6}, new double[] {2, 3, 2, 5, 4, 6});
        assertNotNull(find(panel, TextView.class, DoubleType.adaptiveFormat.format(r)));
    }

    /** T4: a regression's "Residual Diagnostics" action opens the diagnostics of its residuals in the host's viewer. */
    @Test
    public void regressionOpensItsResidualDiagnostics() throws Exception {
        // The server's host mapping is installed into UrlFetcher for MainActivity's fetches and
        // reset in finally, so later tests never inherit it.
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Seed 2 makes the three 40-point Gaussian series the same on every run.
            java.util.Random r = new java.util.Random(2);
            SeriesTable data = new SeriesTable();
            double[] days = new double[40];
            for (int i = 0; i < days.length; i++) days[i] = i;
            for (int c = 0; c < 3; c++) {
                double[] v = new double[days.length];
                for (int i = 0; i < v.length; i++) v[i] = r.nextGaussian();
                data.applySeries(new SeriesTable.TimeSeries(new Identifier("S" + c, null, "S" + c), "S" + c, null, days, v));
            }
            // onResult with the regression class is expected to put a VisualizationFragment into
            // R.id.mainContainer. That fragment is read back only after the looper drains.
            activity.onResult(MultipleLinearRegression.class, data);
            shadowOf(Looper.getMainLooper()).idle();
            VisualizationFragment viewer = (VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            ((BottomNavigationView) viewer.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_data);
            shadowOf(Looper.getMainLooper()).idle();
            // The "Residual Diagnostics" button exists only after the Data tab has been selected
            // and the looper idled.
            find(viewer.getView(), Button.class, "Residual Diagnostics").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The click replaces the container's fragment, so it is looked up again. The assertion
            // message shows the actual chart data if the type check fails.
            VisualizationFragment next = (VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            assertTrue(String.valueOf(next.getChartData()), next.getChartData() instanceof ResidualDiagnostics);
            SeriesTable.TimeSeries residuals = next.getViewModel().getVisualization().getSeriesAt(0);
            // One residual per observation gives 40 weights. The matrix has 2 columns, matching
            // the two series beside the first of three.
            assertEquals(40, residuals.weights.length);
            assertEquals(2, ((SeriesTable.MatrixSeries) residuals).getMatrix()[0].length);
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    /**
     * Depth-first, pre-order search. It returns v itself when v is of the given type and its text
     * equals text exactly; otherwise it returns the first match among descendants in child order,
     * or null. contentEquals compares the CharSequence directly.
     */
    static View find(View v, Class<? extends TextView> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }
}
