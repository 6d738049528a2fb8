/*
 * Saves and loads a ChartTemplateRegistry as one XML file. writeEntity puts the registry
 * identifier and, when set, the default template name on the "layout" root and hands the templates
 * to the ChartSerializer, which writes them as children. readEntity parses the file, builds a
 * registry under the root's identifier, keeps each chart the serializer reads back that has a
 * non-blank name, and then restores the default name. readHeader reads only the root element for
 * its identifier and attributes. All per-chart encoding lives in the serializer given at
 * construction, so both directions follow its format.
 */
package app.layout;

import app.model.Identifiable;
import app.model.IdentifierListIo;
import app.xml.XmlWriter;
import chart.Chart;
import lib.drarivan.datastructure.io.file.FileSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A dataset's chart layouts as one XML file: the root "layout" element carries the registry's
 * identifier and the default template name, its "chart" children the templates.
 */
public class LayoutXmlFile implements FileSerializer {
    private static final String ROOT = "layout";

    private final ChartSerializer serializer;

    public LayoutXmlFile(ChartSerializer serializer) {
        this.serializer = serializer;
    }

    public ChartSerializer getSerializer() {
        return serializer;
    }

    @Override
    public FileHeader readHeader(URI uri, InputStream input) {
        return IdentifierListIo.parseStream(uri, input, ROOT);
    }

    @Override
    public void writeEntity(Identifiable entity, URI output, OutputStream stream)
            throws IOException, ParserConfigurationException {
        // Only a ChartTemplateRegistry can be written; any other entity fails with a
        // ClassCastException.
        ChartTemplateRegistry registry = (ChartTemplateRegistry) entity;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);
        IdentifierListIo.writeIdentifier(root, registry.getIdentifier());
        // A null default writes no attribute, which readEntity turns back into null.
        if (registry.getDefaultName() != null) {
            root.setAttribute("default", registry.getDefaultName());
        }
        serializer.writeCharts(root, registry.getTemplates());
        XmlWriter.write(doc, stream, "UTF-8", null);
    }

    @Override
    public synchronized Identifiable readEntity(URI uri, InputStream input)
            throws IOException, IllegalAccessException, InstantiationException, ParserConfigurationException,
            SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // external entities and DTDs are read as empty, so a file cannot pull in other files
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(new InputSource(input)).getDocumentElement();
        ChartTemplateRegistry registry = new ChartTemplateRegistry(IdentifierListIo.readIdentifier(root));
        // Templates are stored under their name, so a chart that reads as null or whose name is
        // null or blank (for example "  ") is dropped rather than stored under an unusable key.
        for (Chart chart : serializer.readCharts(root)) {
            if (chart != null && chart.getName() != null && !chart.getName().trim().isEmpty()) {
                registry.putTemplate(chart.getName(), chart);
            }
        }
        // DOM getAttribute returns "" for an absent attribute, so "" stands for no default. The
        // name is set after the templates and is not checked against them here.
        String defaultName = root.getAttribute("default");
        registry.setDefaultName(defaultName.isEmpty() ? null : defaultName);
        return registry;
    }
}
