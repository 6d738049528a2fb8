/*
 * Decides on each launch whether to ask for a store rating, and separately whether to open the
 * donate screen, using launch counts and first-launch times kept in two SharedPreferences files.
 * checkAndShow updates the "apprater" counters. Once enough launches and time have passed, it
 * hands its editor to showRateDialog, whose buttons later write the user's choice through that
 * same editor. A "dont_show_again" flag ends rating prompts for good, while "Remind me later"
 * resets both counters so the wait starts over.
 */
package org.drarivan.app.components.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.drarivan.app.R;
import org.drarivan.app.billing.BillingEntitlements;
import org.drarivan.app.billing.DonateActivity;
import org.drarivan.app.components.UiHelper;

public class AppRater
{
    public static void checkAndShow(Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "apprater", 0);
        // Once "Rate" or "No, thanks" has set the flag, the launch count stops advancing too,
        // because nothing below runs.
        if (prefs.getBoolean("dont_show_again", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count;

        launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);
        Long date_firstLaunch = Long.valueOf(prefs.getLong("date_firstlaunch", 0));
        // A stored 0 means no first launch is recorded, either on the first run or after "Remind
        // me later" reset it. The current time then starts a new waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = Long.valueOf(System.currentTimeMillis());
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Both limits must hold. Launched 14 times within 2 days, the app waits until 604800000
        // ms, 7 days, have passed since the first launch; launched once a week, the dialog appears
        // on the 14th launch. Closing the dialog without a button records nothing, so it shows
        // again on every later launch.
        if (launch_count >= 14) {
            if (System.currentTimeMillis() >= date_firstLaunch + 604800000) {
                showRateDialog(mContext, editor);
            }
        }
        // Commits the new count and first-launch time. The dialog's buttons reuse this editor and
        // commit again when pressed.
        editor.commit();
    }

    /**
     * Counts launches in "donate_dialog" as checkAndShow does in "apprater", and opens the donate
     * screen after the same 14 launches and 7 days; opening it sets both counts back to 0, however
     * the screen is left.
     */
    public static void checkAndShowDonate(Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("donate_dialog", 0);
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) date_firstLaunch = System.currentTimeMillis();
        // The count is committed before the check, so it is kept even if starting the activity
        // below fails.
        prefs.edit().putLong("launch_count", launch_count).putLong("date_firstlaunch", date_firstLaunch).commit();
        if (launch_count >= 14 && System.currentTimeMillis() >= date_firstLaunch + 604800000) {
            // The reset is committed before the activity starts, so the cycle restarts however the
            // donate screen is left.
            prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", 0).commit();
            mContext.startActivity(new Intent(mContext, DonateActivity.class));
        }
    }



    /**
     * editor may be null. In that case every button only closes the dialog and nothing is
     * recorded.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate Drarivan");

        View iv = UiHelper.createIconButton(mContext, R.drawable.ic_launcher);
        TextView tv = UiHelper.createStyledLabel(mContext, "If you like Drarivan, please support us with a 5-star rating to encourage us to improve the app in future versions.", R.dimen.text_sz_label, 0, 16);
        tv.setGravity(17);

        Button b1 = new Button(mContext);
        b1.setText("Rate Drarivan");
        UiHelper.setBackgroundColors(mContext, R.attr.colorOnLightBar, b1);
        UiHelper.setTextColorRes(mContext, R.attr.colorSurface, b1);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                try
                {
                    // The flag is committed before the store is opened, so a failure to open it
                    // still ends the prompts. That exception is printed and the dialog still
                    // closes.
                    if (editor != null)
                    {
                        editor.putBoolean("dont_show_again", true);
                        editor.commit();
                    }
                    String packageName = mContext.getApplicationContext().getPackageName();
                    String url = "market://details?id=" + packageName;
                    // When BillingEntitlements reports an install from "com.amazon", an Amazon
                    // store URI for the same package replaces the market URI.
                    boolean isAmazon = BillingEntitlements.isInstalledFrom(mContext, "com.amazon");
                    if (isAmazon) {
                        url = "amzn://apps/android?p=" + packageName;
                    }
                    mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // Setting both values to 0 restarts the cycle: the next launch counts as 1 and
                    // stores a fresh first-launch time.
                    editor.putLong("launch_count", 0);
                    editor.putLong("date_firstlaunch", 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dont_show_again", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        LinearLayout ll = UiHelper.createVerticalRow(mContext, iv, tv, b1, b3, b2);
        UiHelper.setPadding(mContext, 32.0F, 32.0F, 32.0F, 32.0F, ll);
        // The 256 dp icon is shown or hidden depending on the screen orientation.
        iv.setVisibility(mContext.getResources().getConfiguration().orientation == 1 ? 0 : 8);
        iv.getLayoutParams().height = UiHelper.dpToPx(mContext, 256.0F);
        iv.getLayoutParams().width = UiHelper.dpToPx(mContext, 256.0F);
        dialog.setContentView(ll);
        dialog.show();
    }
}
