/*
 * Opens a color picker when a swatch is clicked. The fields hold what ColorPickCallback needs to
 * apply the picked color to the parameter, notify the listener and repaint the swatch.
 */
package org.drarivan.app.components.parameter;

import app.params.Parameter;
import app.params.ParameterListener;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.drarivan.app.components.ui.ColorPickerDialog;

class ColorSwatchClickListener implements View.OnClickListener
{
    final Context context;
    final Parameter parameter;
    final ParameterListener listener;
    final TextView swatch;

    ColorSwatchClickListener(Context context, Parameter parameter, ParameterListener listener, TextView swatch)
    {
        this.context = context;
        this.parameter = parameter;
        this.listener = listener;
        this.swatch = swatch;
    }

    @Override
    public void onClick(View v)
    {
        // A new dialog and a new callback are made for each click, each bound to this listener's
        // fields.
        ColorPickerDialog pickerDialog = new ColorPickerDialog();
        pickerDialog.setOnColorPickedListener(new ColorPickCallback(this));
        pickerDialog.build(this.context).show();
    }
}
