/*
 * Checks CsvParser on single lines and CsvReader on streams and readers. A quoted field keeps its
 * separators and newlines, a doubled quote inside quotes becomes one quote, and a trailing
 * separator adds an empty last field. The reader can skip a raw line with readLine before reading
 * rows, and readRow returns null once input is used up.
 */
package lib.drarivan.datastructure.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import lib.drarivan.datastructure.io.csv.CsvParser;
import lib.drarivan.datastructure.io.csv.CsvReader;

import org.junit.Test;

public class CsvReadingTest {

    @Test
    public void quotesSeparatorsAndHeader() throws Exception {
        CsvParser comma = new CsvParser(',');
        // The trailing comma yields a fourth, empty field; each "" inside quotes becomes a single
        // ".
        assertArrayEquals(new String[] { "a", "b, c", "say \"hi\"", "" }, comma.parseLine("a,\"b, c\",\"say \"\"hi\"\"\","));
        assertArrayEquals(new String[] { "1;2", "3" }, new CsvParser(';').parseLine("\"1;2\";3"));

        String text = "skip me\nDate,Close\n2024-01-02,\"1,5\"\n";
        CsvReader reader = new CsvReader(comma, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // readLine drops 'skip me' unparsed, so the next readRow returns the header.
        reader.readLine();
        assertArrayEquals(new String[] { "Date", "Close" }, reader.readRow());
        assertArrayEquals(new String[] { "2024-01-02", "1,5" }, reader.readRow());
        assertNull(reader.readRow());

        // This constructor takes a Reader, separator and quote character; the quoted NOTE value
        // holds a newline yet is read as part of one row.
        CsvReader series = new CsvReader(new StringReader("\"TIME\";\"NOTE\"\n\"t1\";\"two\nlines\"\n"), ';', '"');
        assertFalse(series.isEndOfInput());
        assertArrayEquals(new String[] { "TIME", "NOTE" }, series.readRow());
        assertArrayEquals(new String[] { "t1", "two\nlines" }, series.readRow());
        // isEndOfInput turns true once the last row is read, before any readRow returns null.
        assertTrue(series.isEndOfInput());
    }
}
