package app.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.Identifier;
import lib.drarivan.datastructure.datatype.DataType;

/**
 * Contains a collection of {@link ParameterSet} objects and delegates to these sets for querying and updating parameter values.
 */
public class ParameterContainer implements ParameterSetProvider, Serializable {

    /**
     * Keys are parameter set {@link Identifier} objects, values are {@link ParameterSet} (containing {@link Parameter} objects keyed by ID).
     */
    protected Map sets = Collections.synchronizedMap(new LinkedHashMap());    // key -> set Identifier, maps to ParameterSet
    
    /**
     * Part of every set key; changing it after sets exist makes getSet miss them.
     */
    protected String groupName;

    public ParameterContainer(String group) {
        this.groupName = group;
    }

    /**
     * Not atomic on its own; every caller here is synchronized. The id "query" is stored under
     * Identifier.of("query", groupName).
     */
    private ParameterSet getOrCreateSet(String id) {
        Identifier setId = Identifier.of(id, groupName);
        ParameterSet set = (ParameterSet) sets.get(setId);
        if (set == null) {
            set = new ParameterSet(setId);
            sets.put(setId, set);
        }
        return set;
    }

    /**
     * The parsed label is always replaced, even by null.
     */
    private static Identifier createId(String name, String label) {
        Identifier id = Identifier.parse(name);
        id.setLabel(label);
        return id;
    }

    /**
     * Gets the parameter with the given identifier from the set named by its group.
     * @param id identifier of the parameter to get.
     * @return Parameter object; otherwise, <code>null</code> if the set or the parameter is not available.
     */
    public Parameter getParameter(Identifier id) {
        // The identifier's group names the set, and the parameter is then looked up by the full
        // identifier.
        ParameterSet set = getSet(id.getGroup());
        return set != null ? set.getParameter(id) : null;
    }

    /**
     * Gets a named parameter that is based on an {@link Identifier} specified in {@link Identifier#parse(String)} format.
     * @param name name of the parameter to fetch.
     * @return {@link Parameter} from this container; otherwise, <code>null</code> if this parameter is not available.
     */
    public Parameter getParameter(String name) {
        return getParameter(Identifier.parse(name));
    }

    /**
     * Gets the parameter with given name from the specified tag set.
     * @param name parameter name.
     * @param setTag tag or label for the associated parameter set.
     * @return {@link Parameter} from a set with given tag; otherwise, <code>null</code> if this parameter is not available in that set.
     */
    public Parameter getParameter(String name, String setTag) {
        // ("rate", "query") looks in set Identifier.of("query", groupName) for
        // Identifier.of("rate", "query").
        return getParameter(Identifier.of(name, setTag));
    }

    protected ParameterSet getSet(String setTag) {
        Identifier id = Identifier.of(setTag, groupName);
        return (ParameterSet) sets.get(id);
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the label of the parameter set with the given id, creating the set if needed.
     * @param paramName id of the parameter set.
     * @param group label of the parameter set.
     * @return the given id.
     */
    public synchronized String setParameterName(String paramName, String group) {
        // Creates an empty set when none exists; returns paramName unchanged.
        ParameterSet set = getOrCreateSet(paramName);
        set.getIdentifier().setLabel(group);
        return paramName;
    }
    
    /**
     * Adds a parameter with the specified properties and no listener.
     * @param p {@link Identifier} describing the parameter; group and ID are required, group is the tag naming the parameter set, ID is the unique parameter name, and the description is the optional parameter label.
     * @param type {@link DataType} of this parameter.
     * @param defaultValue initial value of the new parameter.
     * @param defaults default values for this parameter type.
     * @return the newly created parameter object.
     *
     * @see Parameter#Parameter(Identifier, DataType, Object)
     */
    public synchronized Parameter addParameter(Identifier p, DataType type, Object defaultValue, Object[] defaults) {
        return addParameter(p, type, defaultValue, defaults, null);
    }

    /**
     * Adds a parameter with the specified name and properties. If this parameter name already exists then the old parameter is replaced.
     *
     * @param p {@link Identifier} describing the parameter; group and ID are required, group is the tag naming the parameter set, ID is the unique parameter name, and the description is the optional parameter label.
     * @param type {@link DataType} of this parameter.
     * @param defaultValue initial value of the new parameter.
     * @param defaults default values for this parameter type.
     * @param listener parameter listener for events.
     * @return the newly created parameter object.
     *
     * @see Parameter#Parameter(Identifier, DataType, Object)
     */
    public synchronized Parameter addParameter(Identifier p, DataType type, Object defaultValue, 
                                               Object[] defaults, ParameterListener listener) {
        ParameterSet set = getOrCreateSet(p.getGroup());

        Parameter param = new Parameter(p, type, defaultValue);
        // Null or empty defaults leave the empty typed array set by the Parameter constructor.
        if (defaults != null && defaults.length != 0) {
            param.setDefaultValues(defaults);
        }
        if (listener != null) param.addListener(listener);

        // Replaces any parameter with an equal identifier; the old object's listeners are not
        // carried over.
        set.addParameter(param);
        return param;
    }

    public Parameter addParameter(String id, String label, DataType type, Object defaultValue) {
        return addParameter(createId(id, label), type, defaultValue, null, null);
    }

    public synchronized Parameter addParameter(String id, String label, DataType type,
                                               Object defaultValue, ParameterListener listener) {
        return addParameter(createId(id, label), type, defaultValue, null, listener);
    }

    public Parameter addParameter(String id, String label, DataType type, Object defaultValue, Object[] defaults) {
        return addParameter(createId(id, label), type, defaultValue, defaults, null);
    }

    public synchronized Parameter addParameter(String id, String label, DataType type, Object defaultValue,
                                               Object[] defaults, ParameterListener listener) {
        return addParameter(createId(id, label), type, defaultValue, defaults, listener);
    }

    /**
     * Removes the named parameter from its parameter set.
     * @param param {@link Parameter} to remove.
     */
    public synchronized void removeParameter(Parameter param) {
        // Does nothing when the parameter's set is absent.
        Identifier id = param.getIdentifier();
        ParameterSet set = getSet(id.getGroup());
        if (set != null) set.removeParameter(id);
    }

    /**
     * Updates named parameter by setting its value. If no such parameter exists then nothing is done.
     * If the parameter exists then the new value is set, but note that
     * it must match the data type of the named parameter.
     * @param paramName name of parameter to update.
     * @param paramSet parameter set tag.
     * @param value parameter value to assign to the named parameter.
     */
    protected synchronized void updateParameter(String paramName, String paramSet, Object value) {
        Parameter param = getParameter(paramName, paramSet);
        // A missing parameter is ignored silently, but a value of the wrong type throws
        // IllegalArgumentException.
        if (param != null) param.setValue(value);
    }
    
    /**
     * Updates the parameters in this container by merging with the given parameter sets, and also updates
     * parameter values to match those in the given sets.
     * 
     * @param updateSets array of parameter sets.
     */
    public synchronized void addSets(ParameterSet[] updateSets) {
        for (ParameterSet updateSet : updateSets) {
            Identifier id = updateSet.getIdentifier();
            // Rebuilt so the set is keyed under this container's group, as getSet lookups expect.
            id = new Identifier(id.getId(), groupName, id.getLabel(), id.getDescription());
            ParameterSet set = (ParameterSet) sets.get(id);
            // The given set object itself is stored, not a copy, so later changes to it appear
            // here. An existing set is kept, not replaced.
            if (set == null) sets.put(id, updateSet);     // simply add the new set
            
            Parameter[] newParams = updateSet.getParameters();
            for (Parameter p : newParams) {
                Identifier pid = p.getIdentifier();
                // Existing parameters keep their object and listeners and take the incoming value,
                // which fires their listeners. Missing ones are created from the incoming type,
                // value and defaults.
                Parameter curParam = getParameter(pid.getId(), pid.getGroup());
                // Add new parameters and update values of existing ones.
                if (curParam == null)
                    addParameter(pid, p.getType(), p.getValue(), p.getDefaults());
                else updateParameter(pid.getId(), pid.getGroup(), p.getValue());
            }
        }
    }

    /**
     * Enables or disables every parameter of every set.
     */
    public void setEnabled(boolean enabled) {
        for (Parameter p : getAllParameters()) p.setEnabled(enabled);
    }

    /**
     * Gets the {@link ParameterSet} objects contained in this container.
     */
    @Override
    public ParameterSet[] getSets() {
        // A snapshot array in insertion order; later changes do not affect it.
        return (ParameterSet[]) sets.values().toArray(new ParameterSet[sets.size()]);
    }

    /**
     * Gets all {@link Parameter} objects in all sets.
     */
    protected Parameter[] getAllParameters() {
        // Flattens parameters set by set, each set in its own insertion order.
        List param = new ArrayList();
        synchronized (sets) {
            for (Iterator it=sets.values().iterator(); it.hasNext(); ) {
                ParameterSet set = (ParameterSet) it.next();
                param.addAll(set.getParameterMap().values());
            }
        }
        return (Parameter[]) param.toArray(new Parameter[param.size()]);
    }
}
