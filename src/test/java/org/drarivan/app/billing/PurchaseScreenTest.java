package org.drarivan.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.model.Identifier;
import app.template.UrlFetcher;

import org.drarivan.app.AppSettings;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.analytics.WatchlistAnalyticsActivity;
import org.drarivan.standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The paywall: after the trial a locked feature opens the purchase screen, whose store (PayPal here) stays unpaid;
 * a host setting that names the billing server does not reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

    /**
     * Depth-first search, parent before children, returning the first view the predicate accepts
     * or null.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View text(View root, String prefix) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    @Test
    public void afterTheTrialALockedFeatureOpensThePurchaseScreenAndAnOrderIsRefused() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Install time is still unset here, so the trial is active and the analytics screen itself
        // is started.
        WatchlistAnalyticsActivity.launch(host, Identifier.of("Summary", "WATCHLIST"));
        assertEquals(WatchlistAnalyticsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // 5 days back is past the 4-day trial.
        AppSettings.putLong(host, "install_time", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        WatchlistAnalyticsActivity.launch(host, Identifier.of("Summary", "WATCHLIST"));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        StandInServer standIn = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping("billing.example=" + standIn.baseUrl() + "," + standIn.hostMapping());
        try {
            PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.findViewById(android.R.id.content);
            // With the trial over the screen offers no trial entry.
            assertNull(text(root, "Free Trial"));

            // The order field is the EditText whose hint is Order-ID.
            EditText order = (EditText) find(root, v -> v instanceof EditText && "Order-ID".equals(String.valueOf(((EditText) v).getHint())));
            order.setText("5TY0000000000000X");
            text(root, "Activate Subscription").performClick();
            // Polls for up to 100 × 100 ms = 10 seconds; each real sleep gives the activation time
            // to finish and each idle runs what it posted to the main looper.
            for (int i = 0; i < 100 && text(root, "Activation Failed") == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The failure message names the billing host.
            assertNotNull(text(root, "Activation Failed: billing.example"));
            assertFalse(BillingEntitlements.isFeatureUnlocked(host, BillingEntitlements.Feature.WatchlistAnalytics));
            PortfolioAnalyticsActivity.start(host, Identifier.of("P", "PORTFOLIO"));
            assertEquals(PurchaseActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // finally restores the host mapping and stops the server even when an assertion fails,
            // since the mapping is static state that later tests share.
            UrlFetcher.setHostMapping("");
            standIn.stop();
        }
    }
}
