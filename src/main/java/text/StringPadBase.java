/*
 * Empty link in the padding helper chain, adding no members of its own.
 */
package text;

class StringPadBase extends StringUtils {
    public StringPadBase() {}
}
