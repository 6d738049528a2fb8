/*
 * Drives the note editor dialog through Robolectric and checks what ends up in the notes store.
 * Each test opens the editor from one screen, fills its visible fields with write or by hand, and
 * presses the positive button. It then reloads the store through stored() and asserts on the notes
 * found there. Before each test a local server starts and UrlFetcher's static host mapping points
 * at it, and after each test the mapping is cleared. Tests that add a note or a dataset remove it
 * again and save, so the shared store is left as it was found.
 */
package org.drarivan.app.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.resource.NotesResource;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.watchlist.MarketWatchlistsTest;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** N5: notes written in the note editor are kept in the content directory, for the Notes tab, the news and datasets. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Started fresh for each test; its host mapping is what UrlFetcher is pointed at.
     */
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
    }

    @After
    public void stop() {
        // The host mapping is static, so it is reset to null before the server stops; otherwise
        // later tests would still resolve hosts to a closed server.
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    private static void settle() {
        // Advances the main looper's clock by 1.1 seconds and runs every task posted or delayed
        // within that window, such as a dialog being shown or a save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Walks the tree depth-first and adds each shown EditText to out in layout order, then returns
     * that same list. Hidden fields are skipped, so indexes 0 and 1 in write are the first two
     * visible fields.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText && v.isShown()) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Types into the shown note editor and saves. */
    private static void write(String title, String text) {
        // Settles first so the editor opened by the caller's click is the latest dialog before it
        // is read.
        settle();
        Dialog editor = ShadowDialog.getLatestDialog();
        // Assumes the editor shows its title field before its text field; with fewer than two
        // visible fields, get(1) throws IndexOutOfBoundsException.
        List<EditText> fields = fields(editor.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(title);
        fields.get(1).setText(text);
        ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles again so that the save triggered by the button has run before the caller reads
        // the store.
        settle();
    }

    private static NotesResource.NoteList stored() {
        // Reloads before reading, so the returned list reflects what the editor has just written.
        ContentEnvironment.getNotesStore().reload();
        return ContentEnvironment.getNote(ContentEnvironment.notesKey);
    }

    @Test
    public void noteCreatedEditedAndDeletedOnTheNotesTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_settings);
        // The notes menu items are clicked only after the settings section is selected and the
        // looper has settled.
        settle();

        shadowOf(activity).clickMenuItem(R.id._notes_new);
        write("Rates", "Watch the central bank.");
        NotesResource.Note[] notes = stored().sortedNotes();
        // Exactly one note must exist after the first save, holding both fields as typed.
        assertEquals(1, notes.length);
        assertEquals("Rates", notes[0].getTitle());
        assertEquals("Watch the central bank.", notes[0].getText());

        // Picks the notes tab out of the activity's fragments. If none matches, tab stays null and
        // the next line throws.
        NotesManagerFragment tab = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof NotesManagerFragment) tab = (NotesManagerFragment) f;
        ExpandableListView list = tab.listView.getListView();
        // Turns the packed position of group 0, child 0 into the flat row index that
        // performItemClick expects, which is the first note of the first group.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // The click reopens the editor for that note. Saving under the same title must update the
        // note in place, which the count of 1 checks.
        list.performItemClick(null, row, 0);
        write("Rates", "Cut expected.");
        notes = stored().sortedNotes();
        assertEquals(1, notes.length);
        assertEquals("Cut expected.", notes[0].getText());

        // Calls the long-click listener directly to select the row, then the delete menu item
        // removes it and leaves an empty list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        shadowOf(activity).clickMenuItem(R.id._notes_delete);
        assertEquals(0, stored().sortedNotes().length);
    }

    @Test
    public void newsNoteFromTheReaderIsKeptUnderItsHashtag() throws Exception {
        // Opens the web reader on a news page with its browser and search extras set. The reader's
        // notes menu item starts another activity, and that intent is replayed into NotesActivity.
        Intent page = new Intent().putExtra("TITLE", "News").putExtra("URL", "http://www.example.com/")
                .putExtra("BROWSER", true).putExtra("SEARCH", true);
        WebViewActivity reader = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        shadowOf(reader).clickMenuItem(R.id.menu_view_notes);
        Intent notes = shadowOf(reader).getNextStartedActivity();
        Robolectric.buildActivity(NotesManagerFragment.NotesActivity.class, notes).setup();

        // no note yet for the news: the editor opens by itself
        write("", "Earnings season starts.");
        // The note saved with an empty title is found under the NEWS hashtag, paired with the
        // identifier made from the reader's title and the group RSS.
        NotesResource.Note[] news = stored().notesWithHashtag("NEWS", Identifier.of("News", "RSS"));
        assertEquals(1, news.length);
        assertEquals("Earnings season starts.", news[0].getText());
        // Removes the note from a freshly reloaded list and saves the whole list back.
        NotesResource.NoteList all = stored();
        all.removeNote(news[0]);
        ContentEnvironment.saveNote(all);
    }

    @Test
    public void datasetPickedInTheEditorIsKeptWithTheNote() throws Exception {
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        // A suggestion for a provider record holding just a SYMBOL field. fetchAll stores its
        // dataset, so the editor's picker has an entry to tap.
        Suggestion pick = new Suggestion(new Identifier("YAHOO", "PROVIDER"), "AAPL", "Apple", null, record, false);
        DatasetManager.fetchAll(pick);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_settings);
        settle();
        shadowOf(activity).clickMenuItem(R.id._notes_new);
        settle();
        Dialog editor = ShadowDialog.getLatestDialog();

        // "+" opens the dataset picker; a tap on the stored dataset adds it to the note
        MarketWatchlistsTest.find(editor.getWindow().getDecorView(), ImageButton.class).performClick();
        settle();
        // The picker is now the newest dialog, while editor still refers to the note editor
        // captured before the picker opened.
        ExpandableListView datasets = MarketWatchlistsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ExpandableListView.class);
        datasets.performItemClick(null, datasets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // Only the title is typed here; the text field is left as the editor shows it.
        fields(editor.getWindow().getDecorView(), new ArrayList<>()).get(0).setText("Apple");
        ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        NotesResource.NoteList all = stored();
        // The dataset link is kept as a DATASET hashtag keyed by the suggestion's id.
        NotesResource.Note[] notes = all.notesWithHashtag("DATASET", pick.id);
        assertEquals(1, notes.length);
        assertEquals("Apple", notes[0].getTitle());
        all.removeNote(notes[0]);
        ContentEnvironment.saveNote(all);
        // Also drops the dataset that fetchAll stored, by its id and group.
        ContentEnvironment.getDataStore().remove(pick.id.getId(), pick.id.getGroup());
    }
}
