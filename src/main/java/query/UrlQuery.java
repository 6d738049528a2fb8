/*
 * Converts between query strings and maps, percent-decoding keys and values when parsing and
 * encoding them when building.
 */
package query;

import io.socket.global.Global;

import java.util.HashMap;
import java.util.Map;

public class UrlQuery
{
    public static Map parse(String queryString)
    {
        Map map = new HashMap();
        for(String elem : queryString.split("&"))
        {
            // The limit of 2 keeps later = signs in the value, so a=b=c maps a to b=c; a key with
            // no = maps to an empty string.
            String[] pair = elem.split("=", 2);
            // A repeated key keeps its last value, because put overwrites the earlier one.
            map.put(Global.decodeURIComponent(pair[0]), pair.length > 1 ? Global.decodeURIComponent(pair[1]) : "");
        }

        return map;
    }

    public static String build( Map variables)
    {
        StringBuilder builder = new StringBuilder();
        for(Object key : variables.entrySet())
        {
            Map.Entry entry = (Map.Entry) key;
            if( builder.length() > 0)
            {
                builder.append("&");
            }
            // Keys and values are cast to String, so a non-string entry throws ClassCastException.
            builder.append( Global.encodeURIComponent( (String) entry.getKey()));
            builder.append("=");
            builder.append(Global.encodeURIComponent( (String) entry.getValue()));
        }
        return builder.toString();
    }

    private UrlQuery()
    {

    }
}
