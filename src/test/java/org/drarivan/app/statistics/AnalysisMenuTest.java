/*
 * Checks the statistics menu that StatisticsUtils.createMenuWithSubmenus builds: its three
 * submenus, and that picking an entry and accepting its input dialog places a
 * VisualizationFragment in MainActivity's main container. Two tests feed in hand-built daily
 * series with known values. They compute the expected log returns, a Pearson correlation or the
 * regressor names themselves, and compare them against what the viewer holds. The third test
 * stores three datasets and updates them, then opens every entry of the popup from the Stored Data
 * tab. Each test maps UrlFetcher to a local server and undoes that, along with anything it stored,
 * in finally.
 */
package org.drarivan.app.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Date;

import app.stats2.CorrelationAnalysis;
import app.model.Identifiable;
import app.model.Identifier;
import app.stats3.BoxPlotChart;
import app.stats3.HistogramChart;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import boxplot.BoxDataset;
import chart.series.ChartSeries;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import graph.geometry.Range;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.MatrixSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.platform.statistics.AnalysisCatalog;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import lib.drarivan.platform.statistics.visualization.Transform;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.dataset.DataTabsTest;
import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
            // Seven daily values on days 1 to 7 after the epoch, at 86400000 ms per day.
            XYTimeSeries prices = new XYTimeSeries("P");
            double[] p = {100, 110, 99, 120, 118, 125, 121};
            for (int i = 0; i < p.length; i++) prices.addValue(new Date(86400000L * (i + 1)), p[i]);
            XYTimeSeries other = new XYTimeSeries("Q");
            double[] q = {50, 52, 51, 55, 57, 56};
            // Q has six values: for i below 4 the days are 1 to 4, and after that i+2 gives days 6
            // and 7. Q therefore lacks day 5, on which P is 118.
            for (int i = 0; i < q.length; i++) other.addValue(new Date(86400000L * (i < 4 ? i + 1 : i + 2)), q[i]);
            View anchor = new View(activity);

            // The supplier yields both series, and LogRateOfReturn turns each one into log returns
            // before any analysis runs.
            UiHelper.PopupMenuHelper popup = StatisticsUtils.createMenuWithSubmenus(anchor, anchor, () -> new DataSeries[] {prices, other},
                    new Transform.LogRateOfReturn(), activity.getSupportFragmentManager(), activity);

            Menu menu = popup.getMenu();
            // Exactly three top items, namely the univariate, multivariate and model submenus in
            // that order, each titled from AnalysisCatalog.
            assertEquals(3, menu.size());
            assertEquals(AnalysisCatalog.univariateTitle, menu.getItem(0).getTitle().toString());
            assertEquals(AnalysisCatalog.multivariateTitle, menu.getItem(1).getTitle().toString());
            assertEquals(AnalysisCatalog.multivariateModelTitle, menu.getItem(2).getTitle().toString());
            assertEquals(AnalysisCatalog.modelAnalyses.size(), menu.getItem(2).getSubMenu().size());
            SubMenu univariate = menu.getItem(0).getSubMenu();
            // Submenu items follow the key order of univariateAnalyses, so item 1 is the map's
            // second key.
            assertEquals(new ArrayList<>(AnalysisCatalog.univariateAnalyses.keySet()).get(1), univariate.getItem(1).getTitle().toString());

            ((MenuBuilder) univariate).performItemAction(univariate.getItem(1), 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the posted work that places the viewer in the main container.
            shadowOf(Looper.getMainLooper()).idle();

            Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            assertTrue(String.valueOf(shown), shown instanceof VisualizationFragment);
            VisualizationFragment viewer = (VisualizationFragment) shown;
            assertTrue(viewer.getChartData() instanceof HistogramChart);
            // The histogram's first series weights are P's six log returns, one fewer than its
            // seven values: ln(110/100), ln(99/110), and so on up to ln(121/125).
            assertArrayEquals(new double[] {Math.log(1.1), Math.log(99.0 / 110), Math.log(120.0 / 99), Math.log(118.0 / 120),
                    Math.log(125.0 / 118), Math.log(121.0 / 125)}, viewer.getViewModel().getVisualization().getSeriesAt(0).weights, 1e-12);

            // a multivariate analysis pairs the series on their common dates (P has a day that Q lacks)
            SubMenu multivariate = menu.getItem(1).getSubMenu();
            // Finds the entry by its title and triggers it, which opens that analysis's input
            // dialog.
            for (int i = 0; i < multivariate.size(); i++)
                if ("Correlation Analysis".equals(multivariate.getItem(i).getTitle().toString()))
                    ((MenuBuilder) multivariate).performItemAction(multivariate.getItem(i), 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Plot correlation = ((VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer)).getChartData();
            assertTrue(correlation instanceof CorrelationAnalysis);
            // Expected pairing: on the days both series share, P is 100, 110, 99, 120, 125, 121
            // (day 5's 118 is dropped) and Q keeps all six values. That gives five returns each;
            // for example x[3] is ln(125/120) and y[3] is ln(57/55).
            double[] pa = {100, 110, 99, 120, 125, 121}, x = new double[5], y = new double[5];
            for (int i = 0; i < 5; i++) {
                x[i] = Math.log(pa[i + 1] / pa[i]);
                y[i] = Math.log(q[i + 1] / q[i]);
            }
            // Only the report entry labelled Correlation is checked. Its column 3 at row 0 must
            // match the Pearson correlation of x and y.
            for (Object o : correlation.getParent().getEntries())
                if (o instanceof StatisticsReport.SeriesEntry && "Correlation".equals(((StatisticsReport.SeriesEntry) o).getSeries().getIdentifier().getLabel())) {
                    DataSeries r = ((StatisticsReport.SeriesEntry) o).getSeries();
                    assertEquals(new PearsonsCorrelation().correlation(x, y), ((Number) r.getValue(r.getColumns()[3], 0)).doubleValue(), 1e-12);
                }
        } finally {
            // In finally, so a failed assertion still clears the host mapping and stops the
            // server.
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    /** T4: the regressors of a multiple linear regression are picked on its Parameter tab in the multi-choice dialog. */
    @Test
    public void twoPickedRegressorsAreBothInTheRegression() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DataSeries[] series = new DataSeries[4];
            for (int s = 0; s < series.length; s++) {
                XYTimeSeries x = new XYTimeSeries("S" + s);
                for (int i = 0; i < 40; i++) x.addValue(new Date(86400000L * (i + 1)), 100 + i + 10 * Math.sin(i * (s + 1.5)));
                series[s] = x;
            }
            View anchor = new View(activity);
            // Item 2 of the catalog menu is the model submenu.
            SubMenu models = StatisticsUtils.createMenuWithSubmenus(anchor, anchor, () -> series, new Transform.LogRateOfReturn(),
                    activity.getSupportFragmentManager(), activity).getMenu().getItem(2).getSubMenu();
            for (int i = 0; i < models.size(); i++)
                if ("Multiple Linear Regression".equals(models.getItem(i).getTitle().toString())) ((MenuBuilder) models).performItemAction(models.getItem(i), 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            VisualizationFragment viewer = (VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            ((BottomNavigationView) viewer.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_parameter);

            // S0 is explained by S1 to S3: the dialog opens with the three held ticked, and S3 is unticked
            ((ViewGroup) MarketWatchlistsTest.findText(viewer.getView(), "Independent Variables").getParent()).getChildAt(1).performClick();
            AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = pick.getListView();
            shadowOf(Looper.getMainLooper()).idle();
            // Item 0 is S0, the explained series, and is unticked; items 1 to 3 start ticked.
            for (int i = 0; i < 4; i++) assertEquals(i > 0, items.isItemChecked(i));
            // Clicking item 3 unticks S3, which leaves S1 and S2.
            items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);
            pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (Object o : viewer.getChartData().getParent().getEntries())
                if (o instanceof StatisticsReport.RegressionEntry) {
                    MatrixSeries coefficients = ((StatisticsReport.RegressionEntry) o).getCoefficients();
                    Column names = coefficients.findColumn("Coefficient");
                    // With two regressors left, the coefficient matrix has two rows, named after
                    // S1 and S2 in that order.
                    assertEquals(2, coefficients.size());
                    assertEquals(series[1].getIdentifier().getId(), coefficients.getValue(names, 0));
                    assertEquals(series[2].getIdentifier().getId(), coefficients.getValue(names, 1));
                    // Returns at the first regression entry; reaching the end of the loop without
                    // one fails the test.
                    return;
                }
            throw new AssertionError("no regression");
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    /** T1-T4: from the Stored Data tab's toolbar, every analysis and model of the catalog menu opens in the viewer with its report, and no error. */
    @Test
    public void everyCatalogEntryOpensInTheViewer() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        // Identifiers stored by this test, removed in finally even when the test fails.
        java.util.List<Identifier> stored = new ArrayList<>();
        try {
            // Stores each symbol's dataset and keeps the identifier that is returned.
            for (String symbol : new String[] {"AMZN", "JPM", "SAP.DE"}) stored.add(DataTabsTest.storeDataset(symbol));
            DatasetListFragment list = DataTabsTest.tab("Stored Data", DatasetListFragment.class);
            MainActivity activity = (MainActivity) list.getActivity();
            ExpandableListPanel panel = (ExpandableListPanel) list.getView();
            ExpandableListView rows = panel.getListView();
            ExpandableListAdapter adapter = rows.getExpandableListAdapter();
            // Ticks the checkbox of every child row whose identifier is one of the three stored
            // here; other rows stay unticked.
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                    if (stored.contains(((Identifiable) adapter.getChild(g, c)).getIdentifier()))
                        adapter.getChildView(g, c, false, null, rows).findViewById(R.id.expandableItemCheckBox).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DataTabsTest.toolbarButton(panel, R.drawable.ic_update_data).performClick(); // stored without data until updated
            // Waits until every selected series holds more than 250 rows, then asserts that all
            // three do.
            MarketWatchlistsTest.await(() -> java.util.Arrays.stream(list.getSeries()).allMatch(d -> d.size() > 250));
            assertEquals(3, java.util.Arrays.stream(list.getSeries()).filter(d -> d.size() > 250).count());
            DataTabsTest.toolbarButton(panel, R.drawable.ic_tool_plot).performClick();
            // The plot button opens a popup window whose ListView items are the catalog's submenu
            // items.
            ListAdapter popup = MarketWatchlistsTest.find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).getAdapter();
            int opened = 0;
            for (int m = 0; m < popup.getCount(); m++) {
                // m selects the catalog map for the check below: 0 is univariate, 1 is
                // multivariate, and any other value is the model map.
                SubMenu sub = ((MenuItem) popup.getItem(m)).getSubMenu();
                for (int i = 0; i < sub.size(); i++) {
                    String name = sub.getItem(i).getTitle().toString();
                    ((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
                    AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
                    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    VisualizationFragment viewer = (VisualizationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
                    Plot plot = viewer.getChartData();
                    // The plot's class must be exactly the class that the catalog maps this title
                    // to.
                    assertTrue(name, plot != null && plot.getClass() == ((java.util.Map) (m == 0 ? AnalysisCatalog.univariateAnalyses
                            : m == 1 ? AnalysisCatalog.multivariateAnalyses : AnalysisCatalog.modelAnalyses)).get(name));
                    // Each report must hold more than one entry.
                    assertTrue(name, plot.getParent().getEntries().size() > 1);
                    // An error dialog would be newer than the input dialog, so the input dialog
                    // still being the latest one means no error was shown.
                    assertTrue(name + ": error shown", input == ShadowDialog.getLatestDialog());
                    if (plot instanceof BoxPlotChart) { // T2: the value axis takes in every outlier that the box plot draws
                        // The Y range of the series bound by the first axis binding, of the first
                        // plot, of the first dataset, is the value axis being checked.
                        SeriesCollection axis = ((AxisBinding) ((ChartPlot) plot.getDatasets()[0].getPlots().get(0)).getBindings().get(0)).getSeries();
                        Range y = axis.getRange().getRangeY();
                        // The box data comes from the first series of that axis's first group.
                        BoxDataset boxes = (BoxDataset) ((ChartSeries) ((SeriesGroup) axis.getGroups().get(0)).getSeries().get(0)).getData();
                        int outliers = 0;
                        for (int b = 0; b < boxes.length(); b++)
                            for (double o : boxes.getOutliers(b)) {
                                assertTrue(o + " outside " + y.min + ".." + y.max, y.contains(o));
                                outliers++;
                            }
                        // At least one outlier must be drawn, otherwise the range check above
                        // proves nothing.
                        assertTrue(outliers > 0);
                    }
                    opened++;
                }
            }
            // The number of entries opened must equal the combined size of the three catalog maps,
            // so no entry was left unvisited.
            assertEquals(AnalysisCatalog.univariateAnalyses.size() + AnalysisCatalog.multivariateAnalyses.size() + AnalysisCatalog.modelAnalyses.size(), opened);
        } finally {
            for (Identifier id : stored) ContentEnvironment.removeKey(id);
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
