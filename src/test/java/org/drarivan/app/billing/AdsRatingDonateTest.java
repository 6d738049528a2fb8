/*
 * Drives AdManager, AppRater and DonateActivity inside plain Robolectric activities and reads the
 * results through Robolectric's shadows of dialogs, toasts and started activities. The ad test
 * shows two things. A request made right away shows no toast. A request made after the stored last
 * interstitial time is moved eleven minutes back shows a loading toast and delivers one event but
 * no ad. The rating and donate tests put a first-launch time eight days back into their own
 * preference files, then count calls until the fourteenth shows the prompt. findText finds widgets
 * by the start of their text.
 */
package org.drarivan.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.ui.AppRater;
import org.drarivan.app.components.web.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ads and consent against their stand-ins (no ad, no form), the rating and donate prompts after their counts, the donate screen's fallback. */
@RunWith(RobolectricTestRunner.class)
public class AdsRatingDonateTest {

    /**
     * Depth-first, parent before children, returning the first TextView (Buttons included, as they
     * extend TextView) whose text starts with prefix, or null when no view matches.
     */
    private static TextView findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void adsInitializeButNoAdOrConsentFormIsEverShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = new AdManager();
        List<Object> events = new ArrayList<>();
        ads.initAds(activity, events::add);
        // Lets callbacks posted by initAds run before the initialized flag and the absence of a
        // consent dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.isInitialized());
        assertNull(ShadowDialog.getLatestDialog());

        // The first request shows no toast at all.
        ads.loadInterstitialAd(activity, events::add);
        assertNull(ShadowToast.getLatestToast());
        // 11 * 60 * 1000 = 660,000 ms, eleven minutes before now.
        AppSettings.putLong(activity, "ADMOB_LAST_INTERSTITIAL_AD_TIME", System.currentTimeMillis() - 11 * 60 * 1000L);
        ads.loadInterstitialAd(activity, events::add);
        assertEquals("Loading Ad...", ShadowToast.getTextOfLatestToast());
        // Advancing the clock one second lets the delayed load finish: exactly one event arrives
        // and no ad is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, events.size());
        assertNull(ads.interstitialAd);
    }

    @Test
    public void ratingPromptWaitsFor14LaunchesAndAWeek() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 8 * 24 * 3600 * 1000 = 691,200,000 ms, just over a week; commit writes synchronously so
        // AppRater reads it on the next call.
        activity.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        // Thirteen calls show no dialog; the fourteenth call, below, shows it.
        for (int i = 0; i < 13; i++) AppRater.checkAndShow(activity);
        assertNull(ShadowDialog.getLatestDialog());
        AppRater.checkAndShow(activity);
        Dialog rate = ShadowDialog.getLatestDialog();
        TextView text = findText(rate.getWindow().getDecorView(), "If you like Drarivan");
        // The message is sized from the label dimension, compared within 0.01 px.
        assertEquals(activity.getResources().getDimension(R.dimen.text_sz_label), text.getTextSize(), 0.01);
        findText(rate.getWindow().getDecorView(), "Rate Drarivan").performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void donatePromptOpensTheDonateScreenOnceAfter14LaunchesAndAWeek() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The donate prompt keeps its own first-launch time in a separate preference file from the
        // rating prompt.
        activity.getSharedPreferences("donate_dialog", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        for (int i = 0; i < 13; i++) AppRater.checkAndShowDonate(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // On the fourteenth call the prompt starts DonateActivity directly instead of showing a
        // dialog.
        AppRater.checkAndShowDonate(activity);
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
        // left with Back, not Up: the next launch starts a new count
        Robolectric.buildActivity(DonateActivity.class, donate).setup().get().getOnBackPressedDispatcher().onBackPressed();
        // After Back a fifteenth call starts nothing.
        AppRater.checkAndShowDonate(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void donateScreenFallsBackToTheWebDonationWithoutBilling() {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // Lets the screen's posted work run so the fallback card is in place.
        shadowOf(Looper.getMainLooper()).idle();
        View root = donate.findViewById(android.R.id.content);
        TextView card = findText(root, "Buy Me a Coffee");
        assertNotNull(card);
        assertEquals(donate.getResources().getDimension(R.dimen.text_sz_title), card.getTextSize(), 0.01);
        ((View) card.getParent().getParent().getParent()).performClick();
        Intent web = shadowOf(donate).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web screen receives its address in the URL extra, which must point at the PayPal
        // donate page.
        assertTrue(web.getStringExtra("URL").startsWith("https://www.paypal.com/donate/"));
    }
}
