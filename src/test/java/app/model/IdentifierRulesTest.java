/*
 * Sets the rules of Identifier and KeyValueMap. An identifier turns into a key of group, colon and
 * id, and parses back from one. A key without a colon parses as an id with no group. Equality and
 * hashing use the id and the group but ignore the label. Identifiers pack into a list string that
 * parses back in order. KeyValueMap keys match regardless of case, and a merge replaces the value
 * stored under an equal key.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IdentifierRulesTest {

    @Test
    public void keyRoundTripAndEqualityIgnoreLabel() {
        Identifier parsed = Identifier.parse("CSV:REQUEST-URL");
        assertEquals("CSV", parsed.getGroup());
        assertEquals("REQUEST-URL", parsed.getId());
        assertEquals("CSV:REQUEST-URL", parsed.toKey());
        // Equality ignores the label, so this holds whether or not the key carries the label
        // "Apple".
        assertEquals(new Identifier("AAPL", "YAHOO", "Apple"), Identifier.parse(new Identifier("AAPL", "YAHOO", "Apple").toKey()));

        Map<Identifier, String> map = new HashMap<>();
        map.put(new Identifier("SMA", "Function", "Simple Moving Average"), "x");
        // A lookup with the unlabelled identifier finds the entry stored with a label, so hashCode
        // and equals both skip the label.
        assertEquals("x", map.get(new Identifier("SMA", "Function")));
        assertFalse(new Identifier("SMA", "Function").equals(new Identifier("SMA", "Other")));

        Identifier noGroup = Identifier.parse("PLAIN");
        assertNull(noGroup.getGroup());
        assertEquals("PLAIN", noGroup.toKey());

        String list = Identifier.appendAll("", Identifier.of("A", "G"), Identifier.of("B", "H"));
        // appendAll on an existing list string extends it; the result parses back as all three
        // identifiers, in insertion order.
        List<Identifier> back = Identifier.parseList(Identifier.appendAll(list, Identifier.of("C", "G")), true);
        assertEquals(Arrays.asList(Identifier.of("A", "G"), Identifier.of("B", "H"), Identifier.of("C", "G")), back);

        Identifier first = Identifier.random(true);
        Identifier second = Identifier.random(true);
        // Two random identifiers made one after the other compare in creation order, so the first
        // sorts before the second.
        assertTrue(first.compareIdentifiers(second) < 0);
    }

    @Test
    public void keyValueMapKeysIgnoreCase() {
        KeyValueMap map = new KeyValueMap();
        map.put("symbol", "BTC");
        assertTrue(map.containsKey("SYMBOL"));
        assertEquals("BTC", map.getValue("Symbol"));
        assertEquals("USD", map.getValueOrDefault("fiat_currency", "USD"));

        KeyValueMap other = new KeyValueMap();
        other.put("SYMBOL", "ETH");
        map.mergeAll(other);
        assertEquals("ETH", map.getValue("symbol"));
        // The size is 1 after the merge: "symbol" and "SYMBOL" are one key, so the merge overwrote
        // the value.
        assertEquals(1, map.asMap().size());
        assertEquals("ETH", map.asMap().get("sYmBoL"));
    }
}
