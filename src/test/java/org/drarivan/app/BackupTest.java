/*
 * Drives the Stored Data tab of a running MainActivity under Robolectric: sharing a backup,
 * restoring it from a file Uri, and cleaning up datasets. Setup points the URL fetcher's host
 * mapping at a locally started server, opens the settings section and takes the
 * DatasetListFragment from the fragment manager; teardown stops the server. Each restore goes
 * through the fragment's result callback and its confirmation dialog, then idles the main looper
 * so the posted work finishes before any assertion.
 */
package org.drarivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The Stored Data tab's menu: share a backup through the FileProvider, restore it (with its zip checks), clean up stale datasets. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private StandInServer standIn;
    private MainActivity main;
    private DatasetListFragment storedData;

    @Before
    public void openStoredDataTab() throws Exception {
        standIn = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(standIn.hostMapping());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.section_settings);
        // Selecting the section posts fragment work to the main looper; without idling, the
        // fragment list below may not yet hold the tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // storedData stays null if no DatasetListFragment is attached, and every test then fails
        // on its first use.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DatasetListFragment) storedData = (DatasetListFragment) f;
    }

    @After
    public void stopStandIn() {
        UrlFetcher.setHostMapping("");
        standIn.stop();
    }

    private void restore(Uri backup) {
        // Calls the result callback directly with the chosen Uri, as the document picker would,
        // then accepts the confirmation dialog it shows.
        storedData.onActivityResult(12345, Activity.RESULT_OK, new Intent().setData(backup));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedBackupRestoresTheContentAndAnEscapingArchiveIsRejected() throws Exception {
        File mine = new File(ContentEnvironment.getContentDir(), "mine.txt");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

        storedData.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_share));
        // The started activity is a chooser; the wrapped send intent carries the backup as
        // EXTRA_STREAM.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri backup = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(main.getPackageName() + ".fileprovider", backup.getAuthority());
        // The Uri's last segment is the file's name in the cache directory, which lets the shared
        // archive be found and fed back to restore.
        File shared = new File(main.getCacheDir(), backup.getLastPathSegment());
        assertTrue(shared.isFile());

        // restored as the picker hands the file back
        mine.delete();
        // The file is deleted first, so its restored contents can only come from the archive.
        restore(Uri.fromFile(shared));
        assertEquals("kept", new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8));
        mine.delete();
        // A successful restore starts RecreateAppActivity; reading it here also empties the
        // started-activity queue for the null check at the end.
        assertEquals(SettingsActivity.RecreateAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        File evil = new File(main.getCacheDir(), "evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry name climbs one level above the extraction folder, which is where the
            // check below looks, next to the content directory.
            zip.putNextEntry(new ZipEntry("../escaped.notes"));
            zip.write(1);
        }
        restore(Uri.fromFile(evil));
        assertFalse(new File(ContentEnvironment.getContentDir().getParentFile(), "escaped.notes").exists());
        // No activity is started, so the rejected archive does not lead to an app recreation.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cleanupDeletesDatasetsNothingRefersTo() throws Exception {
        Identifier stale = new Identifier("AAPL", "YAHOO");
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        // call returns true once the dataset for the identifier has been written from the record.
        assertTrue((Boolean) DatasetManager.createUpdateCallable(stale, new Identifier("YAHOO", "PROVIDER"), record, true).call());
        assertTrue(DatasetManager.isStored(stale));

        storedData.onOptionsItemSelected(new RoboMenuItem(R.id.action_data_cleanup));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DatasetManager.isStored(stale));
    }
}
