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

import app.stats3.HistogramChart;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.platform.statistics.AnalysisCatalog;
import lib.drarivan.platform.statistics.visualization.Transform;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
            double[] p = {100, 110, 99, 120};
            for (int i = 0; i < p.length; i++) prices.addValue(new Date(86400000L * (i + 1)), p[i]);
            View anchor = new View(activity);

            UiHelper.PopupMenuHelper popup = StatisticsUtils.createMenuWithSubmenus(anchor, anchor, () -> new DataSeries[] {prices},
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
            assertArrayEquals(new double[] {Math.log(1.1), Math.log(99.0 / 110), Math.log(120.0 / 99)},
                    viewer.getViewModel().getVisualization().getSeriesAt(0).weights, 1e-12);
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
