/*
 * Robolectric tests of the market screener page, reached through MainActivity's Screener button.
 * The two UI tests each start a StandInServer, map UrlFetcher to it and undo the mapping in
 * finally. They wait with the await, find and findText helpers shared from MarketWatchlistsTest.
 * One checks preset results, opening an overview and the Top ETFs preset. The other checks
 * validation and saving in the filter dialog. The last test serializes an EquityScreener to JSON
 * with no UI or server.
 */
package org.drarivan.app.dataset.screener;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.await;
import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.findText;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.template.UrlFetcher;

import app.model.Identifier;

import java.util.Set;
import java.util.TreeSet;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.standin.StandInServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lib.drarivan.datastructure.datatype.RelationalType.Condition.Operator;
import lib.drarivan.datastructure.datatype.RelationalType.RelationalCondition;

/** Market screener (W5): the Screener button opens the page with the preset's results, a tapped result its overview, Top ETFs its ETFs; filter building rules. */
@RunWith(RobolectricTestRunner.class)
public class ScreenerTest {

    /**
     * Returns the "operands" array of a query node, throwing JSONException if the node has none.
     */
    private static JSONArray operands(JSONObject filter) throws Exception {
        return filter.getJSONArray("operands");
    }

    @Test
    public void screenerButtonOpensThePresetResults() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            ScreenerFragment page = openScreener();
            // Group 0 of the adapter holds the results of the selected preset.
            assertTrue(page.adapter.getChildCount(0) > 0);

            // a tapped result is stored and opens its overview
            Identifier id = page.adapter.getItem(0, 0).getDataset().id;
            page.onChildClick(page.adapter.getItem(0, 0));
            // peek leaves the started intent queued, so getNextStartedActivity can still read it
            // below.
            await(() -> shadowOf(page.getActivity()).peekNextStartedActivity() != null);
            assertEquals(DatasetOverviewActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
            // Storing the tapped dataset can finish after the overview starts, so the test waits
            // for it.
            await(() -> DatasetManager.isStored(id));
            assertTrue(DatasetManager.isStored(id));
            // Removes the stored dataset so the content directory is left as found.
            ContentEnvironment.removeKey(id);

            // the Top ETFs preset lists the ETFs of 4 or 5 stars
            findText(page.getView(), "Top ETFs").performClick();
            Set<String> etfs = new TreeSet<>();
            // The set is rebuilt on each poll because the adapter may still hold the previous
            // preset's rows. Polling ends when exactly QQQ and SPY are listed.
            await(() -> {
                etfs.clear();
                for (int i = 0; i < page.adapter.getChildCount(0); i++) etfs.add(page.adapter.getItem(0, i).getDataset().id.getId());
                return etfs.equals(Set.of("QQQ", "SPY"));
            });
            // TreeSet orders its entries, so the string is stable. On timeout it shows the last
            // set that was read.
            assertEquals("[QQQ, SPY]", etfs.toString());
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    @Test
    public void filterDialogSavesAndSearchesACustomEquityScreener() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            ScreenerFragment page = openScreener();
            page.addButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            pickTemplate(dialog, "Custom Equity Screener");
            // a blank name keeps its message and the dialog open; an emptied dividend growth is no filter
            EditText name = field(dialog, "Screener Name");
            name.setText("");
            // The error appears as soon as the text changes, before any button is pressed.
            assertEquals("A value is required", String.valueOf(name.getError()));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button leaves the dialog open while the form is invalid.
            assertTrue(dialog.isShowing());
            name.setText("Mine");
            EditText growth = field(dialog, "Years of Dividend Growth");
            growth.setText("5");
            // Emptying the field clears the value typed before it, so the checks after saving find
            // no dividend_growth key.
            growth.setText("");
            assertEquals(null, growth.getError());
            // a price that is no number keeps its message, and Save & Search neither saves nor searches
            ViewGroup price = (ViewGroup) ((ViewGroup) findText(dialog.getWindow().getDecorView(), "Price (Intraday)").getParent()).getChildAt(1);
            EditText operand = find(price.getChildAt(1), EditText.class);
            operand.setText("abc");
            assertEquals("Not a number: abc", String.valueOf(operand.getError()));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            // No custom screener has been saved, which shows the invalid form neither saved nor
            // searched.
            assertEquals(0, page.viewModel.screeners.getCustomScreeners().length);
            operand.setText("10");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits both for the saved screener to be selected and for the toast that reports the
            // search.
            await(() -> page.viewModel.selected instanceof QueryScreener.EquityScreener && ShadowToast.getLatestToast() != null);

            assertEquals(1, page.viewModel.screeners.getCustomScreeners().length);
            // The typed "10" has become the first value of the price condition.
            assertEquals(10.0, ((RelationalCondition) ((QueryScreener.EquityScreener) page.viewModel.selected).price.getValue()).getValues()[0], 0);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Estimated results: "));
            assertTrue(page.adapter.getChildCount(0) > 0);
            assertEquals("Mine", page.viewModel.selected.toString());
            // The emptied growth field leaves no dividend_growth filter in the query.
            assertFalse(((QueryScreener) page.viewModel.selected).toJson().contains("dividend_growth"));

            // the filter dialog opens again; High Dividend Yield emptied of its growth years runs without that filter
            page.addButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            pickTemplate(dialog, "High Dividend Yield");
            field(dialog, "Years of Dividend Growth").setText("");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> page.viewModel.selected instanceof QueryScreener.DividendYieldScreener);
            // The dialog closes once the form is valid.
            assertFalse(dialog.isShowing());
            assertFalse(((QueryScreener) page.viewModel.selected).toJson().contains("dividend_growth"));
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    /**
     * Selects every spinner entry equal to the name, so the last match wins. An unknown name
     * leaves the selection unchanged without failing. Idling afterwards lets the form update to
     * the chosen template.
     */
    private static void pickTemplate(AlertDialog dialog, String name) {
        Spinner templates = find(dialog.getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < templates.getCount(); i++)
            if (name.equals(templates.getItemAtPosition(i))) templates.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(AlertDialog dialog, String label) {
        // Takes child 1 of the label's parent as the field; a different view there throws
        // ClassCastException.
        return (EditText) ((ViewGroup) findText(dialog.getWindow().getDecorView(), label).getParent()).getChildAt(1);
    }

    /** The Overview's Screener button, then the screener page once its presets are loaded. */
    private static ScreenerFragment openScreener() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        findText(activity.getWindow().getDecorView(), "Screener").performClick();
        // One-element array so the lambda below can set the fragment it finds.
        ScreenerFragment[] page = {null};
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof ScreenerFragment && f.isResumed()) page[0] = (ScreenerFragment) f;
            // Also waits for the presets to load, which the first test relies on when it reads
            // results right away.
            return page[0] != null && !page[0].viewModel.screeners.getItems().isEmpty();
        });
        return page[0];
    }


    @Test
    public void equityFiltersFollowTheOptions() throws Exception {
        QueryScreener.EquityScreener s = new QueryScreener.EquityScreener();
        // A null region adds no region filter, leaving three conditions below.
        s.regionOption.setValue(null);
        s.price.setValue(new RelationalCondition(Operator.Greater, 10.0));
        s.beta.setValue(new RelationalCondition(Operator.Between, null, 1.5));
        s.marketCap.setValue(new String[] {"Small Cap", "Mega Cap"});

        JSONObject json = new JSONObject(s.toJson());
        // Two calls to toJson must give identical JSON.
        assertEquals(json.toString(), new JSONObject(s.toJson()).toString());
        JSONArray and = operands(json.getJSONObject("query"));
        // The three conditions are price, beta and market cap, in that order.
        assertEquals(3, and.length());
        assertEquals("GT", and.getJSONObject(0).getString("operator"));
        // Operand 0 holds the field name and operand 1 the bound.
        assertEquals("intradayprice", operands(and.getJSONObject(0)).getString(0));
        // Between with an open lower bound becomes LT on the upper one
        assertEquals("LT", and.getJSONObject(1).getString("operator"));
        assertEquals(1.5, operands(and.getJSONObject(1)).getDouble(1), 0);
        JSONObject caps = and.getJSONObject(2);
        // The two market cap choices are combined under an OR node, one operand each.
        assertEquals("OR", caps.getString("operator"));
        assertEquals(2, operands(caps).length());
    }
}
