/*
 * Holds the single notes list used by the notes screens, keyed by ContentEnvironment.notesKey.
 * loadRepository must run before getRepository returns anything but null; the first time it finds
 * no list, it creates an empty one and saves it. refresh reloads the store and re-reads the list
 * without creating one. saveRepository writes the held list back and leaves any error to the
 * caller.
 */
package org.drarivan.app.notes;

import app.model.Identifier;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import lib.drarivan.datastructure.datasource.resource.NotesResource;

import org.drarivan.app.ContentEnvironment;

public class NotesViewModel
        extends AndroidViewModel {

    /**
     * The item a note editor was opened from. NoteEditor compares item with equals so a chip does
     * not reopen it.
     */
    public static class SelectedItem {
        public final String title;
        public final Identifier item;

        public SelectedItem(String title, Identifier item) {
            this.title = title;
            this.item = item;
        }
    }

    private NotesResource.NoteList repository = null;

    public NotesResource.NoteList getRepository() {
        return repository;
    }

    public NotesResource.NoteList loadRepository() {
        try {
            Identifier key;

            key = ContentEnvironment.notesKey;
            repository = ContentEnvironment.getNote(key);
            if (repository == null) {
                NotesResource.NoteList created = new NotesResource.NoteList(key);
                ContentEnvironment.saveNote(created);
                repository = created;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return repository;
    }

    public void refresh() {
        try {
            ContentEnvironment.getNotesStore().reload();
            repository = ContentEnvironment.getNote(ContentEnvironment.notesKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures go to the caller.
     */
    public void saveRepository() throws Exception {
        ContentEnvironment.saveNote(repository);
    }

    public NotesViewModel(Application application) {
        super(application);
    }

}
