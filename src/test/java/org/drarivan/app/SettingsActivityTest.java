/*
 * Drives the real SettingsActivity under Robolectric and checks that edits reach both the settings
 * in memory and the saved configuration file. The first test edits a check box and the draw colour
 * through the picker dialog, resets the values in memory and reloads the file to see them come
 * back; the second switches to external storage, confirms the copy and checks the copied file and
 * the single restart alert. Each test restores the settings it touches in a finally block.
 */
package org.drarivan.app;

import static org.drarivan.app.dataset.watchlist.MarketWatchlistsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.style.Color2;
import graphics.palette.ColorPalette;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: each edit saved to drarivan.cfg, the colour picker, the external-storage switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsAreEditedSavedAndReadBackIncludingAColourFromThePicker() {
        // The current colour is kept so the finally block can put it back after the picker changes
        // it.
        Object drawColor = AppSettings.drawColorPref.getValue();
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View root = activity.findViewById(android.R.id.content);
            assertNotNull(findText(root, "Chart Properties"));

            // a font setting's field holds the font as it is typed: family, style, size
            TextView font = (TextView) ((ViewGroup) findText(root, "Small Font Size").getParent()).getChildAt(1);
            assertEquals("sans-serif,Normal,9.0", font.getText().toString());

            ((CheckBox) findText(root, "Display Description")).performClick();
            // One click turns the option on, so it must start as FALSE, the value the finally
            // block restores.
            assertEquals(Boolean.TRUE, AppSettings.rssDescriptionPref.getValue());

            TextView label = (TextView) findText(root, "Draw Color");
            ((ViewGroup) label.getParent()).getChildAt(1).performClick();
            android.app.Dialog picker = ShadowDialog.getLatestDialog();
            assertNotNull(picker);
            ((GridLayout) findGrid(picker.getWindow().getDecorView())).getChildAt(0).performClick();
            assertEquals(ColorPalette.PALETTE[0].getArgb(), ((Color2) AppSettings.drawColorPref.getValue()).getArgb());

            // the saved file restores both values
            AppSettings.rssDescriptionPref.setValue(Boolean.FALSE, false);
            AppSettings.drawColorPref.setValue(drawColor, false);
            assertTrue(ContentEnvironment.loadConfig());
            assertEquals(Boolean.TRUE, AppSettings.rssDescriptionPref.getValue());
            assertEquals(ColorPalette.PALETTE[0].getArgb(), ((Color2) AppSettings.drawColorPref.getValue()).getArgb());
        } finally {
            AppSettings.rssDescriptionPref.setValue(Boolean.FALSE, false);
            AppSettings.drawColorPref.setValue(drawColor, false);
        }
    }

    private static View findGrid(View view) {
        // Searches depth-first in child order: returns the view itself if it is a grid, otherwise
        // the first grid beneath it, or null.
        if (view instanceof GridLayout) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void externalStorageSwitchCopiesTheUserDataAfterConfirming() throws Exception {
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            File internal = ContentEnvironment.getContentDirectory(activity, false);
            File external = ContentEnvironment.getContentDirectory(activity, true);
            internal.mkdirs();
            // A file of the user's own goes into internal storage so the copy can be seen in the
            // external directory afterwards.
            Files.write(new File(internal, "mine.txt").toPath(), "n".getBytes());

            ((CheckBox) findText(activity.findViewById(android.R.id.content), "Switch to External Storage")).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(findText(confirm.getWindow().getDecorView(), "Copy user data to new storage?"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the copy and the follow-up alert run before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(AppSettings.usesExternalStorage(activity));
            assertTrue(new File(external, "mine.txt").isFile());
            // Yes reports once: one restart alert
            assertEquals(1, ShadowDialog.getShownDialogs().stream()
                    .filter(d -> findText(d.getWindow().getDecorView(), "Changes only take effect after a restart.") != null).count());
        } finally {
            // Switches the application back to internal storage even when a check fails, so other
            // tests start from internal storage.
            AppSettings.setUseExternalStorage(RuntimeEnvironment.getApplication(), false);
        }
    }
}
