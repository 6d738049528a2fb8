package app.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlFetcher {

    /**
     * The host setting: "host=base" pairs separated by commas or blanks, e.g.
     * "streamer.example=http://localhost:9001, *=http://localhost:9000". A URL on a listed host gets that base in
     * place of its scheme and host; "*" takes every other host, keeping the host as the first path segment
     * ("https://a.example/x?y" becomes "http://localhost:9000/a.example/x?y"). Null or empty leaves the real hosts.
     * The app's own billing hosts are never mapped: no setting may answer its purchase checks.
     */
    private static volatile String hostMapping;

    private static final List<String> BILLING_HOSTS = Arrays.asList("billing.example", "billing-api.example");

    private static final Pattern URL_HOST = Pattern.compile("(?i)^[a-z][a-z0-9+.-]*://([^/:?#]+)(:\\d+)?(.*)$", Pattern.DOTALL);

    public static void setHostMapping(String mapping) {
        hostMapping = mapping;
    }

    public static String getHostMapping() {
        return hostMapping;
    }

    /**
     * Applies the host setting to a URL about to be opened; URLs already on a mapped base stay as they are.
     */
    public static String mapUrl(String url) {
        String mapping = hostMapping;
        if (url == null || mapping == null || mapping.trim().isEmpty()) return url;
        Matcher m = URL_HOST.matcher(url);
        if (!m.matches()) return url;
        String host = m.group(1).toLowerCase(Locale.ROOT);
        if (BILLING_HOSTS.contains(host)) return url;
        String rest = m.group(3).startsWith("/") ? m.group(3) : "/" + m.group(3);
        String wildcard = null;
        for (String pair : mapping.trim().split("[,\\s]+")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String base = pair.substring(eq + 1).replaceAll("/+$", "");
            if (url.startsWith(base + "/") || url.equals(base)) return url;
            String key = pair.substring(0, eq).toLowerCase(Locale.ROOT);
            if (key.equals(host)) return base + rest;
            if (key.equals("*")) wildcard = base;
        }
        return wildcard == null ? url : wildcard + "/" + host + rest;
    }

    /**
     * Reads text from an input stream and closes the stream afterwards.
     */
    public static String readStream(InputStream stream) throws IOException {
        // Uses the platform default charset and ends every line, the last one included, with "\n";
        // an empty stream gives "".
        try {
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
            StringBuffer text = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            reader.close();
            return text.toString();
        } finally {
            // Closes the stream even when reading throws.
            stream.close();
        }
    }

    public static String fetchUrl(String url, int timeout) throws IOException {
        URLConnection con = new URL(mapUrl(url)).openConnection();
        // timeout is in seconds and bounds only connecting: 5 gives 5000 ms.
        con.setConnectTimeout(timeout * 1000);
        return readStream(con.getInputStream());
    }
}
