package org.drarivan.app.components.parameter;

import app.model.KeyValueMap;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterListener;
import app.params.ParameterSet;
import app.style.Color2;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.RelationalType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;

/**
 * Builds the views of ParameterPanel: a heading per parameter set and one editor per parameter,
 * chosen by its value (check box, colour swatch, date, choice list, condition, text), and writes
 * edits back into the parameters.
 */
public final class ParameterFactory {

    private ParameterFactory() {
    }

    /**
     * Collects the parameters shown with it and forwards each change to the given listener (may be
     * null). Missing values are shown parameters left empty; errors are those whose last edit was
     * rejected.
     */
    public static class ParameterValues implements ParameterListener {
        private final ParameterListener listener;
        private final Set<Parameter> parameters = new LinkedHashSet<>();

        public ParameterValues(ParameterListener listener) {
            this.listener = listener;
        }

        void register(Parameter parameter) {
            parameters.add(parameter);
        }

        public Collection<Parameter> getMissingValues() {
            Collection<Parameter> missing = new ArrayList<>();
            for (Parameter p : parameters) {
                if (p.isRequired() && p.isEnabled() && p.isEmptyValue()) missing.add(p);
            }
            return missing;
        }

        public Collection<Parameter> getErrors() {
            Collection<Parameter> errors = new ArrayList<>();
            for (Parameter p : parameters) {
                if (p.getErrorMessage() != null) errors.add(p);
            }
            return errors;
        }

        @Override
        public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
            if (listener != null) listener.onValueChanged(parameter, oldValue, newValue);
        }
    }

    public static View createSetView(Context context, ParameterSet set, boolean withDescription) {
        String label = set.getIdentifier().getLabel();
        String description = set.getIdentifier().getDescription();
        if (withDescription && !StringType.isBlank(description)) label += "\n" + description;
        TextView heading = UiHelper.createStyledLabel(context, label, R.dimen.text_sz_title, R.attr.colorTextEmphasis, 12);
        heading.setTypeface(null, Typeface.BOLD);
        return heading;
    }

    /**
     * Sets the value (text is parsed by the parameter's type) and tells the listener. A rejected
     * value keeps the old one and is kept as the parameter's error message.
     */
    public static void applyValue(Context context, Parameter parameter, ParameterListener listener, Object value, boolean isText) {
        Object oldValue = parameter.getValue();
        try {
            // Cleared first, so a listener that rejects the value (a condition's operand) keeps its message.
            parameter.setErrorMessage(null);
            if (isText) parameter.setParsedValue((String) value);
            else parameter.setValue(value);
        } catch (Exception e) {
            parameter.setErrorMessage(e.getMessage() == null ? "Invalid value" : e.getMessage());
            return;
        }
        if (listener != null) listener.onValueChanged(parameter, oldValue, parameter.getValue());
    }

    public static View createParameterView(Context context, Parameter parameter, ParameterListener listener) {
        if (listener instanceof ParameterValues) ((ParameterValues) listener).register(parameter);
        LinearLayout row = UiHelper.createVerticalRow(context);
        Object value = parameter.getValue();
        Class javaClass = parameter.getType().getJavaClass();
        String label = parameter.getIdentifier().getLabel();
        View editor;
        if (Boolean.class.equals(javaClass) || value instanceof Boolean) {
            CheckBox check = new CheckBox(context);
            check.setText(label);
            check.setChecked(Boolean.TRUE.equals(value));
            check.setOnCheckedChangeListener((v, checked) -> applyValue(context, parameter, listener, checked, false));
            editor = check;
        } else {
            row.addView(UiHelper.createStyledLabel(context, label, 0, R.attr.colorTextSecondary, 4));
            if (value instanceof Color2) {
                TextView swatch = UiHelper.createLabel(context, "    ");
                swatch.setBackgroundColor(((Color2) value).getArgb());
                swatch.setOnClickListener(new ColorSwatchClickListener(context, parameter, listener, swatch));
                editor = swatch;
            } else if (Date.class.equals(javaClass) || value instanceof Date) {
                TextView dateView = UiHelper.createLabel(context, value == null ? "" : TimeType.dayFormat.format(value));
                dateView.setOnClickListener(v -> UiHelper.showDatePicker(context, label, (Date) parameter.getValue(),
                        new ParameterValueCallback(context, parameter, listener, dateView)));
                editor = dateView;
            } else if (value instanceof RelationalType.Condition) {
                editor = createConditionView(context, parameter, (RelationalType.Condition) value, listener);
            } else if (parameter.getDefaults() != null && parameter.getDefaults().length > 0) {
                editor = parameter.getType() instanceof ArrayDataType ? createMultiChoiceView(context, parameter, listener)
                        : createChoiceView(context, parameter, listener);
            } else {
                editor = createTextView(context, parameter, listener);
            }
        }
        row.addView(editor);
        editor.setEnabled(parameter.isEnabled());
        return row;
    }

    private static String[] names(Parameter parameter, Object[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = parameter.getType().display(values[i]);
        return names;
    }

    private static boolean[] held(Parameter parameter, Object[] choices) {
        boolean[] held = new boolean[choices.length];
        for (int i = 0; i < choices.length; i++) held[i] = UiHelper.indexOfValue(choices[i], parameter.getValues()) >= 0;
        return held;
    }

    /**
     * An array value is picked in the multi-choice dialog, which opens with the values held ticked;
     * the field lists the values held.
     */
    private static View createMultiChoiceView(Context context, Parameter parameter, ParameterListener listener) {
        Object[] choices = parameter.getDefaults();
        TextView field = UiHelper.createLabel(context, TextUtils.join(", ", names(parameter, parameter.getValues())));
        field.setOnClickListener(v -> UiHelper.buildChoiceDialog(context, parameter.getIdentifier().getLabel(), choices,
                names(parameter, choices), held(parameter, choices), true, picked -> {
                    applyValue(context, parameter, listener, Arrays.copyOf(picked, picked.length, choices.getClass()), false);
                    field.setText(TextUtils.join(", ", names(parameter, parameter.getValues())));
                }).show());
        return field;
    }

    private static View createChoiceView(Context context, Parameter parameter, ParameterListener listener) {
        Object[] defaults = parameter.getDefaults();
        // An optional field holding none of the choices shows what it holds (blank for none) first.
        boolean other = UiHelper.indexOfValue(parameter.getValue(), defaults) < 0 && !parameter.isRequired();
        Object[] choices = other ? Parameter.concatValues(new Object[] {parameter.getValue()}, defaults) : defaults;
        String[] names = names(parameter, choices);
        if (other && parameter.isNull()) names[0] = "";
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        spinner.setAdapter(adapter);
        int selected = UiHelper.indexOfValue(parameter.getValue(), choices);
        if (selected >= 0) spinner.setSelection(selected, false);
        // The spinner reports its first selection when laid out; only a different pick is applied. A
        // field that must be filled and holds none of the choices takes the choice shown.
        int[] shown = {selected < 0 && parameter.isRequired() ? -1 : spinner.getSelectedItemPosition()};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shown[0]) return;
                shown[0] = position;
                applyValue(context, parameter, listener, choices[position], false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private static View createTextView(Context context, Parameter parameter, ParameterListener listener) {
        // A must-fill field is not blanked, nor a value that is not free text and that a listener
        // draws or computes with (a style, a font, a period); a field that starts empty may stay so,
        // as may one that nothing listens to (a screener's, read as no filter when empty).
        boolean valueRequired = parameter.isRequired()
                || listener != null && !parameter.isNull() && !(parameter.getType() instanceof StringType);
        EditText edit = UiHelper.createEditText(context, parameter.isNull() ? "" : parameter.getStringValue());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (valueRequired && StringType.isBlank(s.toString())) parameter.setErrorMessage("A value is required");
                else applyValue(context, parameter, listener, s.toString(), true);
                edit.setError(parameter.getErrorMessage());
            }
        });
        return edit;
    }

    /**
     * A condition is edited as an operator choice followed by its operands; operands beyond the
     * operator's arity are hidden.
     */
    private static View createConditionView(Context context, Parameter parameter, RelationalType.Condition condition, ParameterListener listener) {
        LinearLayout container = UiHelper.createVerticalRow(context);
        Object[] values = condition.getValues();
        RelationalType.Condition.Operator[] operators = RelationalType.Condition.Operator.values();
        Parameter[] entries = new Parameter[3];
        entries[0] = new Parameter(parameter.getIdentifier().getId() + ":Operator", DataTypes.textType, condition.getOperator());
        entries[0].setDefaultValues(operators);
        entries[0].getIdentifier().setLabel("Operator");
        for (int i = 1; i < entries.length; i++) {
            Object operand = values != null && values.length >= i ? values[i - 1] : null;
            entries[i] = new Parameter(parameter.getIdentifier().getId() + ":Value" + i, DataTypes.textType, operand == null ? "" : String.valueOf(operand));
            entries[i].getIdentifier().setLabel("Value");
        }
        for (Parameter entry : entries) {
            entry.addListener(new ForwardingChangeListener(parameter, condition, values, context, parameter, listener, container, entries));
            container.addView(createParameterView(context, entry, null));
        }
        showOperands(condition.getOperator(), container);
        return container;
    }

    private static void showOperands(RelationalType.Condition.Operator operator, LinearLayout container) {
        int arity = operator == null ? 0 : operator.getArity();
        for (int i = 1; i < container.getChildCount(); i++)
            container.getChildAt(i).setVisibility(i <= arity ? View.VISIBLE : View.GONE);
    }

    /**
     * A change of the operator or an operand of a condition editor: the condition takes the
     * operator and the parsed operands (blank ones as null) and is applied to the target.
     */
    static void handleChange(Parameter source, RelationalType.Condition type, Object[] values, Context context, Parameter target,
                             ParameterListener callback, LinearLayout container, Parameter[] entries,
                             Parameter changed, Object original, Object revised) {
        RelationalType.Condition.Operator operator = (RelationalType.Condition.Operator) entries[0].getValue();
        showOperands(operator, container);
        Object[] operands = new Object[operator.getArity()];
        try {
            for (int i = 0; i < operands.length; i++) {
                String text = entries[i + 1].getStringOrNull();
                operands[i] = StringType.isBlank(text) ? null : Double.valueOf(text.trim());
            }
        } catch (NumberFormatException e) {
            changed.setErrorMessage("Not a number: " + revised);
            return;
        }
        type.setOperands(operator, operands);
        applyValue(context, target, callback, type, false);
    }

    /**
     * One text parameter per attribute, in the set "group" labelled setLabel; edits are written
     * back into the attributes.
     */
    public static ParameterContainer createContainer(KeyValueMap attributes, String group, String setLabel) {
        ParameterContainer container = new ParameterContainer(group);
        container.setParameterName(group, setLabel);
        for (String key : attributes.asMap().keySet()) {
            Parameter p = container.addParameter(group + ":" + key, key, DataTypes.textType, attributes.getValue(key));
            p.addListener((parameter, oldValue, newValue) -> attributes.put(key, newValue == null ? null : String.valueOf(newValue)));
        }
        return container;
    }

    /**
     * Keeps the parameter's description on the name of the selected model.
     */
    public static void bindModelSelection(Parameter parameter, Object[] models, String[] names) {
        parameter.addListener((p, oldValue, newValue) -> {
            int i = UiHelper.indexOfValue(newValue, models);
            if (i >= 0) p.getIdentifier().setDescription(names[i]);
        });
    }
}
