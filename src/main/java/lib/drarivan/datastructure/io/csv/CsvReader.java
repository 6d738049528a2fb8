package lib.drarivan.datastructure.io.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV rows line by line; a quoted field may span lines.
 */
public class CsvReader implements Closeable {
    private final BufferedReader reader;
    private final CsvParser parser;

    public CsvReader(CsvParser parser, InputStream input) {
        this.parser = parser;
        this.reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    public CsvReader(Reader input, char delimiter, char quote) {
        this.parser = new CsvParser(delimiter, quote);
        this.reader = new BufferedReader(input);
    }

    /**
     * The next line as it stands, or null at the end.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * The fields of the next row, or null at the end. A blank line gives one empty field.
     */
    public String[] readRow() throws IOException {
        String line = reader.readLine();
        if (line == null)
            return null;
        List<String> fields = new ArrayList<>();
        while (!parser.parse(line, fields)) {
            String next = reader.readLine();
            if (next == null)
                break;
            line = line + "\n" + next;
            fields.clear();
        }
        return fields.toArray(new String[fields.size()]);
    }

    public boolean isEndOfInput() throws IOException {
        reader.mark(1);
        boolean end = reader.read() < 0;
        reader.reset();
        return end;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
