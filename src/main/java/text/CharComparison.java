/*
 * Compares two chars, optionally ignoring case. It matches on upper-case forms, then on the
 * lower-case forms of those, which catches letters whose case mapping is not one-to-one.
 */
package text;

class CharComparison extends StringBase {
    public CharComparison() {}

    public static final boolean charEquals(char element, char other, boolean ignoreCase) {
        if (element == other)
            return true;

        if (!ignoreCase)
            return false;

        char upper1 = Character.toUpperCase(element), upper2 = Character.toUpperCase(other);
        return (upper1 == upper2) || (Character.toLowerCase(upper1) == Character.toLowerCase(upper2));
    }
}
