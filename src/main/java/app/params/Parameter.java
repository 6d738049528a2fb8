package app.params;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.model.Identifiable;
import app.model.Identifier;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.StringType;

/**
 * A <code>Parameter</code> is specified with a {@link DataType}, an {@link Identifier}, and a single value.
 * Parameter objects also have optional default values.
 */
public class Parameter implements Identifiable, Cloneable, Serializable {

    private DataType type;
    private Object value;
    private Object[] defaultValues;
    private Identifier owner;

    /**
     * A copy-on-write list lets listeners be added or removed while fireValueChanged iterates;
     * each pass sees the list as it was when the pass began.
     */
    private List listeners = new CopyOnWriteArrayList();

    private String errorMessage = null;
    private boolean enabled = true;
    private boolean required = false;

    // Gets array of concatenated arrays.
    public static Object[] concatValues(Object[] v1, Object[] v2) {
        return ArrayDataType.concatUntyped(v1, v2);
    }

    /**
     * Creates a new named parameter with the given {@link DataType} and value.
     *
     * @param id An Identifier for this parameter.
     * @param dataType {@link DataType} for this parameter.
     * @param value parameter value that must be use an appropriate Java type for the data type; for example, a numeric {@link DataType}
     *              should use a Java {@link Number} type such as {@link Double} or {@link Long}.
     */
    public Parameter(Identifier id, DataType dataType, Object value) {
        // Defaults start as an empty array of the type's Java class. A null dataType throws
        // NullPointerException here, before setType can check it.
        this(id, dataType, value, (Object[]) Array.newInstance(dataType.getJavaClass(), 0));
    }

    /**
     * Creates a new named parameter with the given {@link DataType}, value, and default values.
     *
     * @param id An Identifier for this parameter.
     * @param dataType {@link DataType} for this parameter.
     * @param value parameter values that must be use an appropriate Java type for the data type; for example a numeric {@link DataType}
     *              should use a Java {@link Number} type such as {@link Double} or {@link Long}.
     * @param defaults parameter default values of an appropriate Java type for the data type; for example a numeric {@link DataType}
     *              should use a Java {@link Number} type such as {@link Double} or {@link Long}.
     */
    public Parameter(Identifier id, DataType dataType, Object value, Object[] defaults) {
        // The type must be set first because setDefaultValues and setValue both validate against
        // it. No listener exists yet, so the initial setValue notifies nobody.
        setType(dataType);
        setDefaultValues(defaults);
        setValue(value);
        this.owner = id;
    }

    /**
     * Creates a new named parameter with the given {@link DataType} and value.
     *
     * @param idFormat    a {@link String} that is parsed into an {@link Identifier}; the identifier's label is cleared.
     * @param dataType {@link DataType} for this parameter.
     * @param value parameter value that must be use an appropriate Java type for the data type; for example, a numeric {@link DataType}
     *              should use a Java {@link Number} type such as {@link Double} or {@link Long}.
     */
    public Parameter(String idFormat, DataType dataType, Object value) {
        this(Identifier.parse(idFormat), dataType, value);
        // Runs after parsing, so any label in idFormat is discarded.
        owner.setLabel(null);
    }

    /**
     * Sets the {@link DataType} of this parameter.
     * @param type the non-null {@link DataType} of this parameter value.
     */
    private synchronized void setType(DataType type) {
        if (type == null) throw new IllegalArgumentException("Null data type argument.");
        this.type = type;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Returns {@code true} if this parameter value is <code>null</code> or a blank String.
     */
    public boolean isEmptyValue() {
        // Whitespace-only text counts as empty; an empty array does not.
        if (value instanceof String)
            return StringType.isBlank(this.getStringOrNull());
        else return value == null;
    }

    /**
     * A value that is not a Number throws ClassCastException, as in the other numeric getters.
     */
    public Double getDouble() {
        return value == null ? null : ((Number) value).doubleValue();
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNull() {
        return (value == null);
    }

    /**
     * Null always passes and array types are not checked. A String type accepts any value and a
     * numeric type any Number, so a Double parameter may hold Integer 5, and getDouble then
     * returns 5.0.
     */
    protected boolean isValidValue(Object value, DataType type) {
        if (value == null) return true;
        if (type instanceof ArrayDataType) {
            // Array types are not checked against their element type.
            return true;
        }
        Class typeClass = type.getJavaClass();
        Class valueClass = value.getClass();
        if (String.class.isAssignableFrom(typeClass)) return true;
        if (Number.class.isAssignableFrom(typeClass) && Number.class.isAssignableFrom(valueClass)) return true;
        return (typeClass.isAssignableFrom(valueClass));
    }

    // Gets a string representation of this parameter's value(s).
    public String getDisplayValue() {
        return type.display(value);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void removeListener(ParameterListener l) {
        listeners.remove(l);
    }

    public Integer getInteger() {
        // Narrows like Number.intValue: a Double 3.9 gives 3.
        return value == null ? null : ((Number)value).intValue();
    }

    @Override
    public Identifier getIdentifier() {
        return owner;
    }

    public Long getLong() {
        return value == null ? null : ((Number) value).longValue();
    }

    public void setDefaultValues(Object[] values) {
        // A null array is ignored and keeps the current defaults. Every element is checked before
        // storing, so a failure leaves the old defaults. The array itself is kept, not copied.
        if (values == null) return;
        for (int i=0; i<values.length; i++) {
            if (!isValidValue(values[i], this.type))
                throw new IllegalArgumentException("Default Parameter value '" + values[i] +
                        "'  at index " + i + " did not match expected type '" + this.type.typeName() + "'.");
        }
        this.defaultValues = values;
    }

    public String getName() {
        return owner.getLabel();
    }

    public Number getNumber() {
        return value == null ? null : ((Number) value);
    }

    /**
     * Gets a {@link String} representation of the this parameter's value.
     * @return string representation for the type of this parameter
     * 
     * @see DataType#serializeValue(Object)
     */
    public String getStringValue() {
        return this.type.serializeValue(this.value);
    }

    /**
     * Writes the identifier's description; does nothing when there is no identifier.
     */
    public void setOwnerName(String ownerName) {
        if (owner != null)
            this.owner.setDescription(ownerName);
    }

    public void addListener(ParameterListener l) {
        // Duplicates by equals are ignored, so a listener is notified once per change.
        if (!listeners.contains(l)) listeners.add(l);
    }

    /**
     * Listeners run in the order they were added, on the calling thread, and hold this parameter's
     * lock when reached from setValue. An exception stops later listeners and leaves the new value
     * in place.
     */
    protected void fireValueChanged(Object oldValue, Object newValue) {
        for (Iterator it=listeners.iterator(); it.hasNext(); ) {
            ParameterListener l = (ParameterListener) it.next();
            l.onValueChanged(this, oldValue, newValue);
        }
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Gets this parameter's value(s)
     * @return the value itself if it is an array; for an array type, a typed array with no element for a <code>null</code>
     * value or one element otherwise; else an empty array for a <code>null</code> value or an array with the one value.
     */
    public Object[] getValues() {
        // An array value is returned as is, so writes to it change this parameter. For an array
        // type holding Double 2.0, the result is a one-element typed array {2.0}.
        if (value instanceof Object[]) return ((Object[]) value);
        if (type instanceof ArrayDataType) {
            Object[] values = (Object[]) Array.newInstance(((ArrayDataType) type).getType().getJavaClass(), value == null ? 0 : 1);
            if (value != null) values[0] = value;
            return values;
        } else {
            return value == null ? new Object[0] : new Object[] { value };
        }
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getBoolean() {
        // Throws ClassCastException for a non-null value that is not a Boolean.
        return (Boolean)value;
    }

    public Character getCharacter() {
        return value == null ? null : (Character)value ;
    }

    public void setOwnerMessage(String ownerMessage) {
        // Writes the identifier's label; a parameter without an identifier ignores this.
        if (owner != null) this.owner.setLabel(ownerMessage);
    }

    /**
     * Gets the {@link String} representation of this parameter's value if the value is not <code>null</code>
     * @return the {@link String} representation of value, or <code>null</code> for a <code>null</code> value.
     */
    public String getStringOrNull() {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Sets the value of this parameter by parsing the given {@link String} using the type of this parameter.
     * @param textValue {@link String} to parse
     *
     * @see DataType#parseValue(String)
     */
    public synchronized void setParsedValue(String textValue) {
        // Exceptions from parseValue propagate, and the parsed result is still type-checked by
        // setValue.
        this.setValue(this.type.parseValue(textValue));
    }

    @Override
    public String toString() {
        return "[ "   + owner + " ] = " + value;
    }

    /**
     * Gets the default value(s) of this parameter, possibly empty or null.
     * @return array of default values; otherwise, <code>null</code> if no default array was specified.
     */
    public Object[] getDefaults() {
        return defaultValues;
    }

    /**
     * Gets the {@link DataType} of this parameter.
     * @return the {@link DataType} object of this parameter type.
     */
    public DataType getType() {
        return type;
    }

    /**
     * Sets the value of this parameter to the specified value.
     * @param value the value that must be use an appropriate Java type for the data type; for example a numeric {@link DataType}
     *    should use a Java {@link Number} type such as {@link Double} or {@link Long}.
     */
    public synchronized void setValue(Object value) {
        setValue(value, true);
    }

    public synchronized void setValue(Object value, boolean fireListeners) {
        // The check runs before assignment, so a rejected value leaves the old one. Listeners fire
        // even when the new value equals the old.
        if (!isValidValue(value, this.type))
            throw new IllegalArgumentException("Parameter value '" + value +
                    "' did not match expected type '" + this.type.typeName() + "'.");
        Object lastValue = this.getValue();
        this.value = value;
        if (fireListeners) this.fireValueChanged(lastValue, value);
    }

    /**
     * Exception for an error condition involving parameters.
     */
    public static class ParameterException extends Exception {

        public ParameterException(String message) {
            super(message);
        }
    }
}
