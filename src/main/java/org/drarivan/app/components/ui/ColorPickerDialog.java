/*
 * Builds an AlertDialog with a four-column grid of 40 dp swatches, ColorPalette.PALETTE first and
 * then the SHADES table, and only a Cancel button. A swatch click dismisses the dialog and then
 * passes the swatch's ARGB value to the listener, if one is set at that moment. The listener is
 * read at click time, so it may be set before or after build.
 */
package org.drarivan.app.components.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

import app.style.Color2;
import graphics.palette.ColorPalette;

import org.drarivan.app.components.UiHelper;

/**
 * Colour picker of the colour settings: a grid of swatches from ColorPalette (the palette, then
 * the dark, normal, light and pale shade of each hue). Tapping a swatch reports its colour and
 * closes the dialog.
 */
public class ColorPickerDialog {

    public interface OnColorPickedListener {
        void onColorPicked(int rgb);
    }

    /**
     * There are four entries per hue, dark to pale, so in the four-column grid each hue fills one
     * row when the palette's length is a multiple of four.
     */
    private static final Color2[] SHADES = {
            ColorPalette.DARK_RED, ColorPalette.RED, ColorPalette.LIGHT_RED, ColorPalette.PALE_RED,
            ColorPalette.DARK_YELLOW, ColorPalette.YELLOW, ColorPalette.LIGHT_YELLOW, ColorPalette.PALE_YELLOW,
            ColorPalette.DARK_GREEN, ColorPalette.GREEN, ColorPalette.LIGHT_GREEN, ColorPalette.PALE_GREEN,
            ColorPalette.DARK_CYAN, ColorPalette.CYAN, ColorPalette.LIGHT_CYAN, ColorPalette.PALE_CYAN,
            ColorPalette.DARK_BLUE, ColorPalette.BLUE, ColorPalette.LIGHT_BLUE, ColorPalette.PALE_BLUE,
            ColorPalette.DARK_MAGENTA, ColorPalette.MAGENTA, ColorPalette.LIGHT_MAGENTA, ColorPalette.PALE_MAGENTA
    };

    private OnColorPickedListener listener;

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        this.listener = listener;
    }

    public Dialog build(Context context) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        UiHelper.setPadding(context, 12, 12, 12, 12, grid);
        // The dialog is created before the swatches so that their click handlers can capture and
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Select Color")
                .setView(grid)
                .setNegativeButton("Cancel", null)
                .create();
        // Sizes are converted from dp to pixels for the context's screen, so the swatches keep
        // their physical size across densities.
        int size = UiHelper.dpToPx(context, 40);
        int margin = UiHelper.dpToPx(context, 4);
        Color2[][] groups = {ColorPalette.PALETTE, SHADES};
        for (Color2[] colors : groups) {
            for (Color2 color : colors) {
                View swatch = new View(context);
                swatch.setBackgroundColor(color.getArgb());
                swatch.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (listener != null) listener.onColorPicked(color.getArgb());
                });
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(margin, margin, margin, margin);
                grid.addView(swatch, params);
            }
        }
        return dialog;
    }
}
