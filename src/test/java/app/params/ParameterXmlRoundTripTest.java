/*
 * Checks that a parameter of every registered data type survives two storage paths. sampleSet
 * makes one parameter per type name in the registry, using the value samples gives for that name.
 * The first test writes the set through ParameterXml and reads it back. The second stores
 * configuration groups holding the set in a file repository in a temporary folder. It then reopens
 * the folder, lists the stored groups and loads one. Values are compared through each type's
 * serializeValue, so arrays and other values without value equality compare by their text.
 */
package app.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.config.XmlConfigSerializer;
import app.model.Identifier;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer;
import time.DateRange;
import time.Periodicity;
import time.TimeUnit;

import org.junit.Test;

public class ParameterXmlRoundTripTest {

    /** A value of every registered type; OBJECT holds arbitrary objects and never parses. */
    private static Map<String, Object> samples() {
        // Keys are the type names from the data type registry, so each registered type except
        // OBJECT needs an entry here.
        Map<String, Object> values = new HashMap<>();
        values.put("TIME", new Date(1700000000000L));
        values.put("TIME-RANGE", new DateRange(new Date(1600000000000L), new Date(1700000000000L)));
        values.put("TIME-PERIODICITY", new Periodicity(TimeUnit.Minute, 5));
        values.put("LONG", 42L);
        values.put("DOUBLE", 2.5);
        values.put("MONEY", 1234.5);
        values.put("PERCENT", 0.125);
        values.put("PERCENT-RISK", 0.05);
        // Built by parsing, so the sample is exactly what this type makes from text.
        values.put("DOUBLE-RC", DataTypes.fractionType.parseValue(">=1.5"));
        values.put("CURRENCY-AMOUNT", new CurrencyAmount(10.5, "EUR"));
        values.put("EXCHANGE-RATE", new ExchangeRate(1.1, "EUR", "USD"));
        values.put("CHAR", ';');
        // Angle brackets, an ampersand and quotes must pass the XML escaping and come back
        // unchanged.
        values.put("STRING", "a <b> & \"c\"");
        // The semicolon inside the first element checks that the array keeps its element
        // boundaries.
        values.put("STRING-ARRAY", new String[] { "x;y", "z" });
        values.put("BOOLEAN", Boolean.TRUE);
        values.put("STROKE", new Stroke(2f));
        values.put("COLOR", new Color2(10, 20, 30));
        values.put("FONT", new Font("sans-serif", "bold", 12f));
        values.put("LOCALE", Locale.GERMANY);
        values.put("CURRENCY", "CHF");
        values.put("IDENTIFIER", new Identifier("AAPL", "YAHOO"));
        values.put("DATASET-IDENTIFIER", new Identifier("BTC", "CRYPTO COMPARE"));
        values.put("VECTOR", new double[] { 1.0, -2.5 });
        return values;
    }

    private static ParameterSet sampleSet() throws Exception {
        ParameterSet set = new ParameterSet(Identifier.of("ALL", "TEST"));
        Map<String, Object> values = samples();
        // Iterating the registry means a newly registered type fails the assertNotNull below until
        // a sample is added for it.
        for (Object name : DataTypes.dataTypeRegistry().keySet()) {
            if (name.equals("OBJECT"))
                continue;
            DataType type = DataTypes.createDataType((String) name);
            assertNotNull("no sample for " + name, values.get(name));
            set.addParameter(new Parameter(Identifier.of((String) name, "TEST"), type, values.get(name)));
        }
        return set;
    }

    private static void assertSameValues(ParameterSet expected, ParameterSet actual) {
        // Equal counts, plus a match for each expected parameter, mean no parameter was lost or
        // added.
        assertEquals(expected.getParameters().length, actual.getParameters().length);
        for (Parameter p : expected.getParameters()) {
            Parameter q = actual.getParameter(p.getIdentifier());
            assertNotNull(p.getIdentifier().getId(), q);
            assertEquals(p.getIdentifier().getId(), p.getType().typeName(), q.getType().typeName());
            // Type names and serialized text are compared instead of the values, so arrays and
            // objects without equals still compare by content.
            assertEquals(p.getIdentifier().getId(), p.getType().serializeValue(p.getValue()), q.getType().serializeValue(q.getValue()));
        }
    }

    @Test
    public void configFileReadsBackEveryType() throws Exception {
        ParameterSet set = sampleSet();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ParameterXml.write(out, new ParameterSet[] { set }, "root");
        ParameterSet[] back = ParameterXml.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, back.length);
        assertSameValues(set, back[0]);
        // Also compared element by element; the cast itself confirms the value read back is a real
        // String array.
        assertArrayEquals((String[]) set.getParameter(Identifier.of("STRING-ARRAY", "TEST")).getValue(),
                (String[]) back[0].getParameter(Identifier.of("STRING-ARRAY", "TEST")).getValue());
    }

    /**
     * A minimal group type; the types map passed to XmlConfigSerializer ties its name to this
     * class, so stored files can be rebuilt as it.
     */
    public static class TestGroup extends ConfigGroup.BaseConfigGroup {
        public TestGroup() {
            super("TEST-GROUP");
        }
    }

    public static class TestNode extends ConfigNode.BaseConfigNode {
        public TestNode() {
            super("TEST-NODE");
        }
    }

    @Test
    public void configGroupsStoredLoadedAndListedInRepository() throws Exception {
        Map<String, Class<? extends ConfigNode>> types = new HashMap<>();
        types.put("TEST-GROUP", TestGroup.class);
        types.put("TEST-NODE", TestNode.class);
        // A fresh temporary folder, so each run starts with an empty repository.
        File dir = Files.createTempDirectory("repo").toFile();
        FileRepository repository = new FileRepository(dir, "cfg", new XmlConfigSerializer(types));

        TestGroup group = new TestGroup();
        group.setIdentifier(new Identifier("LIST1", "WATCH", "My List"));
        TestNode node = new TestNode();
        node.setIdentifier(new Identifier("AAPL", "YAHOO", "Apple"));
        node.getAttributes().put("country", "us");
        node.addSets(new ParameterSet[] { sampleSet() });
        group.addChild(node);
        repository.store(group);
        TestGroup other = new TestGroup();
        other.setIdentifier(Identifier.of("LIST2", "WATCH"));
        repository.store(other);

        // A second repository on the same folder can see only what was written to disk; reload
        // fills its list of headers.
        FileRepository reopened = new FileRepository(dir, "cfg", new XmlConfigSerializer(types));
        reopened.reload();
        FileSerializer.FileHeader[] headers = reopened.getAllHeaders();
        assertEquals(2, headers.length);
        // The header keeps the label "My List", even though the identifier compared here has none
        // and equality ignores labels.
        assertEquals(Identifier.of("LIST1", "WATCH"), headers[0].getIdentifier());
        assertEquals("My List", headers[0].getIdentifier().getLabel());

        TestGroup loaded = (TestGroup) reopened.load(Identifier.of("LIST1", "WATCH"));
        assertEquals(1, loaded.childCount());
        ConfigNode child = loaded.getChild(0);
        assertEquals(new Identifier("AAPL", "YAHOO"), child.getIdentifier());
        // Stored as "country" and read as "COUNTRY": node attribute keys ignore case.
        assertEquals("us", child.getAttributes().getValue("COUNTRY"));
        assertSameValues(sampleSet(), child.getSets()[0]);
        // An identifier that was never stored reports a file size of 0.
        assertEquals(0L, reopened.getFileSize(Identifier.of("NONE", "WATCH")));
    }
}
