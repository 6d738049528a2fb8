package app.template;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces placeholders such as ${NAME} in a template with values from a map.
 */
public class TemplateEngine {

    /**
     * The reluctant match stops at the first closing brace, so "${A}${B}" gives two names, while
     * "${}" stays as literal text.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

    /**
     * Always URL-encodes values, so a value "a b" renders as "a+b".
     */
    public static String render(String template, Map data) throws UnsupportedEncodingException {
        return renderTemplate(template, data, true);
    }

    /**
     * Replaces each ${name} placeholder with the value stored under that name, ignoring case and surrounding blanks.
     * Missing values become empty text; other values are URL-encoded when {@code encodeURL} is set.
     */
    public static String renderTemplate(String template, Map data, boolean encodeURL) throws UnsupportedEncodingException {
        if (template == null) return null;

        // Use a lookup map to avoid case sensitivity confusion.
        Map lookup = new HashMap();
        // A null map or a null key throws here. Keys equal after trim and uppercasing collide, and
        // the one iterated last wins.
        Set names = data.keySet();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            lookup.put(key.trim().toUpperCase(), data.get(key));
        }

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder builder = new StringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            Object value = lookup.get(name.toUpperCase());
            builder.append(template.substring(lastEnd, matcher.start()));
            String valueText = value == null ? "" : String.valueOf(value);

            if (value != null && encodeURL) valueText = URLEncoder.encode(valueText, "UTF-8");
            builder.append(valueText);
            lastEnd = matcher.end();
        }
        // Copies the text after the last placeholder, or the whole template when none matched.
        builder.append(template.substring(lastEnd, template.length()));
        return builder.toString();
    }

}
