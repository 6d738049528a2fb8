package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Static helpers that build a themed Context for a view from its style overlay and theme overlay
 * attributes. The class is not meant to be instantiated.
 */
public class ThemeOverlays {
    private ThemeOverlays() {};

    private static final int[] themeAttrs = {
            android.R.attr.theme,
            R.attr.theme,
    };

    private static final int[] styleAttrs = {
            R.attr.materialThemeOverlay,
    };

    private static int getThemeOverlayId(Context context, AttributeSet attrs)  {
        int anId = 0;
        int overlayId = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        // Indexes 0 and 1 follow the order of themeAttrs. Reordering that array changes which
        // attribute wins.
        anId = a.getResourceId(0, 0);// android:theme
        overlayId = a.getResourceId(1, 0);
        a.recycle();
        // android:theme takes precedence. themeOverlay is used only when android:theme is absent
        // (0).
        return (anId == 0) ? overlayId : anId;
    }

    private static int getStyleAttrId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Resolved through the view's attrs, then defStyleAttr, then defStyleRes, so a default
        // style can supply the overlay.
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    /**
     * Construct a {@code Context} for a view, accounting for possible theme overrides. These
     * include:
     * <ul>
     * <li>A {@link R.attr#materialThemeOverlay} attribute, resolved with the view's default style.
     * <li>A {@code android:theme} attribute, or else a {@link R.attr#theme} attribute,
     * applied on top of the style overlay.
     * </ul>
     *
     * @param context The {@code Activity} or other base context.
     * @param attrs The {@code attrs} from the {@code View} constructor.
     * @param defStyleAttr The {@code defStyleAttr} from the {@code View} constructor.
     * @param defStyleRes The {@code defStyleRes} from the {@code View} constructor.
     *
     * @return a new {@code Context}, or {@code context} if no style overlay was specified or it is
     * already applied
     */
    public static Context wrapContext(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        int styleAttr = getStyleAttrId(context, attrs, defStyleAttr, defStyleRes);
        // Avoids wrapping again when the context is already a wrapper built with this same style.
        boolean stylesApplied = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper)context).getThemeResId() == styleAttr;
        // With no style overlay, the original context is returned and android:theme/themeOverlay
        // are not applied here either.
        if (styleAttr != 0 && !stylesApplied) {
            Context themedContext = new ContextThemeWrapper(context, styleAttr);
            // the theme attributes are read from the original context
            int dynAttr = getThemeOverlayId(context, attrs);
            if (dynAttr != 0) {
                // force=true lets the theme overlay replace values the style overlay already set.
                themedContext.getTheme().applyStyle(dynAttr, true);
            }
            return themedContext;
        }
        return context;
    }
}
