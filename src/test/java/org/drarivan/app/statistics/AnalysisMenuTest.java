package org.drarivan.app.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.Date;

import app.stats2.CorrelationAnalysis;
import app.stats3.HistogramChart;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.platform.statistics.AnalysisCatalog;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.Transform;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** T1: the catalog menu; a picked analysis with its input dialog opens in MainActivity's viewer. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisMenuTest {

    @Test
    public void pickedAnalysisOpensInTheViewerWithTransformedTable() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            XYTimeSeries prices = new XYTimeSeries("P");
            double[] p = {100, 110, 99, 120, 118, 125, 121};
            for (int i = 0; i < p.length; i++) prices.addValue(new Date(86400000L * (i + 1)), p[i]);
            XYTimeSeries other = new XYTimeSeries("Q");
            double[] q = {50, 52, 51, 55, 57, 56};
            for (int i = 0; i < q.length; i++) other.addValue(new Date(86400000L * (i < 4 ? i + 1 : i + 2)), q[i]);
            View anchor = new View(activity);

            UiHelper.PopupMenuHelper popup = StatisticsUtils.createMenuWithSubmenus(anchor, anchor, () -> new DataSeries[] {prices, other},
                    new Transform.LogRateOfReturn(), activity.getSupportFragmentManager(), activity);

            Menu menu = popup.getMenu();
            assertEquals(3, menu.size());
            assertEquals(AnalysisCatalog.univariateTitle, menu.getItem(0).getTitle().toString());
            assertEquals(AnalysisCatalog.multivariateTitle, menu.getItem(1).getTitle().toString());
            assertEquals(AnalysisCatalog.multivariateModelTitle, menu.getItem(2).getTitle().toString());
            assertEquals(AnalysisCatalog.modelAnalyses.size(), menu.getItem(2).getSubMenu().size());
            SubMenu univariate = menu.getItem(0).getSubMenu();
            assertEquals(new ArrayList<>(AnalysisCatalog.univariateAnalyses.keySet()).get(1), univariate.getItem(1).getTitle().toString());

            ((MenuBuilder) univariate).performItemAction(univariate.getItem(1), 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            assertTrue(String.valueOf(shown), shown instanceof VisualizationFragment);
            VisualizationFragment viewer = (VisualizationFragment) shown;
            assertTrue(viewer.getChartData() instanceof HistogramChart);
            assertArrayEquals(new double[] {Math.log(1.1), Math.log(99.0 / 110), Math.log(120.0 / 99), Math.log(118.0 / 120),
                    Math.log(125.0 / 118), Math.log(121.0 / 125)}, viewer.getViewModel().getVisualization().getSeriesAt(0).weights, 1e-12);

            // a multivariate analysis pairs the series on their common dates (P has a day that Q lacks)
            SubMenu multivariate = menu.getItem(1).getSubMenu();
            for (int i = 0; i < multivariate.size(); i++)
                if ("Correlation Analysis".equals(multivariate.getItem(i).getTitle().toString()))
                    ((MenuBuilder) multivariate).performItemAction(multivariate.getItem(i), 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Plot correlation = ((VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer)).getChartData();
            assertTrue(correlation instanceof CorrelationAnalysis);
            double[] pa = {100, 110, 99, 120, 125, 121}, x = new double[5], y = new double[5];
            for (int i = 0; i < 5; i++) {
                x[i] = Math.log(pa[i + 1] / pa[i]);
                y[i] = Math.log(q[i + 1] / q[i]);
            }
            for (Object o : correlation.getParent().getEntries())
                if (o instanceof StatisticsReport.SeriesEntry && "Correlation".equals(((StatisticsReport.SeriesEntry) o).getSeries().getIdentifier().getLabel())) {
                    DataSeries r = ((StatisticsReport.SeriesEntry) o).getSeries();
                    assertEquals(new PearsonsCorrelation().correlation(x, y), ((Number) r.getValue(r.getColumns()[3], 0)).doubleValue(), 1e-12);
                }
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    /** T2-T4: every analysis and model of the catalog menu opens in the viewer with its report, and no error. */
    @Test
    public void everyCatalogEntryOpensInTheViewer() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            java.util.Random r = new java.util.Random(4);
            DataSeries[] series = new DataSeries[3];
            for (int s = 0; s < series.length; s++) {
                XYTimeSeries prices = new XYTimeSeries("P" + s);
                double p = 100;
                for (int i = 0; i < 80; i++) prices.addValue(new Date(86400000L * (i + 1)), p *= Math.exp(0.02 * r.nextGaussian()));
                series[s] = prices;
            }
            View anchor = new View(activity);
            Menu menu = StatisticsUtils.createMenuWithSubmenus(anchor, anchor, () -> series, new Transform.LogRateOfReturn(),
                    activity.getSupportFragmentManager(), activity).getMenu();
            int opened = 0;
            for (int m = 0; m < menu.size(); m++) {
                SubMenu sub = menu.getItem(m).getSubMenu();
                for (int i = 0; i < sub.size(); i++) {
                    String name = sub.getItem(i).getTitle().toString();
                    ((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
                    AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
                    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    VisualizationFragment viewer = (VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
                    Plot plot = viewer.getChartData();
                    assertTrue(name, plot != null && plot.getClass() == ((java.util.Map) (m == 0 ? AnalysisCatalog.univariateAnalyses
                            : m == 1 ? AnalysisCatalog.multivariateAnalyses : AnalysisCatalog.modelAnalyses)).get(name));
                    assertTrue(name, plot.getParent().getEntries().size() > 1);
                    assertTrue(name + ": error shown", input == ShadowDialog.getLatestDialog());
                    opened++;
                }
            }
            assertEquals(AnalysisCatalog.univariateAnalyses.size() + AnalysisCatalog.multivariateAnalyses.size() + AnalysisCatalog.modelAnalyses.size(), opened);
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
