/*
 * Public static entry points that each forward their arguments unchanged to a package helper:
 * appending an element through a transform, parsing a long, replacing substrings, and cutting a
 * string before a delimiter. The private constructor prevents instantiation, so these methods are
 * the only way in. Return values and exceptions come straight from the helpers.
 */
package text;

import java.io.IOException;

import functions.Function;

public final class Strings extends StringPadLevel2
{
    private Strings() { super(); }

    public static void appendTo(Appendable stringbuilder, Object element, Function transform)
            throws IOException
    {
        StringAppender.appendTo(stringbuilder, element, transform);
    }

    public static Long parseLong(String str)
    {
        return LongParser.parse(str);
    }

    public static String replace(String str, String old, String replacement, boolean ignoreCase, int startIndex, Object maxReplacements)
    {
        return StringReplacer.replace(str, old, replacement, ignoreCase, startIndex, maxReplacements);
    }

    public static String substringBeforeChar(String str, char delimiter, String missingDelimiterValue, int startIndex, Object last)
    {
        return StringUtils.substringBeforeChar(str, delimiter, missingDelimiterValue, startIndex, last);
    }
}
