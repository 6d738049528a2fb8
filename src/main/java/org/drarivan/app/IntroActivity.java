/*
 * Builds and shows a sequence of onboarding pages chosen by a guide name passed in the launching
 * intent. showGuideOnce is the entry point: it reads a per-name boolean setting, and one second
 * later, if that setting was true, clears it and starts this activity with the name as the
 * GUIDE_NAME extra. onCreate maps the name, ignoring case, to a fixed list of steps. Each step is
 * styled from theme colours by addSizedStep, and the collected list is handed to the onboarding
 * base class.
 */
package org.drarivan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.onboarding.OnboardingActivity;
import app.onboarding.OnboardingPageFragment.OnboardingPage;
import org.drarivan.app.components.UiHelper;

/**
 * Shows the guide pages of an application section
 */
public class IntroActivity extends OnboardingActivity {

	/**
	 * Pages collected by addSizedStep in call order; onCreate creates the list before any step is
	 * added, so the add methods must not run earlier.
	 */
	private List guideSteps;

	/**
	 * Adds a step with the default image size of 128 dp on each side.
	 */
	private OnboardingPage addStep(int title, int desc, int drawableResource) {
        return addSizedStep(title, desc, drawableResource, 128);
    }

	/**
	 * Creates one page and colours its title, description, background and image tint from the
	 * current theme attributes. It converts dpSize to pixels for both image width and height,
	 * appends the page to guideSteps and returns it.
	 */
	private OnboardingPage addSizedStep(int title, int desc, int drawableResource, float dpSize) {
        OnboardingPage guideStep = new OnboardingPage(title, desc, drawableResource);
        guideStep.setTitleColor(UiHelper.getThemeColor(this, R.attr.colorOnPrimary));
        guideStep.setDescriptionColor(UiHelper.getThemeColor(this, R.attr.colorOnDark));
        guideStep.setBackgroundColor(UiHelper.getThemeColor(this, R.attr.colorDarkContainer));
        guideStep.imageWidth = UiHelper.dpToPx(this, dpSize);
        guideStep.imageHeight = UiHelper.dpToPx(this, dpSize);
        guideStep.imageTint = UiHelper.getThemeColor(this, R.attr.colorDarkButton);
        guideSteps.add(guideStep);
        return guideStep;
    }

    public static void showGuideOnce(Activity from, String name) {
        final String key = "SHOW_GUIDE_" + name;
        // The setting key is per guide, e.g. name "Charting" gives "SHOW_GUIDE_Charting"; the
        // default is true, so a guide whose key was never stored counts as not yet shown.
        final boolean showGuide = AppSettings.getBoolean(from, key, true);

        // The flag is read now but acted on one second later; a false value makes the delayed task
        // return without doing anything.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!showGuide) return;
                // Cleared before the activity starts, so later calls read false and skip this
                // guide.
                AppSettings.putBoolean(from, key, false);
                Intent guide = new Intent(from, IntroActivity.class);
                guide.putExtra("GUIDE_NAME", name);
                from.startActivity(guide);
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // Without extras there is no guide name, so no pages are set up.
        if(b == null) return;

        setDarkenBackground(true);
        String name = b.getString("GUIDE_NAME");

        // Each block whose name matches appends its steps; a name matching none of them leaves the
        // list empty when it reaches setPages.
        guideSteps = new ArrayList();
        if("Main".equalsIgnoreCase(name)) {
            // Intro
            addSizedStep(R.string.guide_title_intro_step, R.string.guide_desc_intro_step, R.drawable.ic_leader_board_24, 256);

            addStep(R.string.guide_title_bookmark_step, R.string.guide_desc_bookmark_step, R.drawable.ic_bookmark_added_24);
            addStep(R.string.guide_title_add_from_search_step, R.string.guide_desc_add_from_search_step, R.drawable.ic_search_32);
            addStep(R.string.guide_title_feed_step, R.string.guide_desc_feed_step, R.drawable.ic_rss_feed_32);
            addStep(R.string.guide_title_browse_step, R.string.guide_desc_browse_step, R.drawable.ic_language_24);
            addStep(R.string.guide_title_import_export_step, R.string.guide_desc_import_export_step, R.drawable.ic_copy_24);
            addStep(R.string.guide_title_portfolio_step, R.string.guide_desc_portfolio_step, R.drawable.ic_work_24);
            addStep(R.string.guide_title_transaction_step, R.string.guide_desc_transaction_step, R.drawable.ic_work_24);
            addStep(R.string.guide_title_metrics_step, R.string.guide_desc_metrics_step, R.drawable.ic_pie_chart_24);
            addStep(R.string.guide_title_charts_step, R.string.guide_desc_charts_step, R.drawable.ic_storage_24);
            addStep(R.string.guide_title_download_data_step, R.string.guide_desc_download_data_step, R.drawable.ic_edit_web_32);
            addStep(R.string.guide_title_notes_step, R.string.guide_desc_notes_step, R.drawable.ic_sticky_note_24);
        }

        if("Portfolio Analytics".equalsIgnoreCase(name)) {
            addStep(R.string.guide_title_group_metrics_step, R.string.guide_desc_group_metrics_step, R.drawable.ic_pie_chart_24);
            addStep(R.string.guide_title_portfolio_chart_step, R.string.guide_desc_portfolio_chart_step, R.drawable.ic_chart_24);
            addStep(R.string.guide_title_performance_step, R.string.guide_desc_performance_step, R.drawable.ic_stacked_line_chart_24);
        }

        if("Portfolio Transaction Manager".equalsIgnoreCase(name)) {
            addStep(R.string.guide_title_lot_list_step, R.string.guide_desc_lot_list_step, R.drawable.ic_work_24);
            addStep(R.string.guide_title_import_step, R.string.guide_desc_import_step, R.drawable.ic_folder_open_24);
            addStep(R.string.guide_title_export_step, R.string.guide_desc_export_step, R.drawable.ic_export_24);
            addStep(R.string.guide_title_remove_step, R.string.guide_desc_remove_step, R.drawable.ic_pie_chart_24);
        }

        if("Charting".equalsIgnoreCase(name)) {
            addStep(R.string.guide_title_gestures_step, R.string.guide_desc_gestures_step, R.drawable.ic_copy_24);
            addStep(R.string.guide_title_mouse_step, R.string.guide_desc_mouse_step, R.drawable.ic_mouse_24dp);
            addStep(R.string.guide_title_scrollbar_step, R.string.guide_desc_scrollbar_step, R.drawable.ic_horizontal_scrollbar);
        }

        // Hands the complete list to the base class once every step for the name has been added.
        setPages(guideSteps);
    }
}
