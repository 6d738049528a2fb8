/*
 * Defines a config node that owns an ordered list of child nodes, plus a base implementation that
 * stores them in a copy-on-write list. Children are added, looked up and removed by their ordering
 * identifier, and the whole list can be reordered. Natural sorting falls back to each node's
 * compareTo, which compares ordering identifiers.
 */
package app.config;

import app.model.Identifier;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ConfigGroup extends ConfigNode {
    ConfigNode[] getChildren();
    void addChild(ConfigNode node);
    
    void sortNaturally();
    
    public static abstract class BaseConfigGroup extends BaseConfigNode implements ConfigGroup {
        /**
         * Copy-on-write list, so each add, remove or set copies the backing array, and reads see a
         * consistent snapshot.
         */
        protected List children = new CopyOnWriteArrayList();
        
        public BaseConfigGroup(String type) {
            super(type);
        }
        
        @Override
        public ConfigNode[] getChildren() {
            // Fills a freshly sized array, so callers can change the returned array without
            // touching the group's list.
            return (ConfigNode[]) children.toArray(new ConfigNode[children.size()]);
        }
        
        @Override
        public void addChild(ConfigNode node) {
            children.add(node);
        }
        
        protected boolean hasChild(Identifier id) {
            return findChild(id) != null;
        }
                
        protected void clear() {
            children.clear();
        }
        
        public int childCount() {
            return children.size();
        }
    
        public Object[] toObjectArray(Object[] arr) {
            return children.toArray(arr);
        }
        
        public ConfigNode getChild(int i) {
            return (ConfigNode) children.get(i);
        }
        
        /**
         * Does a linear scan and returns the first child whose identifier equals id. A null id
         * returns null, and children with a null identifier never match.
         */
        protected ConfigNode findChild(Identifier id) {
            if (id == null) return null;
            
            for (int i=0; i<children.size(); i++) {
                if (getChild(i).getIdentifier() != null && getChild(i).getIdentifier().equals(id)) {
                    return getChild(i);
                }
            }
            
            return null;
        }
        
        /**
         * Calls findChild again after each removal, so every child sharing the id is removed. Each
         * pass rescans from index 0.
         */
        protected void removeChildren(Identifier id) {
            ConfigNode node;
            while ((node = findChild(id)) != null) {
                removeChild(node);
            }
        }
    
        protected void removeChild(ConfigNode node) {
            children.remove(node);
        }
    
        /**
         * Sorts a copy, then writes it back with set by index, so the list size never changes.
         * With a null comparator, Arrays.sort uses compareTo on each node. Example: children [b,
         * a] sort to [a, b], then set(0, a) and set(1, b).
         */
        public synchronized void sortChildren(Comparator comp) {
            ConfigNode[] nodes = (ConfigNode[]) children.toArray(new ConfigNode[children.size()]);
    
            if (comp == null) {
                Arrays.sort(nodes);
            }
            else {
                Arrays.sort(nodes, comp);
            }
    
            for (int i=0; i<nodes.length; i++) {
                children.set(i, nodes[i]);
            }
        }
        
        @Override
        public synchronized void sortNaturally() {
            sortChildren(null);
        }
    }
}
