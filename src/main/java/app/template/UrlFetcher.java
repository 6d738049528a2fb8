package app.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLConnection;

public class UrlFetcher {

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
        URLConnection con = new URL(url).openConnection();
        // timeout is in seconds and bounds only connecting: 5 gives 5000 ms.
        con.setConnectTimeout(timeout * 1000);
        return readStream(con.getInputStream());
    }
}
