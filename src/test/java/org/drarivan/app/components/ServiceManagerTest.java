/*
 * Checks that a ServiceManager made from the Robolectric application reports the visibility of the
 * app as a whole, not of each screen. A listener appends each event to a list. The test sets up
 * two activities, then stops and restarts them, and after each step asserts the whole list seen so
 * far. Stopping one activity while another is still visible fires nothing, stopping the second
 * fires background, and starting either again fires foreground.
 */
package org.drarivan.app.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Store connections follow the app's visibility: foreground when a first activity starts, background when the last stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {

    @Test
    public void firesOnlyWhenTheAppAsAWholeGoesToForegroundOrBackground() {
        List<String> events = new ArrayList<>();
        ServiceManager manager = ServiceManager.create(RuntimeEnvironment.getApplication());
        manager.addForegroundListener(new ServiceManager.ForegroundListener() {
            @Override
            public void onBackground() {
                events.add("background");
            }

            @Override
            public void onForeground() {
                events.add("foreground");
            }
        });

        // Setting up both activities yields a single foreground event, because the second starts
        // while the first is already visible; the first assertion below proves it.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertEquals(List.of("foreground"), events);
        second.pause().stop();
        assertEquals(List.of("foreground", "background"), events);
        first.start();
        assertEquals(List.of("foreground", "background", "foreground"), events);
    }
}
