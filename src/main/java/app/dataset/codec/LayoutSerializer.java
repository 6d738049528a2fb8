package app.dataset.codec;

import app.dataset.Dataset;
import app.dataset.NamedSeries;
import app.layout.AbstractDataCodec;
import app.layout.DrawingCodec;
import app.model.Identifier;
import app.model.IdentifierListIo;
import chart.series.SeriesData;

import org.w3c.dom.Element;

/**
 * Writes a chart series as a reference to its dataset (the series identifier, which is the
 * dataset's) and its name in the dataset; reads it back through the dataset factory.
 */
public class LayoutSerializer extends AbstractDataCodec {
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
}
