package lib.drarivan.datastructure.io.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits CSV lines at a delimiter. A field may start with a quote character and be enclosed in quote characters; inside it the
 * delimiter is plain text and a doubled quote stands for one quote.
 */
public class CsvParser {
    private final char delimiter;
    private final char quote;

    public CsvParser(char delimiter) {
        this(delimiter, '"');
    }

    public CsvParser(char delimiter, char quote) {
        this.delimiter = delimiter;
        this.quote = quote;
    }

    public String[] parseLine(String line) {
        List<String> fields = new ArrayList<>();
        parse(line, fields);
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Fills fields from the text and returns false when the text ends inside a quoted field.
     */
    boolean parse(String text, List<String> fields) {
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == quote && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    field.append(quote);
                    i++;
                } else if (c == quote) {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == quote && field.length() == 0) {
                quoted = true;
            } else if (c == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return !quoted;
    }
}
