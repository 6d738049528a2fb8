package app.dataset.codec;

import app.dataset.Dataset;
import app.dataset.NamedSeries;
import app.layout.AbstractDataCodec;
import app.layout.DrawingCodec;
import app.model.Identifier;
import app.model.IdentifierListIo;
import app.params.ParameterXml;
import app.xml.XmlWriter;
import chart.series.SeriesData;
import chart.series.SeriesGroup;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractSeriesFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Writes a chart series as a reference to its dataset (the series identifier, which is the
 * dataset's) and its name in the dataset; reads it back through the dataset factory. An indicator
 * is written as a "function" element, as the template codec does: its registry identifier, its
 * parameter sets and an "input" reference to the series it is computed on.
 */
public class LayoutSerializer extends AbstractDataCodec {
    private final ParameterXml parameterXml = new ParameterXml();
    private Dataset.DatasetFactory datasetFactory;

    public LayoutSerializer(DrawingCodec drawingCodec, Dataset.DatasetFactory datasetFactory) {
        super(drawingCodec);
        this.datasetFactory = datasetFactory;
    }

    public void setDatasetFactory(Dataset.DatasetFactory datasetFactory) {
        this.datasetFactory = datasetFactory;
    }

    /** The referenced series, or null if the dataset or the series is not found. */
    @Override
    protected SeriesData readEntityData(Element element) {
        Identifier id = IdentifierListIo.readIdentifier(element);
        Dataset dataset = datasetFactory == null ? null : datasetFactory.create(id);
        if (dataset == null) {
            return null;
        }
        NamedSeries series = dataset.getSeries(element.getAttribute("series"));
        return series instanceof SeriesData ? (SeriesData) series : null;
    }

    @Override
    protected void writeEntityData(Element element, SeriesData data) {
        IdentifierListIo.writeIdentifier(element, data.getIdentifier());
        element.setAttribute("series", data.getName2());
    }

    @Override
    public synchronized void writeDataGroups(Element element, SeriesGroup... groups) {
        for (SeriesGroup group : groups) {
            if (!(group instanceof AbstractSeriesFunction)) {
                super.writeDataGroups(element, group);
                continue;
            }
            AbstractSeriesFunction function = (AbstractSeriesFunction) group;
            Element functionElement = (Element) element.appendChild(element.getOwnerDocument().createElement("function"));
            IdentifierListIo.writeIdentifier(functionElement, function.getIdentifier());
            parameterXml.writeSets(functionElement, function.getSets());
            writeEntityData((Element) functionElement.appendChild(element.getOwnerDocument().createElement("input")),
                    (SeriesData) function.getSeries2());
        }
    }

    /** The data groups, then the indicators computed again on their input series. */
    @Override
    public synchronized SeriesGroup[] readDataGroups(Element element)
            throws IllegalAccessException, InstantiationException {
        List<SeriesGroup> groups = new ArrayList<>(Arrays.asList(super.readDataGroups(element)));
        for (Element functionElement : XmlWriter.getChildElements(element, "function")) {
            SeriesData input = readEntityData(XmlWriter.getChildElements(functionElement, "input").get(0));
            if (!(input instanceof TimeSeries)) {
                continue;
            }
            groups.add((SeriesGroup) new ChartModel.Function(IdentifierListIo.readIdentifier(functionElement),
                    parameterXml.parseSets(functionElement)).create((TimeSeries) input));
        }
        return groups.toArray(new SeriesGroup[0]);
    }
}
