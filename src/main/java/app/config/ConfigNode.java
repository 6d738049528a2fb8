/*
 * Describes a config node as a typed parameter container with named variable sub-nodes, a
 * key-value attribute map and an ordering identifier. The base class uses that identifier both as
 * the node's identity and as its sort key, so comparing two nodes compares their identifiers.
 * Variable tags are trimmed and upper-cased on both write and lookup.
 */
package app.config;

import app.model.Identifiable;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface ConfigNode extends Identifiable<Identifier>, ParameterSetProvider, Comparable {
    Map getVariables();
    String getType();

    void putVariable(String variableTag, ConfigNode variable);
    
    KeyValueMap getAttributes();
    
    void setAttributes(KeyValueMap attrs);
    
    void addSets(ParameterSet[] sets);
    
    public static abstract class BaseConfigNode extends ParameterContainer implements ConfigNode {
        /**
         * Keys are normalised tags. ConcurrentHashMap rejects null keys and values, so putting a
         * null variable throws.
         */
        protected Map variables = new ConcurrentHashMap();
        protected KeyValueMap attributes = new KeyValueMap();
        /**
         * Starts as a random identifier and is replaced through setIdentifier, which is what the
         * XML reader does for each parsed node.
         */
        private Identifier ordering = Identifier.random(true);
        protected String type;
        
        public BaseConfigNode(String type) {
            super(type);
            this.type = type;
        }
        
        @Override
        public void setAttributes(KeyValueMap attr) {
            this.attributes = attr;
        }
        
        public int compareOrdering(ConfigNode node) {
            // Delegates ordering to Identifier.compareIdentifiers, so sorting siblings follows
            // their identifiers.
            return getIdentifier().compareIdentifiers(node.getIdentifier());
        }
        
        @Override
        public Identifier getIdentifier() {
            return ordering;
        }
        
        public ConfigNode findVariable(String tag) {
            // Normalises the tag the same way putVariable does, so " width" and "WIDTH" reach the
            // same entry. A null tag throws on trim.
            return (ConfigNode) variables.get(tag.trim().toUpperCase());
        }
    
        @Override
        public int compareTo(Object o) {
            // Casts blindly, so comparing with a non-ConfigNode throws ClassCastException.
            return compareOrdering((ConfigNode) o);
        }
    
        @Override
        public Map getVariables() {
            return variables;
        }
    
        @Override
        public String getType() {
            return type;
        }
    
        @Override
        public void putVariable(String variableTag, ConfigNode variable) {
            variables.put(variableTag.trim().toUpperCase(), variable);        
        }
    
        @Override
        public KeyValueMap getAttributes() {
            return attributes;
        }
        
        /** set ordering indentifier **/
        @Override
        public void setIdentifier(Identifier ident) {
            this.ordering = ident;
        }
    }
}
