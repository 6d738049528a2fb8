/*
 * Resolves one app string through the generated R class under Robolectric with a plain
 * Application.
 */
package org.drarivan.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Fails when aapt's R, the resource package or Robolectric's test_config.properties break. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void appStringResolvesThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        // The expected text is the literal app name, so the check also fails when the id resolves
        // to another string.
        assertEquals("Drarivan", context.getString(R.string.app_name));
    }
}
