/*
 * Maps the four Identifier fields to the XML attributes id, group, label and description and back,
 * and keeps every other attribute in a KeyValueMap. Reading turns an empty or missing attribute
 * into null and writing skips null fields, so a null field round-trips as an absent attribute.
 * readAttributes and writeAttributes leave the four identifier names alone, so both kinds of
 * attribute can share one element without overwriting each other. parseStream is a SAX pass that
 * ends at the first start tag, giving a file's header without parsing the rest.
 */
package app.model;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParserFactory;

import lib.drarivan.datastructure.io.file.FileSerializer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes identifiers and attributes as XML attributes (id, group, label, description).
 */
public class IdentifierListIo {
    /**
     * The order must match the values array in writeIdentifier, which pairs names and fields by
     * index.
     */
    private static final String[] IDENTIFIER_ATTRIBUTES = { "id", "group", "label", "description" };

    public static Identifier readIdentifier(Element element) {
        // getAttribute returns "" for an absent attribute, and attribute() maps "" to null, so
        // absent and empty read the same.
        return new Identifier(attribute(element.getAttribute("id")), attribute(element.getAttribute("group")),
                attribute(element.getAttribute("label")), attribute(element.getAttribute("description")));
    }

    public static void writeIdentifier(Element element, Identifier identifier) {
        String[] values = { identifier.getId(), identifier.getGroup(), identifier.getLabel(), identifier.getDescription() };
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null)
                element.setAttribute(IDENTIFIER_ATTRIBUTES[i], values[i]);
        }
    }

    /**
     * Every attribute of the element except those of the identifier.
     */
    public static KeyValueMap readAttributes(Element element) {
        KeyValueMap attributes = new KeyValueMap();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // The match is exact and case-sensitive: "ID" is kept as an ordinary attribute while
            // "id" is skipped.
            if (!isIdentifierAttribute(node.getNodeName()))
                attributes.put(node.getNodeName(), node.getNodeValue());
        }
        return attributes;
    }

    public static void writeAttributes(Element element, KeyValueMap attributes) {
        if (attributes == null)
            return;
        for (java.util.Map.Entry<String, String> entry : attributes.asMap().entrySet()) {
            // Null values and the four identifier names are skipped, so these attributes cannot
            // replace the identifier that writeIdentifier put on the element.
            if (!isIdentifierAttribute(entry.getKey()) && entry.getValue() != null)
                element.setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads only the root element: its identifier and all its attributes. Returns null when the
     * root is not rootTag or the stream cannot be read.
     */
    public static FileSerializer.DefaultFileHeader parseStream(URI uri, InputStream input, String rootTag) {
        // A one-element array lets the anonymous handler hand its result out, since it may only
        // use effectively final locals.
        final FileSerializer.DefaultFileHeader[] header = new FileSerializer.DefaultFileHeader[1];
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // External entities resolve to empty input, so the header pass reads nothing
                    // beyond this stream.
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
                    // The first element reached is the root; when its name is not rootTag,
                    // header[0] stays null.
                    if (qName.equals(rootTag)) {
                        header[0] = new FileSerializer.DefaultFileHeader(new Identifier(attribute(attributes.getValue("id")),
                                attribute(attributes.getValue("group")), attribute(attributes.getValue("label")),
                                attribute(attributes.getValue("description"))));
                        // Unlike readAttributes, the header keeps every root attribute, the
                        // identifier names included.
                        for (int i = 0; i < attributes.getLength(); i++)
                            header[0].getAttributes().put(attributes.getQName(i), attributes.getValue(i));
                    }
                    // Thrown for the first element whatever its name, so parsing ends right after
                    // the root's start tag.
                    throw new StopParsing();
                }
            });
        } catch (StopParsing stop) {
            // the root element has been read
        } catch (Exception ex) {
            // Malformed XML or a read failure is printed and the caller gets null, since the root
            // was never reached.
            ex.printStackTrace();
        }
        return header[0];
    }

    private static boolean isIdentifierAttribute(String name) {
        for (String attribute : IDENTIFIER_ATTRIBUTES) {
            if (attribute.equals(name))
                return true;
        }
        return false;
    }

    private static String attribute(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Extends SAXException so the handler may throw it, and its own catch, placed before the
     * general one, tells the planned stop apart from real errors.
     */
    private static class StopParsing extends SAXException {
    }
}
