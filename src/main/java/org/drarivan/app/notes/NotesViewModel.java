package org.drarivan.app.notes;

import app.model.Identifier;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import lib.drarivan.datastructure.datasource.resource.NotesResource;

import org.drarivan.app.ContentEnvironment;

/**
 * Holds the note list loaded from ContentEnvironment under notesKey.
 */
public class NotesViewModel
        extends AndroidViewModel {

    /**
     * The item the notes screen was opened for. The editor does not navigate to it again.
     */
    public static class SelectedItem {
        public final String title;
        public final Identifier item;

        public SelectedItem(String title, Identifier item) {
            this.title = title;
            this.item = item;
        }
    }

    /**
     * Null until loadRepository() or refresh() succeeds. Callers must check it.
     */
    private NotesResource.NoteList repository = null;

    public NotesResource.NoteList getRepository() {
        return repository;
    }

    public NotesResource.NoteList loadRepository() {
        try {
            Identifier key;

            key = ContentEnvironment.notesKey;
            repository = ContentEnvironment.getNote(key);
            // On first use, an empty list is created and persisted at once. Returns null if
            // loading fails.
            if (repository == null) {
                repository = new NotesResource.NoteList(key);
                ContentEnvironment.saveNote(repository);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return repository;
    }

    /**
     * Re-reads from storage. Unlike loadRepository(), this does not create a missing list.
     */
    public void refresh() {
        try {
            ContentEnvironment.getNotesStore().reload();
            repository = ContentEnvironment.getNote(ContentEnvironment.notesKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are printed only. Callers are not told.
     */
    public void saveRepository() {
        try {
            ContentEnvironment.saveNote(repository);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NotesViewModel(Application application) {
        super(application);
    }

}
