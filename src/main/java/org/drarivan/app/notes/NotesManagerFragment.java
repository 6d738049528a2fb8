/*
 * Lists notes from an activity-scoped NotesViewModel repository as one expandable group,
 * optionally narrowed to notes carrying one hashtag. Tapping a note posts an editor open through
 * the fragment's Handler. Checking notes collects them in the adapter and shows the delete menu
 * item, which removes them from the repository and saves it. refreshNotes reloads the view model,
 * rebuilds the adapter's note array and redraws the list; it runs after edits, deletes, resume,
 * pull-to-refresh and visibility changes. NotesActivity hosts the fragment and turns its
 * HASHTAG_TYPE and HASHTAG_ID extras into the filter.
 */
package org.drarivan.app.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.Identifier;
import app.style.Color2;
import lib.drarivan.datastructure.datasource.resource.NotesResource;
import lib.drarivan.datastructure.datatype.StringType;
import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;

public class NotesManagerFragment extends androidx.fragment.app.Fragment
    implements ExpandableListPanel.ItemListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
{
    protected ExpandableListPanel listView;
    protected NotesListAdapter adapter;

    protected NotesViewModel notesViewModel;

    protected Handler handler;
    /**
     * When null, every note is listed in sorted order; otherwise only notes with this hashtag are
     * listed, and new notes get it attached.
     */
    protected NotesViewModel.SelectedItem hashtagFilter = null;
    /**
     * Kept from onCreateOptionsMenu so selection changes can show or hide the delete item; null
     * until the menu exists.
     */
    private Menu menu;
    /**
     * False between onPause and onResume; refreshNotes still reloads data then but skips redrawing
     * the list.
     */
    private boolean isActive = true;
    /**
     * Holds the pending delayed check so that onPause can cancel it.
     */
    private Runnable emptyFilterCheck;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try
        {
            this.menu = menu;
            inflater.inflate(2131623946, menu);

            super.onCreateOptionsMenu(menu, inflater);
        }catch(Exception ex){ ex.printStackTrace(); }
    }


    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // Cancels a pending check so that the editor does not open after the fragment has paused.
        if(handler != null && emptyFilterCheck != null)
            handler.removeCallbacks(emptyFilterCheck);
    }

    @Override
    public void setUserVisibleHint(boolean hidden) {
        super.setUserVisibleHint(hidden);
        // Refreshes when called with true, which the Fragment API uses for the visible state.
        if(hidden) refreshNotes();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        this.listView.expandAllGroups();
        refreshNotes();
        // Open the editor when a hashtag filter has no notes yet
        emptyFilterCheck = new Runnable() {
            @Override
            public void run() {
                if(hashtagFilter != null && adapter != null && adapter.notes.length == 0)
                    showNoteEditor();
            }
        };
        // Runs one second later on the handler's thread. onPause removes it if the fragment pauses
        // first, and each resume posts a fresh one.
        handler.postDelayed(emptyFilterCheck, 1000);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            // Scoped to the activity, so the repository is shared with other fragments of the same
            // activity.
            this.notesViewModel = new ViewModelProvider(getActivity()).get(NotesViewModel.class);


            // The no-argument Handler binds to the looper of the thread building the view, so
            // posted work such as editNote and the empty-filter check runs there; onResume needs
            // this to have run.
            handler = new Handler();
            this.isActive = true;
            this.setHasOptionsMenu(true);
            listView = new ExpandableListPanel(getContext(), ExpandableListPanel.LayoutType.List);

            adapter = new NotesListAdapter(getContext());
            // The adapter supplies the rows, and this fragment receives the click and check
            // callbacks.
            listView.setData(adapter, this);
            listView.setGroupsSelectable(false);
            listView.setItemsSelectable(true);
            listView.setShowItemsCount(false);
            listView.initGroupClickListener();
            listView.setPreventDoubleClick(false);

            listView.getRefreshLayout().setOnRefreshListener(this);
            // Loads the repository before the first refreshNotes in onResume reads it.
            notesViewModel.loadRepository();

            ViewGroup panel = UiHelper.createVerticalRow(getContext());
            // Zero height with weight 1 lets the list take all remaining vertical space in the
            // panel.
            panel.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f));


            return panel;
        }catch(Exception ex)
        {
            ex.printStackTrace();
            // On failure the user gets an empty FrameLayout instead of a crash.
            return new FrameLayout(getContext());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            switch(item.getItemId())
            {
                case R.id._notes_new:
                    showNoteEditor();
                    break;

                case R.id._notes_delete:
                   try
                   {
                       // Without a repository or adapter, nothing is deleted and the item still
                       // counts as handled.
                       if(notesViewModel == null || notesViewModel.getRepository() == null || adapter == null)
                           return true;

                       // Each checked note is removed, then the repository is saved once.
                       // refreshNotes replaces the adapter's notes, which also clears the
                       // selection, so the delete item is hidden to match.
                       NotesResource.Note[] selectedNotes = adapter.getSelectedNotes();
                       for(NotesResource.Note note: selectedNotes)
                           notesViewModel.getRepository().removeNote(note);

                       notesViewModel.saveRepository();
                       refreshNotes();
                       item.setVisible(false);
                       break;
                   }catch(Throwable ex){
                       ex.printStackTrace();
                       UiHelper.showAlert(this.getContext(), "Error", ex.getMessage());
                       break;
                   }

                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }catch(Exception ex){ ex.printStackTrace(); }
        return true;
    }
    private void showNoteEditor()
    {
        if (this.notesViewModel == null)
            return;

        // New notes start with empty title and text and a gray colour.
        NotesResource.Note newNote = new NotesResource.Note("", "", Color2.GRAY);

        if(this.hashtagFilter != null)
            newNote.addHashtag(this.hashtagFilter.title, this.hashtagFilter.item);
        // The list is refreshed whatever result the editor reports, so a cancelled edit also
        // redraws.
        NoteEditor.open(this.getContext(), this.notesViewModel,  newNote,this.hashtagFilter, new UiHelper.ConfirmCallback() {
            @Override
            public void onResult(boolean result) {
                refreshNotes();
            }
        });
    }

    public void onGroupSelected(NotesResource.NoteList item) { }

    @Override
    public void onGroupEdit(Object item) { this.onGroupSelected((NotesResource.NoteList) item); }

    /**
     * Opening is posted to the handler rather than run directly, so it happens after the current
     * click handling returns; failures are shown in an alert.
     */
    public void editNote(NotesResource.Note note)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {

                try
                {
                    NoteEditor.open(getContext(), notesViewModel,  note,hashtagFilter, new UiHelper.ConfirmCallback() {
                        @Override
                        public void onResult(boolean result) {
                            refreshNotes();
                        }
                    });
                }catch(Exception ex)
                {
                    UiHelper.showAlert(getActivity(), "Error", ex.toString());
                    ex.printStackTrace();
                }
            }
        });


    }
    @Override
    public void onChildEdit(Object item) {
        onNoteEdit((NotesResource.Note) item);
    }

    /**
     * Presents the repository as one group whose children are the current notes array, in the
     * order refreshNotes set.
     */
    private class NotesListAdapter extends TableModel
    {
        /**
         * Holds checked notes. Membership is tested with List.contains, so equals decides a match,
         * and setNotes empties the list.
         */
        private List selectedNotes = new ArrayList();
        private NotesResource.Note[] notes = new NotesResource.Note[0];
        private Context context;

        @Override
        public NotesResource.NoteList getTitle(int groupIndex) {
            // Every group index maps to the repository, since getGroupCount never returns more
            // than 1.
            return notesViewModel.getRepository();
        }

        @Override
        public Cell getGroupTitleCell(int groupIndex) { return new Cell(null); }

        @Override
        public int getGroupCount() {
            // Zero groups until the repository has loaded, so nothing is drawn before then.
            return notesViewModel != null && notesViewModel.getRepository() != null ? 1 : 0;
        }

        @Override
        public NotesResource.Note getItem(int groupIndex, int childIndex) {
            // childIndex indexes the current notes array; groupIndex is ignored.
            return this.notes[childIndex];
        }

        @Override
        public boolean isChildChecked(int groupIndex, int childIndex) {
            NotesResource.Note item = getItem(groupIndex, childIndex);
            return this.selectedNotes.contains(item);
        }

        public NotesResource.Note[] getSelectedNotes()
        {
            return (NotesResource.Note[]) this.selectedNotes.toArray(
                    new NotesResource.Note[this.selectedNotes.size()]);
        }
        public void setNotes(NotesResource.Note[] notes)
        {
            this.notes = notes;
            // Replacing the notes drops the selection, so notes checked before a refresh are not
            // carried over.
            this.selectedNotes.clear();
        }
        @Override
        public int getChildCount(int groupIndex) { return this.notes.length;  }

        @Override
        public Cell getLeftCell(int groupIndex, int childIndex) {
            NotesResource.Note item = getItem(groupIndex, childIndex);
            // The left cell carries the note text only when a title exists; with a blank title the
            // text already shows in the primary cell, so this one stays empty.
            String text = StringType.isBlank(item.getTitle()) ? null : item.getText();
            Cell cell = new Cell(text);
            cell.height = 2131100456;
            cell.weight = 0.02f;
            cell.foregroundColor = 3;
            cell.backgroundColor = 0;
            cell.borderColor = 16;
            return cell;
        }

        @Override
        public Cell getPrimaryCell(int groupIndex, int childIndex) {
            NotesResource.Note item = getItem(groupIndex, childIndex);
            boolean noTitle = StringType.isBlank(item.getTitle());
            boolean noText = StringType.isBlank(item.getText());
            // The title is preferred, with the text used when the title is blank; for example,
            // title "" with text "milk" shows "milk".
            String text = noTitle ? item.getText() : item.getTitle();

            Cell cell = new Cell(text);
            // One border value is used when the title or the text is blank, and another when both
            // are present.
            cell.borderColor = noTitle || noText ? 16 : 8;
            cell.backgroundColor = 16;
            cell.width = R.attr.colorTextSecondary;
            cell.height = 2131100455;
            cell.foregroundColor = 4;
            return cell;
        }
        @Override
        public Cell getTopCell(int groupIndex, int childIndex)
        {
            boolean showDate = true;
            NotesResource.Note item = getItem(groupIndex, childIndex);
            Date date = item.getDate();

            // Notes without a date show an empty string instead of a formatted date.
            String text = date == null ? "" : UiHelper.formatDateTime(this.context, date, false, showDate);

            Cell cell = new Cell(text);
            cell.width = R.attr.colorTextEmphasis;
            cell.height = 2131100454;
            return cell;
        }


        @Override
        public Cell getSecondaryCell(int groupIndex, int childIndex) {
            getItem(groupIndex, childIndex);
            Cell cell = new Cell(null, 2131165479, null, 0, R.attr.colorHighlightText);
            cell.backgroundColor = 16;

            return cell;
        }

        public NotesListAdapter(Context context){ this.context = context; }
    }

    /**
     * The delete menu item is visible exactly while at least one note is checked, and is left
     * alone if the menu has not been created yet.
     */
    public void setNoteSelected(NotesResource.Note item,boolean checked) {
        if(checked)
            this.adapter.selectedNotes.add(item);
        else
            this.adapter.selectedNotes.remove(item);
        if(this.menu != null)
            this.menu.findItem(R.id._notes_delete)
                .setVisible(this.adapter.selectedNotes.size() != 0);
    }
    /**
     * Returns false for every group click.
     */
    public boolean handleGroupClick(NotesResource.NoteList notes, boolean checked) { return false;
    }
    public void onGroupSelectChanged(NotesResource.NoteList item, boolean checked) { }
    public void onNoteEdit(NotesResource.Note item) { this.editNote(item); }
    public void onNoteDeleted(NotesResource.Note item) {
    }

    /**
     * Synchronized, so overlapping calls from callbacks and pull-to-refresh rebuild the adapter
     * one at a time.
     */
    public synchronized void refreshNotes(){
        try
        {
            // The view model refreshes first, so the repository read below reflects it.
            if (this.notesViewModel != null) this.notesViewModel.refresh();

            if (this.adapter != null && this.notesViewModel != null) {
                NotesResource.NoteList notes = this.notesViewModel.getRepository();

                if (notes != null) {
                    // With a filter, only matching notes are shown; otherwise the repository's
                    // sorted order is used.
                    if (this.hashtagFilter != null)
                        this.adapter.setNotes(notes.notesWithHashtag(this.hashtagFilter.title, this.hashtagFilter.item));
                    else
                        this.adapter.setNotes(notes.sortedNotes());
                }
            }

            // Data is kept current while paused, but the list is redrawn only when active.
            if(this.isActive && this.listView != null)
                this.listView.refresh();

        }catch(Exception ex){
            UiHelper.showAlert(this.getContext(), "Error: ", ex.getMessage());
            ex.printStackTrace();
        }
    }
    @Override
    public synchronized void onRefresh() {
        refreshNotes();
        listView.getRefreshLayout().setRefreshing(false);
    }


    @Override
    public void onChildSelected(Object item) { onNoteDeleted((NotesResource.Note) item); }

    @Override
    public void onChildCheckedChange(Object item, boolean isChecked) { setNoteSelected((NotesResource.Note) item, isChecked); }

    @Override
    public void onGroupCheckedChange(Object item, boolean isChecked) { onGroupSelectChanged((NotesResource.NoteList) item, isChecked); }

    @Override
    public void onChildClick(Object item) {
        editNote((NotesResource.Note) item);
    }

    @Override
    public boolean onGroupClick(Object item, boolean isChecked) {
        return handleGroupClick((NotesResource.NoteList) item, isChecked);

    }

    /**
     * The filter is read by refreshNotes and showNoteEditor, so it takes effect at the next
     * refresh; NotesActivity sets it before the fragment is attached.
     */
    public void setHashtag(NotesViewModel.SelectedItem filter) {
        this.hashtagFilter = filter;
    }

    public static class NotesActivity extends androidx.appcompat.app.AppCompatActivity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            try
            {
                super.onCreate(savedInstanceState);
                // Applies the app's theme style for this activity.
                this.setTheme(AppSettings.getThemeStyle(this, true));

                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                this.getSupportActionBar().setTitle("Notes");


                FrameLayout container = new FrameLayout(this);
                // A fixed id gives the fragment transaction a container to target.
                container.setId(10101010);

                NotesManagerFragment fragment = new NotesManagerFragment();



                Bundle bundle = this.getIntent().getExtras();
                if(bundle != null) {
                    try
                    {
                        String hashtagType = bundle.getString("HASHTAG_TYPE");
                        String hashtagId = bundle.getString("HASHTAG_ID");
                        // An id is parsed only when non-blank; a parse error is caught below and
                        // leaves the fragment unfiltered.
                        Identifier hashtagIdentifier = StringType.isBlank(hashtagId) ? null : Identifier.parse2(hashtagId);

                        // The filter needs both a type and an id, while the title below uses the
                        // id even when the type is blank.
                        if(!StringType.isBlank(hashtagType) && hashtagIdentifier != null)
                            fragment.setHashtag(new NotesViewModel.SelectedItem(hashtagType, hashtagIdentifier));

                        if(hashtagIdentifier != null)
                            this.getSupportActionBar().setTitle("Notes for " + hashtagIdentifier.getId());
                    }catch(Exception ex){ ex.printStackTrace(); }
                }

                // replace puts this new fragment in place of any fragment already in the
                // container.
                this.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(container.getId(), fragment, "Notes")
                        .commit();

                // commit only schedules the transaction, so the container is in the layout by the
                // time the fragment is attached.
                this.setContentView(container);
            }catch(Exception ex){ ex.printStackTrace();
                UiHelper.showAlert(this, "Error", ex.getMessage());
            }
        }

        /**
         * hashtagIdentifier must be non-null; its toKey form is what onCreate parses back with
         * Identifier.parse2.
         */
        public static void startNotesActivity(Activity activity, String hashtagType, Identifier hashtagIdentifier) {
            Intent intent = new Intent(activity, NotesActivity.class);
            intent.putExtra("HASHTAG_TYPE", hashtagType);
            intent.putExtra("HASHTAG_ID", hashtagIdentifier.toKey());
            activity.startActivity(intent);
        }
        @Override
        public boolean onSupportNavigateUp() {
            // Up navigation behaves like the back button, closing this activity.
            this.onBackPressed();
            return true;
        }
    }
}
