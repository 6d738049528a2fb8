/*
 * Runs a swipeable onboarding flow made of a ViewPager of page fragments, skip and next buttons,
 * and a dot indicator. onCreate binds the views and listeners; setPages, called by a subclass,
 * builds the adapter that the page callbacks read. As the user swipes, onPageScrolled blends the
 * background between adjacent page colours and can also darken a second background layer.
 * onPageSelected moves the indicator and relabels the next button. Skip and Done both go back by
 * default, and subclasses override onSkip and onDone.
 */
package app.onboarding;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.drarivan.app.R;
import org.drarivan.app.components.onboarding.CircleIndicatorView;

public abstract class OnboardingActivity extends AppCompatActivity implements android.view.View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private FrameLayout backgroundLayout;
    private View overlayView;
    private Button skipButton;
    private Button nextButton;
    private CircleIndicatorView indicator;
    private OnboardingPagerAdapter adapter;
    private ArgbEvaluator colorEvaluator;
    private boolean darkenBackground = false;

    /**
     * Darkens a colour using HSV
     *
     */
    private int darkenColor(int color) {
        // Only brightness changes; hue and saturation are kept. For example, a value of 1.0
        // becomes 0.9.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.9f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    private void hideActionBar() {
        // getSupportActionBar() may return null here, so it is checked before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Reached from Next on the last page; by default it leaves the activity as a back press would.
     */
    protected void onDone() {
        onBackPressed();
    }

    protected void onSkip() {
        onBackPressed();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Needs onCreate to have run first, because it uses the pager and indicator found there.
     */
    public void setPages(List<OnboardingPageFragment.OnboardingPage> pages) {
        adapter = new OnboardingPagerAdapter(pages, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setPageIndicators(pages.size());
    }

    public void applyImmersiveMode() {
        // Update the app's notification status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.BLACK);
    }

    @Override
    public void onPageSelected(int position) {
        // The button reads Done only on the final page, which is where onClick calls onDone.
        int lastPosition = adapter.getCount() - 1;

        indicator.setCurrentPage(position);

        if (lastPosition == position) {
            nextButton.setText("Done");
        } else {
            nextButton.setText("Next");
        }
    }

    public void setDarkenBackground(boolean value) {
        darkenBackground = value;
    }

    /**
     * Blends from the colour of the page at position to the next page's colour by positionOffset,
     * so halfway through a swipe the background is an even mix. From the last page onward, that
     * page's colour is used as is. The background layer gets a darkened copy, and the overlay is
     * hidden, only when darkenBackground is set, because the other path returns first.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position < (adapter.getCount() - 1)) {
            int startColor = adapter.getPageColor(position);
            int endColor = adapter.getPageColor(position + 1);
            int colorUpdate = (Integer) colorEvaluator.evaluate(
                    positionOffset,
                    startColor,
                    endColor);
            viewPager.setBackgroundColor(colorUpdate);
            if (!darkenBackground) {
                return;
            }
            colorUpdate = (Integer) colorEvaluator.evaluate(
                    positionOffset,
                    startColor,
                    endColor);
            backgroundLayout.setBackgroundColor(darkenColor(colorUpdate));
        } else {
            int color = adapter.getPageColor(adapter.getCount() - 1);
            viewPager.setBackgroundColor(color);
            if (!darkenBackground) {
                return;
            }
            backgroundLayout.setBackgroundColor(darkenColor(color));
        }
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Skip and Next are told apart by view id. Next advances one page, except on the last page,
     * where it finishes the flow.
     */
    @Override
    public void onClick(View v) {
        int currentPagerPosition = viewPager.getCurrentItem();
        boolean lastPage = (currentPagerPosition == adapter.getCount() - 1);
        if (v.getId() == R.id.onboarder_skip_button) {
            onSkip();
        }

        if (v.getId() == R.id.onboarder_next_button) {
            if (lastPage) {
                onDone();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * setContentView must come before the view lookups. The colour evaluator created at the end
     * must exist before any scroll callback arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarder_activity_main);
        applyImmersiveMode();
        hideActionBar();

        indicator = (CircleIndicatorView) findViewById(R.id.onboarder_indicator);
        skipButton = (Button) findViewById(R.id.onboarder_skip_button);
        nextButton = (Button) findViewById(R.id.onboarder_next_button);
        backgroundLayout = (FrameLayout) findViewById(R.id.onboarder_background);
        overlayView = findViewById(R.id.onboarder_overlay);

        viewPager = (ViewPager) findViewById(R.id.onboarder_pager);
        viewPager.addOnPageChangeListener(this);

        skipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        colorEvaluator = new ArgbEvaluator();
    }

    /**
     * Creates a new fragment for each position from its page, and exposes each page's background
     * colour for the scroll blending.
     */
    public static class OnboardingPagerAdapter extends FragmentPagerAdapter {
        List<OnboardingPageFragment.OnboardingPage> pages;

        public OnboardingPagerAdapter(List<OnboardingPageFragment.OnboardingPage> pages, FragmentManager fm) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return OnboardingPageFragment.newInstance(pages.get(position));
        }

        public int getPageColor(int position) {
            return pages.get(position).backgroundColor;
        }
    }
}
