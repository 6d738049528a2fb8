/*
 * Captures a fixed set of arguments and, on every parameter change, hands them together with the
 * change details to ParameterFactory.handleChange. This lets a listener on one parameter drive an
 * update that involves a condition, a value list, a target parameter, a container layout and a set
 * of entries, all fixed at construction.
 */
package org.drarivan.app.components.parameter;

import app.params.Parameter;
import app.params.ParameterListener;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.Serializable;

import lib.drarivan.datastructure.datatype.RelationalType;

public final class ForwardingChangeListener implements ParameterListener, Serializable {
    public final Parameter source;
    public final RelationalType.Condition type;
    public final Object[] values;
    public final Context context;
    public final Parameter target;
    public final ParameterListener callback;
    public final LinearLayout container;
    public final Parameter[] entries;

    public ForwardingChangeListener(Parameter source, RelationalType.Condition type, Object[] values, Context context, Parameter target, ParameterListener callback, LinearLayout container, Parameter[] entries) {
        this.source = source;
        this.type = type;
        this.values = values;
        this.context = context;
        this.target = target;
        this.callback = callback;
        this.container = container;
        this.entries = entries;
    }

    /**
     * The changed parameter and its old and new values come after the captured fields; the
     * listener does no filtering of its own, so every change is forwarded.
     */
    @Override
    public final void onValueChanged(Parameter changed, Object original, Object revised) {
        ParameterFactory.handleChange(source, type, values, context, target, callback, container, entries, changed, original, revised);
    }
}
