/*
 * Checks the paywall rules kept in app settings, using a bare Application so that none of the
 * app's own start-up code runs. The trial is measured from the stored install_time, and a stored
 * purchase list grants a feature only while its update time is under a day old and it names a
 * known SKU. Robolectric gives each test fresh settings, so the first assertions see no stored
 * install time.
 */
package org.drarivan.app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import org.drarivan.app.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The paywall rules: the 4-day trial and stored purchase lists that count only while fresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingEntitlementsTest {
    /**
     * 3,600,000 milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trialUnlocksForFourDaysOnlyAndNeverCountsAsPaid() {
        BillingEntitlements.Feature feature = BillingEntitlements.Feature.PortfolioAnalytics;
        // The trial unlocks the feature, yet isFeatureEntitled called with false does not count it
        // as paid.
        assertTrue(BillingEntitlements.isFeatureUnlocked(context, feature));
        assertFalse(BillingEntitlements.isFeatureEntitled(context, false, feature));

        // 4 days minus 1 hour is 95 hours ago, inside the trial; the next line sets 97 hours ago,
        // past it, so the limit lies between the two.
        AppSettings.putLong(context, "install_time", System.currentTimeMillis() - 4 * 24 * HOUR + HOUR);
        assertTrue(BillingEntitlements.isTrialActive(context));
        AppSettings.putLong(context, "install_time", System.currentTimeMillis() - 4 * 24 * HOUR - HOUR);
        assertFalse(BillingEntitlements.isTrialActive(context));
        assertFalse(BillingEntitlements.isFeatureUnlocked(context, feature));
    }

    @Test
    public void storedPurchaseListGrantsOnlyWhileLessThanADayOld() {
        BillingEntitlements.Feature feature = BillingEntitlements.Feature.WatchlistAnalytics;
        // Stores one SKU under the subscription key; its freshness comes from the update time set
        // separately.
        BillingEntitlements.setStoredProducts(context, BillingManager.SUBSCRIPTION_KEY, "v1_drarivan_pro_monthly");

        // A list updated 2 hours ago is within the 24-hour limit; 25 hours, below, is past it.
        BillingEntitlements.setProductUpdateTime(context, BillingManager.SUBSCRIPTION_KEY, new Date(System.currentTimeMillis() - 2 * HOUR));
        assertTrue(BillingManager.hasPlayStoreEntitlement(context, feature));

        BillingEntitlements.setProductUpdateTime(context, BillingManager.SUBSCRIPTION_KEY, new Date(System.currentTimeMillis() - 25 * HOUR));
        assertFalse(BillingManager.hasPlayStoreEntitlement(context, feature));

        // an unknown SKU grants nothing, however fresh the list
        BillingEntitlements.setStoredProducts(context, BillingManager.SUBSCRIPTION_KEY, "some_other_sku");
        // new Date() makes the list as fresh as possible, so only the unknown SKU can refuse it.
        BillingEntitlements.setProductUpdateTime(context, BillingManager.SUBSCRIPTION_KEY, new Date());
        assertFalse(BillingManager.hasPlayStoreEntitlement(context, feature));
    }
}
