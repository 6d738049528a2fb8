/*
 * Converts config node trees to and from XML, using "object" elements for plain nodes and
 * "object-group" elements for groups. Reading parses the stream into a DOM with external entities
 * resolved to empty input, then walks it recursively. Each element's type attribute picks a class
 * from the types map, which is instantiated and filled with identifier, attributes, parameter sets
 * and any "variables" sub-elements. A group's child elements are parsed through a single-thread
 * executor and re-attached in document order. Writing mirrors this with appendNode, which recurses
 * over variables and then over children.
 */
package app.config;

import app.model.BlockXmlCodec;
import app.model.Identifiable;
import app.model.IdentifierListIo;
import app.params.ParameterXml;

import app.xml.XmlWriter;

import lib.drarivan.datastructure.io.file.FileSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlConfigSerializer implements FileSerializer {
	private BlockXmlCodec converter = new BlockXmlCodec();    
	private ParameterXml ruleParser = new ParameterXml();
	
	/**
	 * When true, an element whose type is unmapped yields null and its caller drops it. When
	 * false, such an element throws a RuntimeException.
	 */
	private boolean skipUnmapped;
	/**
	 * Maps a type attribute value to a class. Each class must implement ConfigNode and be
	 * instantiable through a no-argument constructor.
	 */
	private Map types;
	
	public XmlConfigSerializer(Map<String, ? extends Class<?>> types) {
		this(types, false);
	}
	
	public XmlConfigSerializer(Map<String, ? extends Class<?>> types, boolean skipUnmapped) {
		this.types = types;
		this.skipUnmapped = skipUnmapped;
	}

	/**
	 * Callable body for parseAll; its checked exceptions surface from Future.get wrapped in
	 * ExecutionException.
	 */
	private ConfigNode readElement(final Element elem) throws IllegalAccessException, InstantiationException, InterruptedException, ExecutionException {
        return parseNode(elem);
    }

    /**
     * Element names are matched ignoring case. Any element that is neither "object" nor
     * "object-group", including "variables", returns null.
     */
    private ConfigNode parseNode(Element elem) throws IllegalAccessException, InstantiationException, InterruptedException, ExecutionException {
        ConfigNode child = null;

        if (elem.getNodeName().equalsIgnoreCase("object")) {
            Class clss = (Class) types.get(elem.getAttribute("type"));

            // an unmapped node type is either skipped or rejected
            if (clss == null && skipUnmapped) {
                return null;
            }
            else if (clss == null) {
                throw new RuntimeException("Type '" + elem.getAttribute("type") + "' is not mapped.");
            }

            // Class.newInstance needs an accessible no-argument constructor, otherwise
            // InstantiationException or IllegalAccessException is thrown.
            ConfigNode node = (ConfigNode) clss.newInstance();
            node.setIdentifier(IdentifierListIo.readIdentifier(elem));
            node.setAttributes(IdentifierListIo.readAttributes(elem));
            node.addSets(ruleParser.parseSets(elem));

            // Only child elements named "variables" have an effect here; readVariables ignores all
            // others.
            List<Element> list = XmlWriter.getChildElements(elem);

            // parse all the variables
            for (Element e : list) {
                readVariables(node, e);
            }

            child = node;
        }
        else if (elem.getNodeName().equalsIgnoreCase("object-group")) {
            Class clss = (Class) types.get(elem.getAttribute("type"));

            // an unmapped node type is either skipped or rejected
            if (clss == null && skipUnmapped) {
                return null;
            }
            else if (clss == null) {
                throw new RuntimeException("Type '" + elem.getAttribute("type") + "' is not mapped.");
            }

            ConfigNode node = (ConfigNode) clss.newInstance();

            if (!(node instanceof ConfigGroup)) {
                throw new RuntimeException("Type '" + elem.getAttribute("type") + "' is not a group.");
            }

            ConfigGroup group = (ConfigGroup) node;

            group.setIdentifier(IdentifierListIo.readIdentifier(elem));
            group.setAttributes(IdentifierListIo.readAttributes(elem));
            group.addSets(ruleParser.parseSets(elem));

            // Every child element is parsed, including the "variables" one. That element returns
            // null and is not added, but readVariables then reads it at the same index. Example:
            // [variables, object A, object B] gives nodes [null, A, B], so A and B are added and
            // the variables come from index 0.
            List<Element> children = XmlWriter.getChildElements(elem);

            // read children
            ConfigNode[] nodes = parseAll(children);

            for (int i=0; i<nodes.length; i++) {
                ConfigNode child2 = nodes[i];

                if (child2 != null)
                    group.addChild(child2);
                // Works because parseAll returns exactly one slot per element, in list order.
                readVariables(node, (Element) children.get(i));
            }

            child = group;
        }

        return child;
    }

    /**
     * Each variable element's children are parsed and stored under its name attribute. When a
     * variable holds several elements, later ones overwrite earlier ones under the same normalised
     * tag.
     */
    private void readVariables(ConfigNode node, Element elem) throws IllegalAccessException, InstantiationException, InterruptedException, ExecutionException {
        if (elem.getNodeName().equalsIgnoreCase("variables")) {
            List<Element> list = XmlWriter.getChildElements(elem, "variable");

            for (Element e : list) {
                String tag = e.getAttribute("name");
                List<Element> children = XmlWriter.getChildElements(e);

                for (Element e2 : children) {
                    ConfigNode child = parseNode(e2);

                    if (child != null) {
                        node.putVariable(tag, child);
                    }
                }
            }
        }
    }

	@Override
	public FileSerializer.FileHeader readHeader(URI uri, InputStream in) {
		// Delegates header parsing and expects "object-group" as the root element name.
		return IdentifierListIo.parseStream(uri, in, "object-group");	
	}

	@Override
	public void writeEntity(Identifiable obj, URI uri, OutputStream out) throws IOException, ParserConfigurationException {
		// Casts to ConfigGroup, so a non-group entity throws ClassCastException.
		writeDocument((ConfigGroup) obj, uri, out);
	}

	@Override
	public synchronized ConfigGroup readEntity(URI uri, InputStream in) throws IOException, IllegalAccessException, InstantiationException, InterruptedException, ExecutionException, ParserConfigurationException, SAXException {
		ConfigGroup group = null;
    
		// create parser from jaxp (setting namespace to false as default)
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// external entities and DTDs are read as empty, so a file cannot pull in other files
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		
		// reads the XML and converts the root element to an object
		Element elem = builder.parse(new InputSource(in)).getDocumentElement();
    
		// Returns null if the root is not an object element or its type is skipped. A mapped
		// "object" root whose class is not a group throws ClassCastException.
		group = (ConfigGroup) parseNode(elem);

        return group;
	}
    

	/**
	 * Parses only the first "object-group" child of elem, and returns null when there is none.
	 */
	public ConfigGroup readObjectGroup(Element elem) throws IllegalAccessException, InstantiationException, InterruptedException, ExecutionException {
		List<Element> list = XmlWriter.getChildElements(elem, "object-group");
		return list.isEmpty() ? null : (ConfigGroup) parseNode((Element) list.get(0));
	}
	
	/**
	 * Tasks run one after another on a single worker. A nested object-group parsed on that worker
	 * calls parseAll again with its own executor, and the outer worker blocks until the inner one
	 * finishes.
	 */
	public ConfigNode[] parseAll(List list) throws InterruptedException, ExecutionException {
        // one worker per level: the DOM is not safe for concurrent reads
        ExecutorService exec = Executors.newSingleThreadExecutor();

        // create future storage for thread results
        final ConfigNode[] nodes = new ConfigNode[list.size()];
        Future[] futures = new Future[list.size()];

        try {
            for (int i=0; i<futures.length; i++) {
                final Element elem = (Element) list.get(i);
                futures[i] = exec.submit(() -> readElement(elem));
            }

            // wait for each parse to finish and then re-link the tree in the correct order
            for (int i=0; i<futures.length; i++) {
                // Collecting results in submission order keeps nodes aligned with list. The first
                // failing task's exception is rethrown here, and the finally block still shuts the
                // executor down.
                nodes[i] = (ConfigNode) futures[i].get();
            }
        }
        finally {
            exec.shutdown();
        }

        return nodes;
    }
	
	/**
	 * Builds a fresh DOM from the group and writes it as UTF-8.
	 */
	public void writeDocument(ConfigGroup group, URI uri, OutputStream out) throws IOException, ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		appendNode(group, doc, null);
        
		XmlWriter.write(doc, out, "UTF-8", null);
	}
    
    public void appendNode(ConfigNode node, Document doc, Element parent) {
        // The element name follows instanceof ConfigGroup, matching the two names parseNode
        // accepts.
        Element elem = doc.createElement(node instanceof ConfigGroup ? "object-group" : "object");
        elem.setAttribute("type", node.getType());
        IdentifierListIo.writeIdentifier(elem, node.getIdentifier());
        IdentifierListIo.writeAttributes(elem, node.getAttributes());
        ruleParser.writeSets(elem, node.getSets());

        Map varMap = node.getVariables();
        // A "variables" element is always written, even when empty, ahead of any child elements.
        // The reader accepts it at any position.
        Node varParent = doc.createElement("variables");

        for (Object key : varMap.keySet()) {
            ConfigNode node2 = (ConfigNode) varMap.get(key);

            if (node2 != null) {
                Element varElem = doc.createElement("variable");
                // Writes the already-normalised map key, so re-reading stores the same tag.
                varElem.setAttribute("name", (String) key);
                appendNode(node2, doc, varElem);
                varParent.appendChild(varElem);
            }
        }

        elem.appendChild(varParent);
    
        if (node instanceof ConfigGroup) {
            ConfigNode[] children = ((ConfigGroup) node).getChildren();

            for (ConfigNode child : children) {
                appendNode(child, doc, elem);
            }
        }
    
        // A null parent marks the root, which becomes the document element.
        if (parent == null) {
            doc.appendChild(elem);
        }
        else {
            parent.appendChild(elem);
        }
    }
}
