/*
 * Calls ContentEnvironment.initialize three times on the same context and checks which files in
 * the content directory survive. A local edit to a bundled file persists while the recorded
 * version matches and is overwritten once the version preference is set back to 0, while a file
 * the bundle does not contain is kept.
 */
package org.drarivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Content install: the bundled sync content replaces its files only on a new version, and leaves the user's own files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentInstallTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void syncContentIsAppliedOnlyOnANewVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentEnvironment.initialize(context);
        File bundled = new File(ContentEnvironment.getContentDir(), "datasource/v1/provider/YAHOO.datasource");
        File own = new File(ContentEnvironment.getContentDir(), "mine.txt");
        assertTrue(bundled.isFile());
        Files.write(bundled.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        Files.write(own.toPath(), "mine".getBytes(StandardCharsets.UTF_8));

        // A second run with the version already recorded must not touch the edited file.
        ContentEnvironment.initialize(context);
        assertEquals("edited", read(bundled));

        // an older version was installed before
        context.getSharedPreferences("APPLICATION", Context.MODE_PRIVATE).edit().putInt(context.getPackageName() + "-version", 0).commit();
        // The version stored under the package name plus -version key is now 0, so this run treats
        // the bundle as new and copies it again.
        ContentEnvironment.initialize(context);
        assertNotEquals("edited", read(bundled));
        assertEquals("mine", read(own));
        own.delete();
    }
}
