package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names an entity by id within a group. The key form is "GROUP:ID" (just "ID" without a group).
 * Equality and hash use id and group only; label and description are ignored. Identifiers sort
 * by group, then id.
 */
public class Identifier implements Serializable, Comparable<Identifier> {
    private static final char SEPARATOR = ':';
    private static final String LIST_SEPARATOR = ";";
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() * 1000L);

    private String id;
    private String group;
    private String label;
    private String description;

    /**
     * Parses a key written by toKey().
     */
    public Identifier(String key) {
        int pos = key.indexOf(SEPARATOR);
        if (pos < 0) {
            this.id = key;
        } else {
            this.group = key.substring(0, pos);
            this.id = key.substring(pos + 1);
        }
    }

    public Identifier(String id, String group) {
        this(id, group, null, null);
    }

    public Identifier(String id, String group, String label) {
        this(id, group, label, null);
    }

    public Identifier(String id, String group, String label, String description) {
        this.id = id;
        this.group = group;
        this.label = label;
        this.description = description;
    }

    public static Identifier of(String id, String group) {
        return new Identifier(id, group);
    }

    public static Identifier parse(String key) {
        return new Identifier(key);
    }

    public static Identifier parse2(String key) {
        return parse(key);
    }

    /**
     * A unique id. Sequential ids increase with every call, so they sort in creation order.
     */
    public static Identifier random(boolean sequential) {
        if (sequential)
            return new Identifier(String.format("%020d", sequence.incrementAndGet()), null);
        return new Identifier(UUID.randomUUID().toString().toUpperCase(), null);
    }

    /**
     * Replaces characters that cannot stand in a key or a file name.
     */
    public static String sanitize(String text) {
        return text == null ? null : text.trim().replaceAll("[\\\\/:;*?\"<>|\\s]", "_");
    }

    /**
     * Reads keys separated by ';'. Blank entries are skipped when skipBlank is set.
     */
    public static List<Identifier> parseList(String text, boolean skipBlank) {
        List<Identifier> list = new ArrayList<>();
        if (text == null)
            return list;
        for (String key : text.split(LIST_SEPARATOR)) {
            if (skipBlank && key.trim().isEmpty())
                continue;
            list.add(parse(key.trim()));
        }
        return list;
    }

    public static String appendAll(String text, Identifier... identifiers) {
        StringBuilder builder = new StringBuilder(text == null ? "" : text);
        for (Identifier identifier : identifiers) {
            if (builder.length() > 0)
                builder.append(LIST_SEPARATOR);
            builder.append(identifier.toKey());
        }
        return builder.toString();
    }

    public static String toIdentifierList(Identifier[] identifiers) {
        return appendAll("", identifiers);
    }

    public String toKey() {
        return group == null ? id : group + SEPARATOR + id;
    }

    /**
     * Orders by group, then id; a null sorts first.
     */
    public int compareIdentifiers(Identifier other) {
        int result = compare(group, other.group);
        return result != 0 ? result : compare(id, other.id);
    }

    @Override
    public int compareTo(Identifier other) {
        return compareIdentifiers(other);
    }

    private static int compare(String a, String b) {
        if (a == null)
            return b == null ? 0 : -1;
        return b == null ? 1 : a.compareTo(b);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The label of an identifier that was given none: no label (toString then shows the id). A label
     * equal to the id is a label of its own.
     */
    public String getDefaultLabel() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Identifier))
            return false;
        Identifier that = (Identifier) other;
        return Objects.equals(id, that.id) && Objects.equals(group, that.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, group);
    }

    /**
     * The label, or the id when there is no label.
     */
    @Override
    public String toString() {
        return label != null && !label.isEmpty() ? label : id;
    }
}
