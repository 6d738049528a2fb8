/*
 * Applies the first selected value to the parameter through ParameterFactory.applyValue, then
 * shows it in the text view formatted with TimeType.dayFormat, or clears the text if the parameter
 * is null afterwards.
 */
package org.drarivan.app.components.parameter;

import app.params.Parameter;
import app.params.ParameterListener;

import android.content.Context;
import android.widget.TextView;

import lib.drarivan.datastructure.datatype.TimeType;

import org.drarivan.app.components.UiHelper;

class ParameterValueCallback implements UiHelper.SelectionCallback {
    final Context context;
    final Parameter parameter;
    final ParameterListener listener;
    final TextView valueView;

    ParameterValueCallback(Context context, Parameter parameter, ParameterListener listener, TextView valueText) {
        this.context = context;
        this.parameter = parameter;
        this.listener = listener;
        this.valueView = valueText;
    }

    @Override
    public void onSelected(Object[] values) {
        try {
        // An empty selection is ignored, and any values after the first are dropped.
        if (values.length != 0) {
            ParameterFactory.applyValue(this.context, this.parameter, this.listener, values[0], false);
            this.valueView.setText(this.parameter.isNull() ? null : TimeType.dayFormat.format(values[0]));
        }
        } catch (Exception e) {
        
            // A failure in applying or formatting is printed, and the text may be left unchanged.
            e.printStackTrace();
        
        }
    }

    
}
