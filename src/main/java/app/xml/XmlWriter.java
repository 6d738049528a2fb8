package app.xml;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: child elements, attributes, and writing a document.
 */
public class XmlWriter {

    /**
     * The direct child elements, in document order.
     */
    public static List<Element> getChildElements(Element parent) {
        return getChildElements(parent, null);
    }

    /**
     * The direct child elements named tag (all of them when tag is null), in document order.
     */
    public static List<Element> getChildElements(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName())))
                elements.add((Element) node);
        }
        return elements;
    }

    /**
     * The attribute as a long, or defaultValue when it is missing or blank.
     */
    public static long getLongAttribute(Element element, String name, long defaultValue) {
        String value = element.getAttribute(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * Writes the document, indented, in the given encoding; the stream is not closed. A non-null
     * doctypeSystem is written as the document type.
     */
    public static void write(Document document, OutputStream output, String encoding, String doctypeSystem) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            if (doctypeSystem != null)
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctypeSystem);
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
