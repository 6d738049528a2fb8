package org.drarivan.app.charting;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.lifecycle.ViewModelProvider;


import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;
import app.style.Color2;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import app.chart.layout.AxisBinding;
import app.dataset.IndicatorRegistry;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;
import app.chart.layout.ChartPlot;
import app.chart3.ValueLine;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import lib.drarivan.chart2d.charting.tools.CursorTool;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.AbcdPattern;
import chart.Chart;
import chart.series.ElementList;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import time.Periodicity;
import time.TimeUnit;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.app.statistics.VisualizationFragment;
import org.drarivan.standin.StandInServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The chart screen of a stored dataset (C1), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartingActivityTest {

    /**
     * Shared by all tests in the class; the host mapping set next is static state as well.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds. It runs the main looper before
     * each check and once more after the loop, then asserts, so a timeout fails with the condition
     * still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Stores a Yahoo dataset the way the screener and the search do, and opens its chart screen. */
    static ActivityController<ChartingActivity> open(String symbol) throws Exception {
        // Yahoo datasets carry their symbol under the SYMBOL field.
        return open(symbol, "YAHOO", "SYMBOL");
    }

    static ActivityController<ChartingActivity> open(String symbol, String provider, String field) throws Exception {
        Identifier id = new Identifier(symbol, provider);
        KeyValueMap record = new KeyValueMap();
        record.put(field, symbol);
        // The callable stores the record under the dataset's identifier with the provider as its
        // source and returns true on success.
        assertTrue((Boolean) DatasetManager.createUpdateCallable(id, new Identifier(provider, "PROVIDER"), record, true).call());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartingActivity.class)
                .putExtras(ChartViewModel.datasetArgs(id));
        ActivityController<ChartingActivity> controller = Robolectric.buildActivity(ChartingActivity.class, intent).setup();
        ChartView view = chartView(controller.get());
        // The chart may exist before its bars are loaded, so the hidden progress bar is awaited
        // too.
        waitFor(() -> view.getCanvas().getChart() != null && view.getProgressBar2().getVisibility() == View.GONE);
        return controller;
    }

    /**
     * The ChartView is the first child of the charting container; the cast fails if anything else
     * sits there.
     */
    static ChartView chartView(ChartingActivity activity) {
        View container = activity.findViewById(org.drarivan.app.R.id.chartingContainer);
        return (ChartView) ((ViewGroup) container).getChildAt(0);
    }

    /**
     * Uses the view's laid-out size; createBitmap rejects a zero width or height.
     */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the view drawn in the given colour. */
    static int pixels(View view, int argb) {
        Bitmap bitmap = draw(view);
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : all) n += p == argb ? 1 : 0;
        return n;
    }

    @Test
    public void theChartScreenDrawsTheDatasetsDailyCandles() throws Exception {
        ActivityController<ChartingActivity> controller = open("MSFT");
        ChartView view = chartView(controller.get());
        Chart chart = view.getCanvas().getChart();
        assertEquals("HISTORICAL", chart.getName());
        assertEquals("1 Day", view.getIntervalButton().getText().toString());
        // rising candles in the up colour, falling ones in the down colour
        int up = ((Color2) AppSettings.upColorPref.getValue()).getArgb(), x = 0, y = 0;
        assertTrue(pixels(view, up) > 100);
        assertTrue(pixels(view, ((Color2) AppSettings.downColorPref.getValue()).getArgb()) > 100);

        // a tap on a rising candle selects the price series; an emptied Style in its edit popup is
        // refused and the candles keep drawing
        Bitmap bitmap = draw(view.getCanvas());
        // Scans the right half of the title layer's bounds, column by column from its middle, and
        // stops at the first pixel in the up colour.
        PlotRect area = ((ChartPlot) chart.getPlots().get(0)).getTitleLayer().getBounds();
        for (int i = (int) (area.x + area.width / 2); i < area.x + area.width && x == 0; i++)
            for (int j = (int) area.y; j < area.y + area.height && x == 0; j++) if (bitmap.getPixel(i, j) == up) { x = i; y = j; }
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Advancing the clock half a second lets delayed tap handling run before the select tool
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.getRootLayout().findViewById(R.id.selectTool).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The Style field is the second child of the row that holds the Style label.
        EditText style = (EditText) ((ViewGroup) MarketWatchlistsTest.findText(popup, "Style").getParent()).getChildAt(1);
        style.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the style is refused with an error on the field, and the next line checks that
        // candles still draw.
        assertEquals("A value is required", String.valueOf(style.getError()));
        assertTrue(pixels(view, up) > 100);
        controller.pause().stop().destroy();
    }

    /** T1 from the chart screen: an analysis picked from the chart's menu opens over the chart with its report. */
    @Test
    public void anAnalysisPickedFromTheChartsMenuOpensOverTheChart() throws Exception {
        ActivityController<ChartingActivity> controller = open("VFIAX");
        View button = controller.get().findViewById(R.id.texthelper_menu);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's ListView holds MenuItems; item 0 carries the univariate submenu.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        SubMenu univariate = ((MenuItem) list.getAdapter().getItem(0)).getSubMenu();
        ((MenuBuilder) univariate).performItemAction(univariate.getItem(0), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The analysis view takes the charting container; Back below removes it and leaves no
        // fragment there.
        VisualizationFragment viewer = (VisualizationFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.chartingContainer);
        assertTrue(viewer.getChartData().getParent().getEntries().size() > 1);
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentById(R.id.chartingContainer));
        controller.pause().stop().destroy();
    }

    /** Opens the popup menu of a toolbar button and picks the entry with the given label. */
    static void pick(View button, String label) {
        // Clicks the button, runs the looper so the popup appears, and clicks the row whose title
        // equals label. The titles seen are gathered for the error, for example "no entry X in 1
        // Day 1 Week".
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        String labels = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels += " " + ((MenuItem) list.getAdapter().getItem(i)).getTitle();
            if (label.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // getView builds a fresh row for the click; the position is passed as the row id
                // too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in" + labels);
    }


    @Test
    public void switchingTemplateAndIntervalReloadsTheBarsAndTheLayoutKeepsTheTemplate() throws Exception {
        Identifier amzn = new Identifier("AMZN", "YAHOO");
        ActivityController<ChartingActivity> controller = open(amzn.getId());
        ChartView view = chartView(controller.get());
        ChartViewModel model = new ViewModelProvider(controller.get()).get(ChartViewModel.class);
        pick(view.getChartTemplateButton(), "INTRADAY");
        assertEquals("INTRADAY", view.getCanvas().getChart().getName());
        // The same series object is read again after interval switches, so bar counts compare one
        // instance over time.
        TimeSeries bars = (TimeSeries) model.findSeriesOf(amzn);
        waitFor(() -> bars.size() > 0 && view.getProgressBar2().getVisibility() == View.GONE);
        assertEquals("2 Minutes", view.getIntervalButton().getText().toString());

        // the interval shown again keeps its bars (a live quote may add one), also when the host cannot be reached
        int size = bars.size();
        // Every host is mapped to local port 1, where fetches fail, so the bars on the next line
        // must come from what was already loaded.
        UrlFetcher.setHostMapping("*=http://127.0.0.1:1");
        pick(view.getIntervalButton(), "2 Minutes");
        assertTrue(bars.size() >= size);
        UrlFetcher.setHostMapping(server.hostMapping());

        pick(view.getIntervalButton(), "15 Minutes");
        assertEquals("15 Minutes", view.getIntervalButton().getText().toString());
        // Waits for 15-minute bars, which must number fewer than the 2-minute count taken above.
        waitFor(() -> bars.size() > 0 && bars.size() < size);
        assertEquals(new Periodicity(TimeUnit.Minute, 15), bars.getCalendar());
        controller.pause().stop().destroy();

        // the layout stored on leaving brings the intraday chart back, and its bars are drawn again
        controller = open(amzn.getId());
        ChartView reopened = chartView(controller.get());
        assertEquals("INTRADAY", reopened.getCanvas().getChart().getName());
        assertTrue(pixels(reopened, ((Color2) AppSettings.downColorPref.getValue()).getArgb()) > 100);
        controller.pause().stop().destroy();
    }

    @Test
    public void aLiveQuoteMovesTheLastBarAndItsPriceLine() throws Exception {
        Identifier spy = new Identifier("SPY", "YAHOO");
        ActivityController<ChartingActivity> controller = open(spy.getId());
        ChartViewModel model = new ViewModelProvider(controller.get()).get(ChartViewModel.class);
        // The listeners of the drawing's style; the first holds the price line as its first
        // element.
        List lists = model.getChart().findDrawing(spy).getStyle3().getListeners();
        // the chart subscribed the dataset to its source's streamer, whose first poll has been answered
        waitFor(() -> !lists.isEmpty());
        ValueLine line = (ValueLine) ((ElementList) lists.get(0)).getElements().get(0);
        OhlcvSeries bars = (OhlcvSeries) model.findSeriesOf(spy);
        int size = bars.size();
        // The price line sits at the last close, within 1e-9.
        assertEquals(line.getValue(), bars.getClose(size - 1), 1e-9);

        // the stand-in's market may be closed, so the next quote the streamer takes in is made here
        LiveDataSource stream = model.getDatasetHub().getConnection(new Identifier("YAHOO", "PROVIDER")).getStreamingSource();
        LiveDataSource.Quote quote = new LiveDataSource.Quote();
        // The quote carries the last bar's own timestamp, so it must update that bar: the count
        // stays the same, the close becomes price, the high reaches at least price and the line
        // follows.
        double price = bars.getClose(size - 1) + 1.25;
        quote.setValue(LiveDataSource.Quote.identifier, "SPY");
        quote.setValue(LiveDataSource.Quote.timestamp, bars.getDate(size - 1));
        quote.setValue(LiveDataSource.Quote.lastPrice, price);
        stream.onQuote(quote);
        assertEquals(size, bars.size());
        assertEquals(price, bars.getClose(size - 1), 1e-9);
        assertTrue(bars.getHigh(size - 1) >= price);
        assertEquals(price, line.getValue(), 1e-9);
        controller.pause().stop().destroy();
    }

    @Test
    public void aCryptoSocketQuoteMovesTheLastDailyBar() throws Exception {
        Identifier btc = new Identifier("BTC", "CRYPTO COMPARE");
        // Crypto datasets use the TICKER field and the CRYPTO COMPARE provider group.
        ActivityController<ChartingActivity> controller = open(btc.getId(), btc.getGroup(), "TICKER");
        ChartView view = chartView(controller.get());
        pick(view.getIntervalButton(), "1 Day");
        OhlcvSeries bars = (OhlcvSeries) new ViewModelProvider(controller.get()).get(ChartViewModel.class).findSeriesOf(btc);
        int size = bars.size();
        double close = bars.getClose(size - 1);
        // the stand-in's socket sends a new price every second
        waitFor(() -> bars.getClose(size - 1) != close);
        assertEquals(size, bars.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void theLegendStripAboveThePaneShowsItsSeriesName() throws Exception {
        ActivityController<ChartingActivity> controller = open("AAPL");
        ChartView view = chartView(controller.get());
        Bitmap bitmap = draw(view.getCanvas());
        // The grid layer's bounds are used as the strip, and exact text-colour pixels in it are
        // counted; more than 20 means the name was drawn.
        PlotRect strip = ((ChartPlot) view.getCanvas().getChart().getPlots().get(0)).getGridLayer().getBounds();
        int text = AppSettings.createChartTheme(controller.get()).getTextColor().getArgb(), n = 0;
        for (int x = (int) strip.x; x < strip.x + strip.width; x++) {
            for (int y = (int) strip.y; y < strip.y + strip.height; y++) n += bitmap.getPixel(x, y) == text ? 1 : 0;
        }
        assertTrue("text pixels in the strip: " + n, n > 20);
        controller.pause().stop().destroy();
    }

    /**
     * Down time and event time are both now, with no meta keys; the event goes straight to the
     * canvas's touch handler.
     */
    static void touch(ChartView view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        view.getCanvas().onTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
    }

    @Test
    public void aPatternIsDrawnByTouchThenDuplicatedDeletedAndTheDeleteUndone() throws Exception {
        ActivityController<ChartingActivity> controller = open("JPM");
        ChartView view = chartView(controller.get());
        Chart chart = view.getCanvas().getChart();
        // The result is discarded; the pass runs drawing before the plot bounds are read.
        draw(view);
        ChartPlot plot = (ChartPlot) chart.getPlots().get(0);
        List drawings = ((AxisBinding) plot.getBindings().get(0)).getSeries().getElements().getElements();
        PlotRect area = plot.getTitleLayer().getBounds();
        // Fractions of the title area, measured from its top-left: A (0.2, 0.1), B (0.4, 0.05), C
        // (0.6, 0.1), D (0.8, 0.05).
        double[] xs = {0.2, 0.4, 0.6, 0.8}, ys = {0.1, 0.05, 0.1, 0.05};

        pick(view.getRootLayout().findViewById(R.id.viewMenu), "ABCD Pattern");
        // press at A, then drag to each next point and release there
        for (int i = 1; i < 4; i++) {
            touch(view, MotionEvent.ACTION_DOWN, area.x + xs[i - 1] * area.width, area.y + ys[i - 1] * area.height);
            for (int step = 1; step <= 3; step++) {
                double f = step / 3.0;
                touch(view, MotionEvent.ACTION_MOVE, area.x + (xs[i - 1] + (xs[i] - xs[i - 1]) * f) * area.width,
                        area.y + (ys[i - 1] + (ys[i] - ys[i - 1]) * f) * area.height);
            }
            touch(view, MotionEvent.ACTION_UP, area.x + xs[i] * area.width, area.y + ys[i] * area.height);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, drawings.size());
        ChartDrawing abcd = (ChartDrawing) drawings.get(0);
        assertTrue(abcd instanceof AbcdPattern);
        // Once the pattern is complete the chart is back on the cursor tool.
        assertTrue(chart.getTool() instanceof CursorTool);

        // a tap on the segment C-D selects the pattern
        touch(view, MotionEvent.ACTION_DOWN, area.x + 0.7 * area.width, area.y + 0.075 * area.height);
        touch(view, MotionEvent.ACTION_UP, area.x + 0.7 * area.width, area.y + 0.075 * area.height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view.getRootLayout().findViewById(R.id.markDrawing).getVisibility());

        Range y = ((AxisBinding) plot.getBindings().get(0)).getSeries().getRange().getRangeY();
        // With a y range of 100 to 200, step is 2.5; low is the first handle's y before the copy.
        double step = 0.025 * (y.max - y.min), low = abcd.getHandle(0).getY();
        view.getRootLayout().findViewById(R.id.markDrawing).performClick();
        assertEquals(2, drawings.size());
        // the copy lies 2.5 % of the pane's y span above the original
        assertEquals(low + step, ((ChartDrawing) drawings.get(1)).getHandle(0).getY(), step * 1e-6);
        // finishTool removes the selected drawing, leaving one; undo brings the deleted drawing
        // back.
        view.getRootLayout().findViewById(R.id.finishTool).performClick();
        assertEquals(1, drawings.size());
        view.getRootLayout().findViewById(R.id.undo).performClick();
        assertEquals(2, drawings.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void anIndicatorPickedFromTheMenuGetsAPaneOfItsOwn() throws Exception {
        ActivityController<ChartingActivity> controller = open("XOM");
        ChartView view = chartView(controller.get());
        Chart chart = view.getCanvas().getChart();
        String rsi = null;
        // The RSI entry is found by its id, and its label is what the menu shows.
        for (Object key : IndicatorRegistry.registry.keySet()) {
            if (((Identifier) key).getId().equals("RSI")) rsi = ((Identifier) key).getLabel();
        }
        pick(view.getRootLayout().findViewById(R.id.indicatorMenu), rsi);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View period = MarketWatchlistsTest.findText(dialog.getWindow().getDecorView(), "Period");
        ((EditText) ((ViewGroup) period.getParent()).getChildAt(1)).setText("5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The indicator adds a second pane under the price pane.
        assertEquals(2, chart.getPlots().size());
        List functions = AbstractFunction.collectFunctions(chart);
        assertEquals(1, functions.size());
        assertEquals(5, (int) ((AbstractFunction) functions.get(0)).getParameter("P:Period").getInteger());
        SeriesFunction.FunctionSeries values = ((SeriesFunction) functions.get(0)).getVariable("RSI");
        assertTrue(values.size() > 100);
        ((SeriesFunction) functions.get(0)).getAllParameters()[1].setValue(9L);
        controller.pause().stop().destroy();

        // reopened, the stored layout brings the indicator back with its parameters and values
        controller = open("XOM");
        chart = chartView(controller.get()).getCanvas().getChart();
        assertEquals(2, chart.getPlots().size());
        SeriesFunction reopened = (SeriesFunction) AbstractFunction.collectFunctions(chart).get(0);
        assertEquals(9L, ((Number) reopened.getAllParameters()[1].getValue()).longValue());
        // The reopened indicator's values are computed again, so they are awaited.
        waitFor(() -> reopened.getVariable("RSI").size() > 100);
        controller.pause().stop().destroy();
    }

    @Test
    public void refreshScrollsToTheLatestBarsAndViewDataShowsTheirTable() throws Exception {
        Identifier gold = new Identifier("GC=F", "YAHOO");
        ActivityController<ChartingActivity> controller = open(gold.getId());
        ChartView view = chartView(controller.get());
        draw(view);
        ChartViewModel model = new ViewModelProvider(controller.get()).get(ChartViewModel.class);
        OhlcvSeries bars = (OhlcvSeries) model.findSeriesOf(gold);
        Range viewport = model.getChart().getModel().getViewport().getRange();
        // Before refresh the viewport starts before the first bar.
        assertTrue(viewport.min < bars.getX(0));

        view.getRootLayout().findViewById(R.id.btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int last = bars.size() - 1;
        // After refresh the viewport starts between the middle bar and the last bar and ends past
        // the last bar.
        assertTrue(viewport.min > bars.getX(last / 2) && viewport.min < bars.getX(last));
        assertTrue(viewport.max > bars.getX(last));
        // the pane is laid out on the moved viewport
        Range pane = ((AxisBinding) ((ChartPlot) model.getChart().getPlots().get(0)).getBindings().get(0)).getSeries().getRange().getRangeX();
        // Exact equality (delta 0): the pane's x range is the viewport's range itself.
        assertEquals(viewport.min, pane.min, 0);
        assertEquals(viewport.max, pane.max, 0);

        pick(view.getRootLayout().findViewById(R.id.toolMenu), "View Data");
        // View Data shows its table in a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }
}
