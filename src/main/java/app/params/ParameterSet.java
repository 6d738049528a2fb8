package app.params;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.model.Identifiable;
import app.model.Identifier;

/**
 * A set of {@link Parameter} objects identified by name.
 */
public class ParameterSet implements Identifiable, Serializable {

    /**
     * Keys are {@link Identifier} objects of the parameters, values are {@link Parameter} objects.
     */
    private Map parameters = Collections.synchronizedMap(new LinkedHashMap());    // key -> Identifier, maps to Parameter

    private Identifier id;

    // Marks every parameter of the given sets as required.
    public static void enableAll(ParameterSet... sets) {
        for (ParameterSet set : sets) {
            Parameter[] params = set.getParameters();
            for (Parameter p : params) {
                p.setRequired(true);
            }
        }
    }

    /**
     * Neither array may be null; the result holds sets1 followed by sets2.
     */
    public static ParameterSet[] concat(ParameterSet[] sets1, ParameterSet[] sets2) {
        ParameterSet[] combinedSets = new ParameterSet[sets1.length + sets2.length];
        System.arraycopy(sets1, 0, combinedSets, 0, sets1.length);
        System.arraycopy(sets2, 0, combinedSets, sets1.length, sets2.length);
        return combinedSets;
    }

    public ParameterSet(Identifier id) {
        this.id = id;
    }

    /**
     * Creates a parameter set with specified identifier and parameters.
     */
    public ParameterSet(Identifier id, Parameter... params) {
        // A later parameter with an equal identifier replaces an earlier one.
        for (Parameter p : params) parameters.put(p.getIdentifier(), p);
        this.id = id;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }
    
    /**
     * Returns a new array on each call, in insertion order.
     */
    public Parameter[] getParameters() {
    	return (Parameter[]) parameters.values().toArray(new Parameter[parameters.size()]);
    }
    
    /**
     * Returns null when no parameter has that identifier.
     */
    public Parameter getParameter(Identifier id) {
        return (Parameter) parameters.get(id);
    }
    
    /**
     * A read-only view that still reflects later additions and removals.
     */
    public Map getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }
    
    public Parameter removeParameter(Identifier id)
    {
    	return (Parameter) parameters.remove(id);
    }
    
    /**
     * An equal identifier replaces the stored parameter but keeps its original position in
     * iteration order.
     */
    public Parameter addParameter(Parameter parameter)
    {
    	parameters.put(parameter.getIdentifier(), parameter);
        return parameter;
    }

    public void addParameters(Parameter... parameters) {
        for (Parameter p : parameters) addParameter(p);
    }
}
