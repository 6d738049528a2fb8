/*
 * Shows one onboarding page. newInstance stores an OnboardingPage in the fragment arguments, and
 * onCreateView reads it back and applies its text, colours, sizes and image to an inflated layout.
 * For text, sizes and images, a zero or null field leaves the layout's own value in place. A
 * missing page yields a plain label instead of the layout.
 */
package app.onboarding;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;

public class OnboardingPageFragment extends Fragment {
    private View rootView;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView imageView;

    public OnboardingPageFragment() {
    }

    /**
     * The page goes in the arguments rather than a field, so it is available again when the
     * fragment is re-created. image is transient, so it is lost whenever the page is actually
     * serialized.
     */
    public static OnboardingPageFragment newInstance(OnboardingPage onboardingPage) {
        Bundle args = new Bundle();
        args.putSerializable("onboarder_page", onboardingPage);
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        OnboardingPage onboardingPage = (OnboardingPage) bundle.getSerializable("onboarder_page");
        if (onboardingPage == null) {
            return UiHelper.createLabel(getContext(),"Empty Page");
        }

        rootView = inflater.inflate(R.layout.onboarder_fragment_page, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.onboarder_imageview);
        titleView = (TextView) rootView.findViewById(R.id.onboarder_title);
        descriptionView = (TextView) rootView.findViewById(R.id.onboarder_description);

        if (onboardingPage.title != null) {
            titleView.setText(onboardingPage.title);
        }

        // Set after the plain title, so a title resource wins when both are given.
        if (onboardingPage.titleResId != 0) {
            titleView.setText(getResources().getString(onboardingPage.titleResId));
        }

        // Zero keeps the layout's text size; a non-zero size is applied in the TextView default
        // unit, scaled pixels.
        if (onboardingPage.titleSize != 0) {
            titleView.setTextSize(onboardingPage.titleSize);
        }

        // Unlike sizes, colours have no zero check, so a colour left at 0 is applied as is.
        titleView.setTextColor(onboardingPage.titleColor);

        if (onboardingPage.descriptionSize != 0) {
            descriptionView.setTextSize(onboardingPage.descriptionSize);
        }

        descriptionView.setTextColor(onboardingPage.descriptionColor);
        int descriptionGravity = Gravity.START;

        // If the descriptionView line count is 1
        // center align the descriptionView
        if (onboardingPage.centerText) {
            descriptionGravity = Gravity.CENTER;
        } else {
            if (descriptionView.getLineCount() > 1) {
                descriptionGravity = Gravity.START;
            } else {
                descriptionGravity = Gravity.CENTER;
            }
        }
        descriptionView.setGravity(descriptionGravity);

        if (onboardingPage.description != null) {
            descriptionView.setText(onboardingPage.description);
        }

        // The resource text is parsed as HTML and, because it is set last, replaces any plain
        // description.
        if (onboardingPage.descriptionResId != 0) {
            String newText = getResources().getString(onboardingPage.descriptionResId);
            descriptionView.setText(newText == null ? null : Html.fromHtml(newText));
        }

        if (onboardingPage.image != null) {
            imageView.setImageDrawable(onboardingPage.image);
        }

        // Applied after image, so a drawable resource wins over a given Drawable.
        if (onboardingPage.imageResId != 0) {
                imageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), onboardingPage.imageResId));
        }

        // Only vector drawables are tinted, and only when imageTint is set (0 keeps the image's colours).
        if (imageView.getDrawable() instanceof VectorDrawable && onboardingPage.imageTint != 0) {
            imageView.getDrawable().setTint(onboardingPage.imageTint);
        }

        // Both dimensions must be non-zero for a resize; they are written straight into the layout
        // params, in pixels.
        if (onboardingPage.imageWidth != 0 && onboardingPage.imageHeight != 0) {
                imageView.getLayoutParams().height = onboardingPage.imageHeight;
                imageView.getLayoutParams().width = onboardingPage.imageWidth;
        }

        return rootView;
    }

    /**
     * Plain settings for one page. Each constructor sets a black background, and every field it
     * does not set stays at zero or null, which onCreateView treats as unset for text, sizes and
     * images.
     */
    public static class OnboardingPage implements Serializable {
        public String title;
        public String description;
        public transient Drawable image;
        public int titleResId;
        public int descriptionResId;
        public int imageResId;
        public int backgroundColor;
        public int titleColor;
        public int descriptionColor;
        public float titleSize;
        public float descriptionSize;
        public int imageWidth;
        public int imageHeight;
        public boolean centerText;
        public int imageTint;

        public OnboardingPage(int titleResId, int descriptionResId, int imageResId) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.imageResId = imageResId;
            this.backgroundColor = Color.BLACK;
        }
        public OnboardingPage(int titleResId, int descriptionResId, Drawable image){
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.image = image;
            this.backgroundColor = Color.BLACK;
        }

        public OnboardingPage(String title, String description, Drawable image){
            this.title = title;
            this.description = description;
            this.image = image;
            this.backgroundColor = Color.BLACK;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setDescriptionColor(int descriptionColor) {
            this.descriptionColor = descriptionColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }
    }
}
