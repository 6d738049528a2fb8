/*
 * Converts a chart template (ChartModel) to and from XML. writeEntity builds a fresh DOM whose
 * root carries the template's identifier as attributes, adds one "function" child per indicator
 * with that indicator's identifier attributes and its parameter sets written by ParameterXml, and
 * streams it out as UTF-8. readEntity parses the same shape back into a new ChartModel, adding
 * indicators in document order. readHeader reads only the root element, so a file's identifier can
 * be listed without parsing its indicators.
 */
package app.dataset.codec;

import app.dataset.Dataset;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A chart template as XML: the root "template" element carries its identifier, each "function"
 * child the indicator's registry identifier and its parameter sets.
 */
public class ChartXmlCodec implements FileSerializer {
    private static final String ROOT = "template";

    private final ParameterXml parameterXml = new ParameterXml();
    private Dataset.DatasetFactory seriesLoader;

    public void setSeriesLoader(Dataset.DatasetFactory seriesLoader) {
        this.seriesLoader = seriesLoader;
    }

    @Override
    public FileHeader readHeader(URI uri, InputStream input) {
        // Returns null when the root element is not "template" or the stream cannot be read, as
        // parseStream does.
        return IdentifierListIo.parseStream(uri, input, ROOT);
    }

    @Override
    public void writeEntity(Identifiable entity, URI output, OutputStream stream)
            throws IOException, ParserConfigurationException {
        // Only a ChartModel can be written; any other Identifiable fails here with a
        // ClassCastException.
        ChartModel template = (ChartModel) entity;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);
        IdentifierListIo.writeIdentifier(root, template.getIdentifier());
        for (ChartModel.Function f : template.getFunctions()) {
            // appendChild returns the node it appended, so the cast yields the new "function"
            // element to fill.
            Element element = (Element) root.appendChild(doc.createElement("function"));
            IdentifierListIo.writeIdentifier(element, f.identifier);
            parameterXml.writeSets(element, f.sets);
        }
        // The stream is left open; closing it stays with the caller.
        XmlWriter.write(doc, stream, "UTF-8", null);
    }

    @Override
    public synchronized Identifiable readEntity(URI uri, InputStream input)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // external entities and DTDs are read as empty, so a file cannot pull in other files
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(new InputSource(input)).getDocumentElement();
        // Missing or empty identifier attributes come back as null, matching writeIdentifier,
        // which skips null fields.
        ChartModel template = new ChartModel(IdentifierListIo.readIdentifier(root));
        // Only direct "function" children are read, in document order, so the indicators keep the
        // order they were written in.
        for (Element element : XmlWriter.getChildElements(root, "function")) {
            template.addFunction(IdentifierListIo.readIdentifier(element), parameterXml.parseSets(element));
        }
        return template;
    }
}
