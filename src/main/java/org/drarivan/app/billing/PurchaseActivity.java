/*
 * Builds an in-app purchase screen entirely in code and offers static helpers that other screens
 * call. onCreate stacks an icon, a header, upsell rows from BillingEntitlements, an optional
 * free-trial row and two empty containers. It then hands those containers and a spacer label to a
 * PurchaseController from BillingEntitlements, which fills them. The controller gets resume and
 * destroy calls from the matching lifecycle methods, and onStop refreshes store entitlements. A
 * static trial helper can open this screen from a background thread after a delay, clearing the
 * stored flag that gates it.
 */
package org.drarivan.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import lib.drarivan.datastructure.datatype.TimeType;

import org.drarivan.app.AppSettings;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.R;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Contract for the store-side object: attach receives the views it may fill, resume is
     * forwarded from onResume and destroy from onDestroy.
     */
    public interface PurchaseController {
        void attach(Activity activity, TextView titleView, ViewGroup subscribeLayout, ViewGroup restoreLayout);
        void resume(Activity activity);
        void destroy();
    }

    private EditText sendMailMessage;
    /**
     * Empty at creation; the controller fills this and layoutRestore through attach.
     */
    private LinearLayout layoutSubscribe;
    private LinearLayout layoutRestore;
    /**
     * Stays null if onCreate throws before creating it, which is why onResume and onDestroy check
     * for null.
     */
    private PurchaseController purchaseController;


    /**
     * The callback receives true first, before any check, so the caller proceeds whatever the
     * trial state is. The rest only decides whether to schedule the delayed purchase screen. Any
     * exception, including one from the callback, is printed and swallowed.
     */
    public static void showFreeTrialIfEligible(Context context, BillingEntitlements.Feature feature, UiHelper.ConfirmCallback callback) {
        try {
            callback.onResult(true);
            String key = "show_free_trial_dialog";
            // Defaults to true when never stored, so the first eligible call schedules the screen.
            boolean showDialog = AppSettings.getBoolean(context, key, true);
            // A granted feature suppresses the screen even while a trial is running.
            if (BillingEntitlements.isFeatureGranted(context, feature)) {
                showDialog = false;
            }
            // Both conditions must hold. Example: trial active, feature not granted, flag unset,
            // so the thread starts. Once it has run the flag reads false, and later calls skip
            // this branch.
            if (BillingEntitlements.isTrialActive(context) && showDialog) {
                // A separate thread keeps the two-second sleep in hideFreeTrialAfterDelay off the
                // caller's thread.
                new Thread(() -> hideFreeTrialAfterDelay(context)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a selectable label, then applies padding, a drawable taken from iconResId and a text
     * size read from a dimension resource.
     */
    public static TextView createLabel(Context ctx, String text, int styleId, int iconResId) {
        TextView tv = UiHelper.createSelectableText(ctx, styleId, text, null);
        UiHelper.setPadding(ctx, 16.0F , 8.0F, 0.0F, 8.0F, tv);
        UiHelper.setDrawablePadding(ctx, iconResId, tv);
        UiHelper.setTextSizeRes(ctx, 2131100455, tv);
        return tv;
    }

    /**
     * Builds a clickable row with an icon column and three centered text lines, then appends it to
     * container. It returns the third-line view so callers can later update it, for example
     * through postText. If any step throws, an alert is shown and null is returned.
     */
    public static TextView addOptionRow(
            ViewGroup container,
            int iconFirst, String line1, String line2, String line3
            , View.OnClickListener listener
    ) {
        Context context = container.getContext();
        TextView resultLabel = null;
        try {
            // Create components
            TextView line1View = UiHelper.createStyledLabel(context, line1, 2131100453, R.attr.colorHighlightText, 0);
            TextView line2View = UiHelper.createStyledLabel(context, line2, 2131100455, 0, 8);
            TextView line3View = UiHelper.createStyledLabel(context, line3, 2131100456, R.attr.colorTextEmphasis, 0);
            ImageView iconView = UiHelper.createImageView(context, iconFirst, false);

            // Configure text views
            line1View.setGravity(Gravity.CENTER);
            line2View.setGravity(Gravity.CENTER);
            line3View.setGravity(Gravity.CENTER);

            line1View.setTypeface(null, Typeface.BOLD);

            // Layout containers
            LinearLayout iconContainer = UiHelper.createVerticalRow(context, iconView);
            LinearLayout iconWrapper = UiHelper.createVerticalRow(context);
            LinearLayout textContainer = UiHelper.createVerticalRow(context, line1View, line2View, line3View);
            LinearLayout rowLayout = UiHelper.createHorizontalRow(context, false);

            // Add views to layout
            iconWrapper.addView(iconContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            rowLayout.addView(iconWrapper, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // The text column takes the remaining width beside the wrap-content icon column.
            rowLayout.addView(textContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // Styling
            iconContainer.setBackgroundResource(2131165595);
            textContainer.setBackgroundResource(2131165595);

            UiHelper.setPadding(context, 16.0F, 16.0F, 0.0F, 16.0F, new View[]{iconView});
            UiHelper.setPadding(context, 16.0F, 16.0F, 16.0F, 0.0F, line1View);
            UiHelper.setPadding(context, 16.0F, 0.0F, 16.0F, 16.0F, line3View);
            UiHelper.setPadding(context, 16.0F, 16.0F, 16.0F, 16.0F, iconView);
            UiHelper.setPadding(context, 0.0F, 8.0F, 0.0F, 16.0F, rowLayout);
            UiHelper.setPadding(context, 0f, 0f, 4f, 0f, iconWrapper);
            textContainer.setGravity(Gravity.CENTER_VERTICAL);
            iconContainer.setGravity(Gravity.CENTER_VERTICAL);

            container.addView(rowLayout);

            // Handle interactions
            rowLayout.setClickable(true);
            // The listener is set on the whole row, so a tap anywhere on the icon or text triggers
            // it.
            rowLayout.setOnClickListener(listener);

            resultLabel = line3View;

        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(context, "Error", e.getMessage());
        }

        return resultLabel;
    }


    /**
     * Returns a newline-prefixed block of build fields plus the ANDROID_ID from secure settings.
     * On failure it returns the empty string.
     */
    public static String getDeviceInfo(Context context) {
        String deviceInfo = "";
        try {
            deviceInfo = "\n"
                    + "ID: " + android.os.Build.ID + "\n"
                    + "MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n"
                    + "MODEL: " + android.os.Build.MODEL + "\n"
                    + "PRODUCT: " + android.os.Build.PRODUCT + "\n"
                    + "USER: " + android.os.Build.USER + "\n"
                    + "ANDROID ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }


    // Clears the free trial flag after a short delay and opens the purchase screen.
    private static void hideFreeTrialAfterDelay(Context context) {
        // Runs on the thread started by showFreeTrialIfEligible. The flag is written before the
        // screen opens, so a later call sees false even if opening fails.
        try {
            Thread.sleep(2000);

            String key = "show_free_trial_dialog";
            AppSettings.putBoolean(context, key, false);

            openPurchaseScreen(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the free-trial row in onCreate: tapping it closes this screen.
     */
    private void closeOnClick(View view) {
        finish();
    }

    private static void setTextVisible(TextView textView, String text) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }
    /**
     * Posting makes the update run on the view's UI thread, so callers on any thread may use it. A
     * null view, such as the null that addOptionRow returns on failure, is ignored.
     */
    public static void postText(TextView textView, String text) {
        if (textView != null) {
            textView.post(() -> setTextVisible(textView, text));
        }
    }

    /**
     * Starts a fresh instance with a plain intent and no extras.
     */
    public static void openPurchaseScreen(Context context) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        context.startActivity(intent);
    }

    /**
     * Makes the action-bar up arrow behave like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Applied before any view is built below, so the theme attributes used for colors
            // resolve against this theme.
            setTheme(AppSettings.getThemeStyle(this, true));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("In-App Purchases");


            ImageView iconPurchase = UiHelper.createImageView(this, 2131165516, true);
            TextView headerFeatures = UiHelper.createStyledLabel(this, "Upgrade to Drarivan Pro to support further development and gain access to a comprehensive suite of analytical tools:", 2131100455, R.attr.colorTextPrimary, 0);
            // A single-space label that is handed to the controller as its title view, so the
            // controller can later write text into it.
            TextView labelSpacer = UiHelper.createStyledLabel(this, " ", 2131100456, R.attr.colorHighlightText, 2);
            labelSpacer.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            headerFeatures.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            headerFeatures.setTypeface(null, Typeface.BOLD);

            LinearLayout layoutMainContainer = UiHelper.createVerticalRow(this, iconPurchase, headerFeatures);

            // Upsell rows come between the header and the spacer, in the order BillingEntitlements
            // returns them.
            for (View upsellRow : BillingEntitlements.createUpsellViews(this)) {
                layoutMainContainer.addView(upsellRow);
            }

            layoutMainContainer.addView(labelSpacer);

            Date trialEnd = BillingEntitlements.getTrialEnd(this);
            Date now = new Date();
            // The trial row appears only before the trial end. Example: if the end is tomorrow,
            // the row shows the end formatted to the minute, and tapping it closes the screen.
            if (now.before(trialEnd)) {
                String trialEndStr = TimeType.minuteFormat.format(trialEnd);
                addOptionRow(layoutMainContainer, 2131165469, "Free Trial", BillingEntitlements.trialDays + " days without subscription", "Free trial expiration: " + trialEndStr, this::closeOnClick);
            }

            this.sendMailMessage = UiHelper.createEditText(this, "");
            sendMailMessage.setLines(1);
            sendMailMessage.setHint("Message (optional)");

            ScrollView layoutContainer = new ScrollView(this);

            this.layoutSubscribe = UiHelper.createVerticalRow(this);
            this.layoutRestore = UiHelper.createVerticalRow(this);
            LinearLayout layoutSubscribeRestore = UiHelper.createVerticalRow(this, layoutSubscribe, layoutRestore);

            // Sets the icon to a 256 dp square, converted to pixels for this display.
            iconPurchase.getLayoutParams().height = UiHelper.dpToPx(this, 256.0F);
            iconPurchase.getLayoutParams().width = UiHelper.dpToPx(this, 256.0F);
            layoutSubscribeRestore.setGravity(Gravity.CENTER);
            layoutMainContainer.setGravity(Gravity.CENTER);

            UiHelper.setPadding(this, 0f, 0f, 0f, 16f, headerFeatures);
            UiHelper.setPadding(this, 0f, 0f, 0f, 8f, layoutSubscribe);
            UiHelper.setPadding(this, 32f, 0f, 32f, 32f, layoutSubscribeRestore);
            UiHelper.setPadding(this, 32f, 16f, 32f, 0f, layoutMainContainer);

            // Both columns go into one vertical row because a ScrollView may hold only one direct
            // child.
            LinearLayout containerContainer = UiHelper.createVerticalRow(this, layoutMainContainer, layoutSubscribeRestore);
            layoutContainer.addView(containerContainer);
            setContentView(layoutContainer);

            // The guard keeps one controller per activity instance. attach runs after
            // setContentView, so the views it receives are already in the hierarchy.
            if (purchaseController == null) {
                purchaseController = BillingEntitlements.createStoreHandler(this);
                purchaseController.attach(this, labelSpacer, layoutSubscribe, layoutRestore);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(this, "Error", e.getMessage());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The controller is released only when one was created.
        if (purchaseController != null) {
            purchaseController.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded on every resume, including the first one after onCreate.
        if (purchaseController != null) {
            purchaseController.resume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Runs on every stop; errors are only printed, so leaving the screen never fails
            // because of a refresh.
            BillingEntitlements.refreshStoreEntitlements(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
