package app.params;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.model.Identifier;
import app.xml.XmlWriter;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Utility for reading and writing {@link ParameterSet} arrays in XML format.
 * Illustrative XML structure includes the following nested elements:<br/>
 * <pre>
 * {@code
 *
 * <parameter-set label="Query Parameters" id="query-either" group="query">
 *     <parameter id="type" group="query" type="Integer">99</parameter>
 *     <parameter id="index-name" group="query" type="STRING_TYPE">(none)</parameter>
 * </parameter-set>
 * }
 * </pre>
 */
public class ParameterXml {

    /**
     * Synchronized on the class, so concurrent reads and writes run one at a time.
     */
    public static synchronized ParameterSet[] read(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities in the parsed document.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // The parser does not support these features.
        }
        // If the features were rejected, parsing continues with the factory's default entity
        // handling.
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        ParameterXml xml = new ParameterXml();
        Element root = doc.getDocumentElement();
        // Uses skipErrors = true: a bad parameter is printed and dropped, and the rest are kept.
        return xml.parseSets(root);
    }

    public static synchronized void write(OutputStream out, ParameterSet[] sets, String rootName) throws IOException, ParserConfigurationException {
        ParameterXml xml = new ParameterXml();
        // Get the document builder:
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.newDocument();
        // rootName becomes the document element; read looks only for parameter-set elements under
        // it.
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        xml.writeSets(root, sets);

        XmlWriter.write(doc, out, "UTF-8", null);
    }

    public ParameterSet[] parseSets(Element element) {
        return parseSets(element, true);
    }

    public ParameterSet[] parseSets(Element element, boolean skipErrors) {
        List elems = XmlWriter.getChildElements(element, "parameter-set");
        int size = elems.size();
        ParameterSet[] sets = new ParameterSet[size];
        for (int i=0; i<size; i++) {
            // Only id and group are read, so the label attribute written by writeSets is not
            // restored. A missing attribute reads as an empty string.
            Identifier id = Identifier.of(((Element) elems.get(i)).getAttribute("id"), ((Element) elems.get(i)).getAttribute("group"));
            sets[i] = new ParameterSet(id);
            List parameterElems = XmlWriter.getChildElements((Element) elems.get(i), "parameter");
            for (int j=0; j<parameterElems.size(); j++) {
                Identifier pid = Identifier.of(((Element) parameterElems.get(j)).getAttribute("id"), ((Element) parameterElems.get(j)).getAttribute("group"));
                try {
                    DataType type = DataTypes.createDataType(((Element) parameterElems.get(j)).getAttribute("type"));
                    // The element text becomes the parameter's value, parsed by the type named in
                    // the type attribute.
                    Object defaultValue = type.parseValue(((Element) parameterElems.get(j)).getTextContent());
                    Parameter p = new Parameter(pid, type, defaultValue);
                    sets[i].addParameter(p);
                } catch (Exception x) {
                    // With skipErrors false, the first failure aborts the whole parse, wrapped in
                    // RuntimeException.
                    if (!skipErrors) throw new RuntimeException(x);
                    x.printStackTrace();
                }
            }
        }
        return sets;
    }

    /**
     * Formats the parameter sets in XML below a DOM element.
     * @param root element that receives one "parameter-set" child per set.
     * @param sets parameter sets to write.
     */
    public synchronized void writeSets(Element root, ParameterSet... sets) {
        // Use the DOM element's document owner to create elements:
        Document doc = root.getOwnerDocument();

        for (ParameterSet set : sets) {
            Element setNode = (Element) root.appendChild(doc.createElement("parameter-set"));
            setNode.setAttribute("group", set.getIdentifier().getGroup());
            setNode.setAttribute("id", set.getIdentifier().getId());
            setNode.setAttribute("label", set.getIdentifier().getLabel());
            // Parameters are written in the set's insertion order.
            Map map = set.getParameterMap();
            Collection params = map.values();
            for (Iterator it=params.iterator(); it.hasNext(); ) {
                Parameter parameter = (Parameter) it.next();

                // Create a <parameter> element for each parameter:
                Element paramNode = (Element) setNode.appendChild(doc.createElement("parameter"));

                // Set the attributes and the serialized value:
                paramNode.setAttribute("group", parameter.getIdentifier().getGroup());
                paramNode.setAttribute("id", parameter.getIdentifier().getId());
                // read passes this name to DataTypes.createDataType, so a round trip needs both to
                // agree; the value text must likewise reparse through parseValue.
                paramNode.setAttribute("type", parameter.getType().typeName());
                paramNode.setTextContent(parameter.getType().serializeValue(parameter.getValue()));
            }
        }
    }

}
