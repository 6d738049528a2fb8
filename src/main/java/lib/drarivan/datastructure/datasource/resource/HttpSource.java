/*
 * Fetches CSV or JSON data over HTTP, using URL and header settings stored as parameters in a
 * ParameterContainer. CsvSource and JsonSource register their settings when they are constructed.
 * At read time they take the current values and pass them to openConnection, which fills the URL
 * and header templates from a data map and sets a User-Agent plus any headers given as JSON. A CSV
 * response is wrapped in a CsvReader with its leading lines skipped. A JSON response is read into
 * one string, optionally unwrapped from a JSONP callback, and narrowed to an array or object by a
 * slash-separated path; postJson reuses openConnection to send a JSON body.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.template.TemplateEngine;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.datatype.ColumnType;
import lib.drarivan.datastructure.io.csv.CsvParser;
import lib.drarivan.datastructure.io.csv.CsvReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSource {

    /**
     * Registers the delimiter and skip-count parameters under the "CSV" group; a subclass adds its
     * request parameters to the same container.
     */
    public static class CsvSettings {

        /**
         * Choices offered for the delimiter parameter; its default ',' is the first of them.
         */
        public static final Object[] DELIMITERS = new Object[]{',', ';', '\t'};

        protected ParameterContainer properties;
        public Parameter delimiter;
        public Parameter skipLines;

        /**
         * The parameters are added to the container during construction, and skipLines starts at
         * 0, which means no lines are skipped.
         */
        public CsvSettings(final ParameterContainer properties) {
            this.properties = properties;
            properties.setParameterName("CSV", "CSV-Request Properties");
            delimiter = properties.addParameter("CSV:DELIMITER", "Delimiter", ColumnType.charType, ',', DELIMITERS);
            skipLines = properties.addParameter("CSV:SKIP-LINES", "Skip first lines", ColumnType.shortType, 0L);
        }

        /**
         * Builds a parser from the delimiter value read at call time, with a double quote as the
         * quote character.
         */
        public CsvParser createFormat() {
            return new CsvParser(delimiter.getCharacter(), '"');
        }

    }

    /**
     * Adds the request URL and header parameters, both starting as null; a null or blank URL makes
     * openConnection throw an IOException.
     */
    public static class CsvSource extends CsvSettings {

        public Parameter requestUrl;
        public Parameter requestHeader;

        public CsvSource(final ParameterContainer properties) {
            super(properties);
            requestUrl = properties.addParameter("CSV:REQUEST-URL", "Provider URL", ColumnType.textType, null);
            requestHeader = properties.addParameter("CSV:REQUEST-HEADER", "HTTP-Header as JSON-Object", ColumnType.textType, null);
        }

        /**
         * Opens the connection, wraps the response body in a CsvReader and reads past the
         * configured number of leading lines before returning. The data map fills the URL and
         * header templates, and a null map uses them as written.
         */
        public CsvReader readCsv(final Map data) throws IOException, JSONException {
            final URLConnection connection = openConnection(requestUrl.getStringOrNull(), data, requestHeader.getStringOrNull());
            final CsvParser format = new CsvParser(delimiter.getCharacter());
            // On success the stream stays open because the returned reader reads from it; only the
            // failure path below closes it.
            final InputStream in = connection.getInputStream();
            try {
                final CsvReader reader = new CsvReader(format, in);
                // Example: with skipLines 2 the loop runs for i = 1 and i = 2 and discards two
                // lines; with 0 it does not run.
                for (int i = 1; i <= skipLines.getInteger().intValue(); i++) {
                    reader.readLine();
                }
                return reader;
            } catch (IOException | RuntimeException e) {
                try {
                    in.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
        }

    }

    /**
     * Has no superclass and registers the array path, the JSONP flag, the URL and the header under
     * the "JSON" group.
     */
    public static class JsonSource {

        private ParameterContainer properties;
        public Parameter jsonpFormat;
        public Parameter arrayPath;
        public Parameter requestUrl;
        public Parameter requestHeader;

        public JsonSource(final ParameterContainer properties) {
            this.properties = properties;
            properties.setParameterName("JSON", "JSON-Request Properties");
            this.arrayPath = properties.addParameter("JSON:JSON-ARRAY", "JSON-Array-Element", ColumnType.textType, null);
            this.jsonpFormat = properties.addParameter("JSON:JSONP-FORMAT", "JSONP Format", ColumnType.bigDecimalType, Boolean.FALSE);
            this.requestUrl = properties.addParameter("JSON:REQUEST-URL", "Provider URL", ColumnType.textType, null);
            this.requestHeader = properties.addParameter("JSON:REQUEST-HEADER", "HTTP-Header as JSON-Object", ColumnType.textType, null);
        }

        /**
         * A blank path, or a path whose last key is absent, makes extractValue return null, so the
         * whole text is parsed as an array. FileNotFoundException is thrown only when the path
         * finds a value that is not an array.
         */
        public static JSONArray parseJsonArray(final String json, final String arrayPath) throws FileNotFoundException, JSONException {
            final Object at = extractValue(json, arrayPath);
            if (at == null) {
                return new JSONArray(json);
            } else if (at instanceof JSONArray) {
                return (JSONArray) at;
            } else {
                throw new FileNotFoundException("JSON-Array '" + arrayPath + "' not found in JSON: " + json);
            }
        }

        /**
         * Applies the same decision as parseJsonArray to an object that is already parsed, and
         * reparses the object's string form when the path finds nothing.
         */
        public static JSONArray getJsonArray(final JSONObject json, final String arrayPath) throws FileNotFoundException, JSONException {
            final Object at = getValueAt(json, arrayPath);
            if (at == null) {
                return new JSONArray(json.toString());
            } else if (at instanceof JSONArray) {
                return (JSONArray) at;
            } else {
                throw new FileNotFoundException("JSON-Array '" + arrayPath + "' not found in JSON: " + json.toString());
            }
        }

        /**
         * A null or blank path returns null without parsing; otherwise the text must be a JSON
         * object, or the constructor throws JSONException.
         */
        public static Object extractValue(final String json, final String path) throws JSONException {
            if (path == null || path.trim().isEmpty()) {
                return null;
            } else {
                return getValueAt(new JSONObject(json), path);
            }
        }

        /**
         * Resolves strictly: a missing intermediate key makes get throw JSONException instead of
         * returning null.
         */
        public static Object getValueAt(final JSONObject parent, final String path) throws JSONException {
            return resolvePath(parent, path, false);
        }

        // Follows a slash-separated path; where a step is an array, its first element is used.
        public static Object resolvePath(JSONObject parent, final String path, final boolean nullIfMissing) throws JSONException {
            // Example: path "data/items" on {"data":[{"items":[1]}]} moves into the first object
            // of "data", and the last step returns [1]. An empty array at a middle step makes
            // getJSONObject(0) throw.
            final String[] subpaths = path.split("\\/");
            for (int i = 0; i < subpaths.length; i++) {
                if (i == subpaths.length - 1) {
                    // The last step returns null for a missing key even when nullIfMissing is
                    // false.
                    return parent.has(subpaths[i]) ? parent.get(subpaths[i]) : null;
                } else {
                    if (nullIfMissing && !parent.has(subpaths[i])) {
                        return null;
                    } else if (parent.get(subpaths[i]) instanceof JSONArray) {
                        parent = parent.getJSONArray(subpaths[i]).getJSONObject(0);
                    } else {
                        parent = parent.getJSONObject(subpaths[i]);
                    }
                }
            }
            // Reached only when split yields no segments, as for a path made only of slashes.
            return null;
        }

        /**
         * An array found at the path is narrowed to its first element, which must be a JSONObject;
         * a blank path or a missing last key parses the whole text as an object.
         */
        public static JSONObject parseJsonObject(final String json, final String arrayPath) throws FileNotFoundException, JSONException {
            Object at = extractValue(json, arrayPath);
            if (at == null) {
                return new JSONObject(json);
            } else {
                if (at instanceof JSONArray) {
                    at = ((JSONArray) at).get(0);
                }
                if (at instanceof JSONObject) {
                    return (JSONObject) at;
                } else {
                    throw new FileNotFoundException("JSON-Object '" + arrayPath + "' not found in JSON: " + json);
                }
            }
        }

        /**
         * The caller receives the open stream and is responsible for closing it.
         */
        public static InputStream openStream(final String requestUrl, final String requestHeader, final Map data) throws IOException, JSONException {
            return openConnection(requestUrl, data, requestHeader).getInputStream();
        }

        /**
         * The whole body is read into one string before any JSONP stripping or parsing.
         */
        public static String fetchText(final String requestUrl, final String requestHeader, final boolean fromJsonp, final Map data) throws IOException, JSONException {
            final String resultString = UrlFetcher.readStream(openStream(requestUrl, requestHeader, data));
            return fromJsonp ? stripCallback(resultString) : resultString;
        }

        // Removes a JSONP callback wrapper, keeping the text between the first '(' and the last ')'.
        public static String stripCallback(final String s) {
            String resultString = s;
            int start = resultString.indexOf("(");
            int end = resultString.lastIndexOf(")");
            if (start >= 0 && end >= 0 && start < end) {
                resultString = resultString.substring(start + 1, end);
            }
            return resultString;
        }

        /**
         * The array path parameter is read on each call, so a changed setting applies to the next
         * read.
         */
        public JSONArray readJsonArray(final Map data) throws IOException, JSONException {
            final String arrayStr = arrayPath.getStringOrNull();
            return parseJsonArray(fetchJson(data), arrayStr);
        }

        public JSONObject readJsonObject(final Map data) throws IOException, JSONException {
            final String arrayStr = arrayPath.getStringOrNull();
            return parseJsonObject(fetchJson(data), arrayStr);
        }

        /**
         * The JSONP flag parameter decides whether the callback wrapper is stripped.
         */
        public String fetchJson(final Map data) throws IOException, JSONException {
            return fetchText(requestUrl.getStringOrNull(), requestHeader.getStringOrNull(), jsonpFormat.getBoolean(), data);
        }

    }

    /**
     * Throws before any network work when the URL template is null or blank. With a null data map
     * the URL and header are used as written; otherwise both are rendered from the map first.
     */
    public static URLConnection openConnection(final String urlStr, final Map data, final String requestHeader) throws IOException, JSONException {
        if (urlStr == null || urlStr.trim().isEmpty()) {
            throw new IOException("Request URL is empty.");
        }
        final String url = data == null ? urlStr : TemplateEngine.renderTemplate(urlStr, data, true);
        final String reqHeader = data == null ? requestHeader : TemplateEngine.renderTemplate(requestHeader, data, false);
        System.out.println("Connecting to '" + url + ".");
        // The rendered URL passes through UrlFetcher.mapUrl before it is opened; openConnection
        // does not connect yet, so request properties can still be set.
        final URLConnection connection = new URL(app.template.UrlFetcher.mapUrl(url)).openConnection();
        // The major version is drawn from 90 to 109 on each call, so repeated requests may send
        // different agent strings.
        final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                + ThreadLocalRandom.current().nextInt(90, 110)
                + ".0.0.0 Safari/537.36";
        connection.setRequestProperty("User-Agent", userAgent);
        // Each key of the header JSON becomes a request property, with its value converted by
        // String.valueOf. Because setRequestProperty replaces earlier values, a "User-Agent" key
        // overrides the generated one, and invalid JSON throws JSONException.
        if (reqHeader != null && !reqHeader.trim().isEmpty()) {
            final JSONObject json = new JSONObject(reqHeader);
            for (Object key : json.keySet()) {
                final String keyStr = String.valueOf(key);
                connection.setRequestProperty(keyStr, String.valueOf(json.get(keyStr)));
            }
            return connection;
        } else {
            return connection;
        }
    }

    /**
     * Opens the connection through openConnection and sends the payload as a fixed-length UTF-8
     * POST body, leaving the response for the caller to read. Any failure, including a checked
     * IOException or a ClassCastException for a non-HTTP URL, is rethrown unchanged.
     */
    public static URLConnection postJson(final String requestUrl, final Map data, final String requestHeader, final String jsonPayload) {
        try {
            URLConnection connection = openConnection(requestUrl, data, requestHeader);
            byte[] out = jsonPayload.getBytes(StandardCharsets.UTF_8);
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The method, output flag and fixed length must all be set before connect, because
            // HttpURLConnection rejects these changes once it is connected.
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // The length is the byte count of the encoded payload, not its character count, so
            // multi-byte UTF-8 characters are counted correctly.
            http.setFixedLengthStreamingMode(out.length);
            connection.connect();
            // Closing the stream in try-with-resources finishes the body even if the write fails.
            try (OutputStream os = http.getOutputStream()) {
                os.write(out);
            }
            return connection;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At the call site the generic T is inferred as RuntimeException, so the compiler accepts
        // a checked throwable; the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Example: ["a","b","c"] joined with "," gives "a,b,c", and an empty array gives "".
     */
    public static String join(final String[] args, final String str) {
        String result = "";
        for (int i = 0; i < args.length; i++) {
            result += args[i] + (i < args.length - 1 ? str : "");
        }
        return result;
    }

}
