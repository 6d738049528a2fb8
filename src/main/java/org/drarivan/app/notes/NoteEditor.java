/*
 * Builds a dialog view for editing one note's title, text and four lists of linked identifiers,
 * then writes the result into the notes repository. The constructor creates the two text fields
 * and, through addSection, one removable chip per identifier already tagged on the note.
 * itemsByType holds the live list for each of the four keys, and every add or remove in the UI
 * edits that list. open() wraps the view in a Save/Cancel dialog and calls save(), which copies
 * fields and lists into the stored note, persists the repository and sets saveFailed so open() can
 * decide whether to report success.
 */
package org.drarivan.app.notes;

import app.model.Identifier;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.view.ContextThemeWrapper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lib.drarivan.datastructure.datasource.resource.NotesResource;
import lib.drarivan.datastructure.datatype.StringType;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.analytics.WatchlistAnalyticsActivity;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;

public class NoteEditor
        extends LinearLayout {

    /**
     * Hashtag keys passed to Note.getHashtagValues and setHashtags. They also key itemsByType and
     * choose which screen a tapped chip opens; NEWS chips open none.
     */
    private static final String FIELD_DATASET = "DATASET";
    private static final String FIELD_WATCHLIST = "WATCHLIST";
    private static final String FIELD_PORTFOLIO = "PORTFOLIO";
    private static final String FIELD_NEWS = "NEWS";

    private NotesViewModel viewModel;
    private NotesResource.Note note;
    private NotesViewModel.SelectedItem selected;
    private EditText titleField;
    private EditText noteField;
    /**
     * Filled by addSection with one list per key. addItems ignores a key with no entry here, and
     * save() writes back every list present.
     */
    private Map<String, List<Identifier>> itemsByType = new Hashtable<>();
    /**
     * Reset at the start of each save() and set only in its catch block.
     */
    private boolean saveFailed;

    /**
     * Shows the dataset picker. Chosen identifiers are added under DATASET to the given row and
     * the dialog closes. Any exception while building or showing the picker is only printed.
     */
    private void pickDataset(final LinearLayout container) {
        try {
            final Dialog dialog;
            final DatasetListFragment.DatasetPickerDialog picker = new DatasetListFragment.DatasetPickerDialog();

            dialog = picker.createDialog(getContext());
            picker.setSelectionListener(new DatasetListFragment.DatasetPickerDialog.SelectionListener() {
                @Override
                public void onSelected(Identifier... ids) {
                    addItems(FIELD_DATASET, R.drawable.ic_dataset, container, ids);
                    dialog.dismiss();
                }

            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends a chip and a list entry for each identifier, in order. A key that addSection never
     * registered gets nothing. Duplicates are not filtered, so picking the same dataset twice
     * gives two chips and two list entries.
     */
    private void addItems(String type, int icon, LinearLayout parent, Identifier... id) {
        List<Identifier> items;

        items = itemsByType.get(type);
        if (items == null) {
            return;
        }
        for (Identifier item : id) {
            addItemRow(type, item, icon, parent);
            items.add(item);
        }
    }

    /**
     * Builds one chip: the identifier's id as tappable text plus a remove button, wrapped in a
     * boxed row and appended to container. The listeners capture key and item, so a remove tap
     * deletes this view and one equal entry from that key's list, which is the list save()
     * persists.
     */
    private void addItemRow(final String key, final Identifier item, int icon, final LinearLayout container) {
        View remove;
        View row_dataset;
        TextView name;
        LinearLayout view;

        remove = UiHelper.createIconButton(getContext(), R.drawable.ic_remove);
        name = UiHelper.createSelectableText(getContext(), icon, item.getId(), null);
        row_dataset = UiHelper.createHorizontalRow(getContext(), false, name, remove);
        view = UiHelper.createHorizontalRow(getContext(), false, row_dataset);
        row_dataset.setBackgroundResource(R.drawable.box_style);
        container.addView(view);
        UiHelper.setTextSizeRes(getContext(), R.dimen.text_normal, name);
        UiHelper.setTextColorRes(getContext(), R.attr.colorPrimary, name);
        UiHelper.setPadding(getContext(), 4f, 4f, 8f, 4f, name);
        UiHelper.setPadding(getContext(), 4f, 4f, 4f, 4f, view);

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(view);
                itemsByType.get(key).remove(item);
            }

        });

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the matching screen only when the chip is not the item the editor
                // was opened for, compared with equals. When nothing is selected, every DATASET,
                // WATCHLIST or PORTFOLIO chip opens its screen.
                if (FIELD_DATASET.equalsIgnoreCase(key) && (selected == null || !selected.item.equals(item))) {
                    DatasetOverviewActivity.start(getContext(), item);
                }
                if (FIELD_WATCHLIST.equalsIgnoreCase(key) && (selected == null || !selected.item.equals(item))) {
                    WatchlistAnalyticsActivity.launch(getContext(), item);
                }
                if (FIELD_PORTFOLIO.equalsIgnoreCase(key) && (selected == null || !selected.item.equals(item))) {
                    PortfolioAnalyticsActivity.start(getContext(), item);
                }
            }

        });

    }

    /**
     * Registers the note's current values for key as the live list and draws a chip for each, so
     * existing tags show before any new picks.
     */
    private void addSection(String key, int icon, LinearLayout parent) {
        List<Identifier> values;

        values = note.getHashtagValues(key);
        itemsByType.put(key, values);
        for (int i = 0; i < values.size(); i++) {
            addItemRow(key, values.get(i), icon, parent);
        }
    }

    private void styleField(EditText edit, String hint) {
        edit.setGravity(Gravity.TOP);
        edit.setBackgroundResource(R.drawable.box_style);
        edit.setLetterSpacing(0.02f);
        edit.setHint(hint);
    }

    /**
     * Themes the editor through ContextThemeWrapper and shows it in a Save/Cancel dialog. callback
     * is only ever called with true, and only after a confirmed save; Cancel never reaches it.
     */
    public static void open(Context context, NotesViewModel model, NotesResource.Note note, NotesViewModel.SelectedItem selected, final UiHelper.ConfirmCallback callback) {
        final NoteEditor editor = new NoteEditor(new ContextThemeWrapper(context, R.style.ThemeOverlay_App_NoteEditor), model, note, selected);

        UiHelper.showCustomDialog(context, null, "Save", "Cancel", editor, new UiHelper.ConfirmCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    try {
                        // save() catches its own exceptions and records the failure, so the
                        // callback gets true only when no error occurred.
                        editor.save();
                        if (!editor.saveFailed) {
                            callback.onResult(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * When both text fields are blank it returns before touching the repository, and because
     * saveFailed stays false, open() still reports success. Otherwise, if the repository already
     * holds a note with this identifier, that stored instance is edited instead of the passed one,
     * so the change lands on the object the list will save. Each tag list replaces the note's
     * hashtags for its key, and the note is added only if absent, so editing an existing note
     * never adds it twice.
     */
    public void save() {
        saveFailed = false;
        try {
            // With no view model, note or loaded repository the call does nothing and does not
            // count as a failure.
            if (viewModel != null && note != null && viewModel.getRepository() != null) {
                if (StringType.isBlank(titleField.getText().toString()) && StringType.isBlank(noteField.getText().toString())) {
                    return;
                }

                NotesResource.NoteList repo = viewModel.getRepository();

                if (repo.containsNote(note.getIdentifier())) {
                    note = repo.getNote(note.getIdentifier());
                }
                note.titleField.setValue(titleField.getText().toString());
                note.textField.setValue(noteField.getText().toString());
                for (String type : itemsByType.keySet()) {
                    List<Identifier> items;
                    items = itemsByType.get(type);
                    if (items != null) {
                        note.setHashtags(type, items.toArray(new Identifier[items.size()]));
                    }
                }
                if (!repo.containsNote(note.getIdentifier())) {
                    repo.addNote(note);
                }
                viewModel.saveRepository();
            }
        } catch (Exception e) {
            // Any failure, including one thrown by saveRepository, marks the save failed and is
            // shown to the user as an alert.
            saveFailed = true;
            e.printStackTrace();
            UiHelper.showAlert(getContext(), "Error", e.toString());
        }
    }

    /**
     * note must be non-null, since its title and text seed the two fields.
     */
    public NoteEditor(final Context context, final NotesViewModel model, final NotesResource.Note note, final NotesViewModel.SelectedItem selected) {
        super(context);

        final LinearLayout container;
        final ViewGroup row_bar;
        View.OnClickListener click_listener;
        final View noteContainer;
        View button_add;
        LinearLayout row_datatype_container;
        View row_datatype;
        LinearLayout row_title;
        LinearLayout row_text;
        HorizontalScrollView scroller;

        viewModel = model;
        this.note = note;
        this.selected = selected;

        setOrientation(VERTICAL);

        titleField = UiHelper.createEditText(context, note.getTitle());
        noteField = UiHelper.createEditText(context, note.getText());

        titleField.setInputType(InputType.TYPE_CLASS_TEXT);
        titleField.setMaxLines(1);
        noteField.setLines(8);

        styleField(titleField, "Title");
        styleField(noteField, "Note");

        UiHelper.setPadding(context, 8f, 8f, 8f, 8f, titleField, noteField);

        container = UiHelper.createHorizontalRow(context, false);

        row_title = UiHelper.createVerticalRow(context, titleField);
        row_text = UiHelper.createVerticalRow(context, noteField);

        // Section order fixes the chip order in the shared row: datasets, then watchlists,
        // portfolios and news.
        addSection(FIELD_DATASET, R.drawable.ic_dataset, container);
        addSection(FIELD_WATCHLIST, R.drawable.ic_watchlist, container);
        addSection(FIELD_PORTFOLIO, R.drawable.ic_portfolio, container);
        addSection(FIELD_NEWS, R.drawable.ic_news, container);

        row_bar = UiHelper.createHorizontalRow(context, false);

        button_add = UiHelper.createIconButton(context, 2131165303);
        scroller = new HorizontalScrollView(getContext());
        // Zero width with weight 1 makes the scroller take the space left beside the add button,
        // so a long chip row scrolls sideways instead of pushing the button out.
        row_bar.addView(scroller, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row_bar.addView(button_add);
        scroller.addView(container);

        row_datatype_container = UiHelper.createVerticalRow(context, row_title, row_text, row_bar);
        row_datatype = row_datatype_container;
        noteContainer = row_datatype;
        noteContainer.setBackgroundResource(R.drawable.box_style_raised_default);

        addView(noteContainer);

        UiHelper.setPadding(context, 16f, 16f, 16f, 4f, row_title);
        UiHelper.setPadding(context, 16f, 4f, 16f, 4f, row_text);
        UiHelper.setPadding(context, 16f, 4f, 16f, 8f, row_bar);

        UiHelper.setTextSizeRes(context, R.dimen.text_header2, titleField, noteField);

        click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteEditor.this.pickDataset(container);
            }

        };

        // The add button only opens the dataset picker; tags under the other three keys can only
        // be kept or removed.
        button_add.setOnClickListener(click_listener);

    }

}
