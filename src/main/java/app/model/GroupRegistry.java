/*
 * Stores Identifiable items in two levels, by the group and then the id of each item's Identifier.
 * Items whose group is null go to nullGroup, because ConcurrentHashMap accepts no null keys. A
 * group is created by getOrCreateGroup or the first addItem for it and is dropped only by clear;
 * getItem, containsItem and removeItem never create one.
 */
package app.model;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Items by group and id.
 */
public class GroupRegistry {
    private final String name;
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private volatile Group nullGroup;

    public GroupRegistry(String name) {
        this.name = name;
    }

    /**
     * Synchronized so that two callers asking for the same new group share one Group; findGroup
     * reads the maps without the lock.
     */
    public synchronized Group getOrCreateGroup(String group) {
        if (group == null) {
            if (nullGroup == null) {
                nullGroup = new Group();
            }
            return nullGroup;
        }
        Group items = groups.get(group);
        if (items == null) {
            items = new Group();
            groups.put(group, items);
        }
        return items;
    }

    private Group findGroup(String group) {
        return group == null ? nullGroup : groups.get(group);
    }

    public void addItem(Identifiable item) {
        Identifier identifier = item.getIdentifier();
        // An item with the same group and id replaces the one stored before; a null id throws
        // NullPointerException, as ConcurrentHashMap rejects null keys.
        getOrCreateGroup(identifier.getGroup()).items.put(identifier.getId(), item);
    }

    public Identifiable getItem(String id, String group) {
        Group items = findGroup(group);
        return items == null ? null : items.items.get(id);
    }

    public boolean containsItem(String id, String group) {
        return getItem(id, group) != null;
    }

    public Identifiable removeItem(String id, String group) {
        Group items = findGroup(group);
        return items == null ? null : items.items.remove(id);
    }

    public void clear() {
        groups.clear();
        nullGroup = null;
    }

    public Set<String> getGroupIds() {
        // A live view of the named groups; the null group is not among them.
        return groups.keySet();
    }

    public static class Group {
        private final Map<String, Identifiable> items = new ConcurrentHashMap<>();

        public Set<String> getItemIds() {
            return items.keySet();
        }
    }
}
