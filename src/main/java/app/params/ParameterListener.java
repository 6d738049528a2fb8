package app.params;

import java.io.Serializable;

/**
 * Listens for changes to a {@link Parameter} value.
 */
public interface ParameterListener extends Serializable {

    /**
     * Processes a change event for a parameter value.
     * @param source {@link Parameter} with an updated value.
     * @param oldValue previous {@link Object} value of parameter {@code source}.
     * @param newValue new {@link Object} value of parameter {@code source}.
     */
    void onValueChanged(Parameter source, Object oldValue, Object newValue);
}
