package org.drarivan.app.components.parameter;

import app.style.Color2;

import org.drarivan.app.components.ui.ColorPickerDialog;

/**
 * Writes the picked color to the owner's parameter, then recolors the swatch so the display
 * matches the value.
 */
class ColorPickCallback implements ColorPickerDialog.OnColorPickedListener
{
    @Override
    public void onColorPicked(int rgb)
    {
        // The user has selected the color associated with the given RGB value.
        Color2 setting = new Color2(rgb);
        ParameterFactory.applyValue(this.owner.context, this.owner.parameter, this.owner.listener,  setting, false);
        this.owner.swatch.setBackgroundColor(setting.getArgb()); // update color display
    }

    final ColorSwatchClickListener owner;

    ColorPickCallback(ColorSwatchClickListener owner)
    {
        this.owner = owner;
    }
}
