/*
 * Fetches one JSON object, using the resource map as request parameters, and hands it to
 * loadJsonElements as a single-row JsonRowSource, so every property lookup reads from that object.
 * A FileNotFoundException from the fetch or the load is logged to stderr and returns 0, while any
 * other IOException or JSONException reaches the caller. The monitor and queueUpdate flags are
 * passed straight through to loadJsonElements.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.FileNotFoundException;
import java.io.IOException;

import app.dataset.Dataset;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource.JsonArraySeriesResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one JSON object and presents it to loadJsonElements as a single row.
 */
public class KeyValueSeriesJsonResource extends JsonArraySeriesResource {

	@Override
	protected int updateRows(Dataset dataset, DataSeries dataSeries, KeyValueMap resource, boolean monitor, boolean queueUpdate) throws IOException, JSONException {
		try {
			final JSONObject json = jsonHelper.readJsonObject(resource.asMap());

			return loadJsonElements(dataset, dataSeries, resource, new JsonRowSource() {
				@Override
				public int length() {
					// There is always exactly one row, so the index passed to getValue is ignored.
					return 1;
				}

				@Override
				public Object getValue(int i, String property) throws JSONException {
					// Lookups use the same JsonSource.getValueAt helper that the array variant
					// applies to each element.
					return JsonSource.getValueAt(json, property);
				}

				@Override
				public boolean isSkipMissing() {
					return false;
				}
			}, monitor, queueUpdate);
		} catch (FileNotFoundException ex) {
			System.err.println(">>> WARNING: Unable to update dataset '" + dataset.getIdentifier()
					+ "'. Resource not available: " + (ex.getMessage()));

			return 0;
		}
	}

	public KeyValueSeriesJsonResource(String name, ValueFormat mapping, String templateName, String templateTitle,
			long updateFrequency) {
		super(name, mapping, templateName, templateTitle, updateFrequency);
		// This runs after the superclass constructor, so the name becomes this fixed type string
		// whatever name argument was passed.
		setName("KEY-VALUE-SERIES-JSON");
	}

	public KeyValueSeriesJsonResource() {
		super();
		setName("KEY-VALUE-SERIES-JSON");
	}
}
