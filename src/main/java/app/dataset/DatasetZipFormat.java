package app.dataset;

import app.dataset.codec.SeriesIo;
import app.model.BlockXmlCodec;
import app.model.Identifiable;
import app.model.Identifier;
import app.model.IdentifierListIo;
import app.model.KeyValueMap;
import app.xml.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.io.file.FileSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/*
 *  File data serialization handling logic.
 */
public class DatasetZipFormat implements FileSerializer {

	// reads and returns dataset header information, without any data
	@Override
	public FileHeader readHeader(URI uri, InputStream input) {
		// Series data is not loaded; only metadata.xml is parsed.
		Dataset dataset = readDataset(uri, input, false);

		// record the dataset and associated information
		return new DatasetResult(dataset.getIdentifier(), dataset.getDataSource(), dataset.getMetadata(),
				dataset.getType());
	}

	// stores the provided entry to a ZIP file format
	@Override
	public void writeEntity(final Identifiable entity, final URI resourceId, final OutputStream output)
			throws IOException, ParserConfigurationException {
		// writes the Dataset to the output stream
		writeDataset((Dataset) entity, resourceId, output);
	}

	// writes the provided series to the zipped output stream. 
	public void writeSeries(final ZipOutputStream output, final URI resourceId, final DataSeries series)
			throws IOException {
		// A series stored in Dataset under a random key still fails here, because its own name is
		// blank.
		String seriesName = series.getName();

		// verifies if the series name is valid
		if (seriesName == null || seriesName.trim().isEmpty())
			throw new IllegalArgumentException((new StringBuilder()).append("Missing resource name in series '")
					.append(series).append("'.").toString());

		// sets the name of the data of the series
		output.putNextEntry(new ZipEntry((new StringBuilder()).append(seriesName.trim().toUpperCase()).append(".series")
				.toString()));
		// The entry name is the trimmed, upper-cased name plus ".series", e.g. "close " becomes
		// "CLOSE.series". readSeries looks entries up by the same rule, so both must change
		// together.
		SeriesIo.saveCsv(series, resourceId, output);
		output.closeEntry();
	}

	// reads the dataset including the series data.
	@Override
	public Dataset readEntity(URI resourceId, InputStream input) {
		// constructs the dataset file information
		return readDataset(resourceId, input, true);
	}

	// obtains a dataset from a corresponding resource information
	public Dataset readDataset(URI resourceId, InputStream input, boolean readseries) {
		try {
			// closes the provided stream; the archive is reopened from the resource path
			input.close();

			// construct the zip file for reading the contents of the dataset resource
			ZipFile zipFile = new ZipFile(resourceId.getPath());
			try {

			// gets the entry information from the resource file
			ZipEntry zipEntry = zipFile.getEntry("metadata.xml");
			// When metadata.xml is missing, the archive is closed before throwing.
			if (zipEntry == null) {
				zipFile.close();
				throw new IllegalArgumentException((new StringBuilder())
						.append("Metadata 'metadata.xml' is not found in file '").append(resourceId).append("'.")
						.toString());
			}

			// parses the dataset metadata xml
			InputStream zipStream = zipFile.getInputStream(zipEntry);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// external entities resolve to empty content
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element datasetXmlElement = builder.parse(zipStream).getDocumentElement();
			zipStream.close();

			// reads the information about the dataset within the resource file
			Identifier identifier = IdentifierListIo.readIdentifier(datasetXmlElement);
			Dataset dataset = new Dataset(identifier);
			// DOM getAttribute returns "" for an absent attribute, so a file without "type" yields
			// an empty type, not "DEFAULT".
			dataset.setType(datasetXmlElement.getAttribute("type"));

			DataSeries[] seriesArray = seriesCodec.readSeries(datasetXmlElement);
			// Series data is loaded only when readseries is true; otherwise each series carries
			// just its XML description.
			for (DataSeries series : seriesArray) {
				// loads the series data with the series information
				if (readseries)
					readSeries(resourceId, zipFile, series);
			}
			dataset.addSeries(seriesArray);

			// reads the data-source values
			String dataSourceNumber = datasetXmlElement.getAttribute("datasource-id"), dataSourceGroup = datasetXmlElement
					.getAttribute("datasource-group");
			// getAttribute never returns null, so the empty checks decide. Both attributes must be
			// non-empty, or the data source stays null.
			if (dataSourceNumber != null && dataSourceGroup != null && !dataSourceNumber.isEmpty()
					&& !dataSourceGroup.isEmpty())
				dataset.setDataSource(Identifier.of(dataSourceNumber, dataSourceGroup));

			// reads the metadata
			KeyValueMap keyvalue[] = layoutCodec.readBlocks(datasetXmlElement);
			// Only the first block becomes metadata. With none, the empty map from the constructor
			// remains.
			if (keyvalue.length != 0)
				dataset.setMetadata(keyvalue[0]);
			return dataset;
			} finally {
				zipFile.close();
			}
		} catch (Throwable thrown) {
			// Checked exceptions such as IOException or parser errors leave unwrapped, though no
			// throws clause declares them.
			throw rethrow(thrown);
		}
	}

	// reads and loads the data of the series file with the associated series information
	public void readSeries(URI resourceId, ZipFile zipFile, DataSeries series) throws IOException {
		
		// acquires the series name
		String seriesName = series.getName();
		if (seriesName == null || seriesName.trim().isEmpty())
			throw new IllegalArgumentException((new StringBuilder()).append("Missing resource name in series '")
					.append(series).append("'.").toString());
		ZipEntry zipEntry = zipFile.getEntry((new StringBuilder()).append(seriesName.trim().toUpperCase())
				.append(".series").toString());

		// alerts to a missing data
		if (zipEntry == null) {
			// A missing data entry is only printed; the series stays unloaded and reading
			// continues.
			System.out.println((new StringBuilder()).append("Missing Data for Series (").append(series).append(
					") in ZIP-File '").append(resourceId).append("'").toString());
			return;
		}

		// loads the series data into the series object
		InputStream zipStream = zipFile.getInputStream(zipEntry);
		try {
			SeriesIo.loadCsv(series, resourceId, zipStream);
		}

		// closes the zip stream to indicate it has ended reading it
		finally {
			zipStream.close();
		}
	}

	// stores the provided data to the zipped output stream
	public void writeDataset(final Dataset dataset, final URI resourceId, final OutputStream output) throws IOException,
			ParserConfigurationException {
		// creates a zip output stream to write the datasets
		ZipOutputStream zipStream = new ZipOutputStream(output);
		// 8 is ZipOutputStream.DEFLATED; level 1 favours speed over size.
		zipStream.setMethod(8);
		zipStream.setLevel(1);

		// writes the data
		NamedSeries[] seriesArr = dataset.getAllSeries();
		int i = seriesArr.length;
		Identifiable namedSeries;
		// Every series must be a DataSeries. Data entries are written first and metadata.xml last.
		for (int j = 0; j < i; j++) {
			namedSeries = (Identifiable) seriesArr[j];
			if (!(namedSeries instanceof DataSeries))
				throw new IllegalArgumentException((new StringBuilder()).append("Unsupported dataset type: ").append(
						namedSeries.getIdentifier()).toString());
			writeSeries(zipStream, resourceId, (DataSeries) namedSeries);
		}

		// writes the main meta data 
		Document xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
		Element xmlElement = (Element) xmlDocument.appendChild(xmlDocument.createElement("dataset"));
		// The format version is written as "1"; readDataset does not check it.
		xmlElement.setAttribute("version", "1");
		IdentifierListIo.writeIdentifier(xmlElement, dataset.getIdentifier());
		xmlElement.setAttribute("type", dataset.getType());

		// verifies for the data source
		if (dataset.getDataSource() != null) {
			Identifier dataSource = dataset.getDataSource();
			xmlElement.setAttribute("datasource-id", dataSource.getId());
			xmlElement.setAttribute("datasource-group", dataSource.getGroup());
		}

		// writes the metadata
		layoutCodec.writeBlocks(xmlElement, dataset.getMetadata());

		// write the series
		i = seriesArr.length;
		for (int j = 0; j < i; j++) {
			namedSeries = (Identifiable) seriesArr[j];
			if (!(namedSeries instanceof DataSeries))
				throw new IllegalArgumentException((new StringBuilder()).append("Unsupported dataset type: ").append(
						namedSeries.getIdentifier()).toString());
			seriesCodec.writeSeries(xmlElement, (DataSeries) namedSeries);
		}

		// writes all the contents of the entity information to an encoded XML file within the zip format
		zipStream.putNextEntry(new ZipEntry("metadata.xml"));
		XmlWriter.write(xmlDocument, zipStream, "UTF-8", null);
		zipStream.closeEntry();
		// Closing the zip stream also closes the caller's output stream.
		zipStream.close();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the Throwable leaves as is. The RuntimeException
		// return type only lets callers write "throw rethrow(x)".
		throw (T) thrown;
	}

	private BlockXmlCodec layoutCodec = new BlockXmlCodec();

	private SeriesIo seriesCodec = new SeriesIo();

	// result of the dataset file
	public static class DatasetResult extends DefaultFileHeader {

		// converts the result to a dataset handle.
		public DatasetHandle toDataset() {
			return new DatasetHandle(this);
		}

		public String getType() {
			return type;
		}

		public KeyValueMap getLayout() {
			return layout;
		}

		public Identifier getDataSource() {
			return dataSource;
		}

		private Identifier dataSource;

		/**
		 * Holds the dataset's metadata map.
		 */
		private KeyValueMap layout;

		private String type;

		public DatasetResult(Identifier identifier, Identifier dataSource, KeyValueMap layout, String type) {
			super(identifier);
			this.dataSource = dataSource;
			this.layout = layout;
			this.type = type;
		}
	}

	// information regarding the dataset 
	public static class DatasetHandle extends Identifier {

		public DatasetResult getResult() {
			return result;
		}

		private DatasetResult result;

		public DatasetHandle(DatasetResult result) {
			// The handle copies id, group, label and description from the result's identifier and
			// keeps the result.
			super(result.getIdentifier().getId(), result.getIdentifier().getGroup(), result.getIdentifier().getLabel(),
					result.getIdentifier().getDescription());
			this.result = result;
		}
	}
}
