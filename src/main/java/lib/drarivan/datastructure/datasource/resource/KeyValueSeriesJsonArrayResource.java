/*
 * Fetches a JSON array, using the resource map as request parameters, and feeds it to the
 * inherited loadJsonElements. An anonymous JsonRowSource reads row i's property from array element
 * i. updateRows returns the count from loadJsonElements. A FileNotFoundException from the fetch or
 * the load instead logs a warning to stderr and returns 0, while any other IOException or
 * JSONException reaches the caller.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.FileNotFoundException;
import java.io.IOException;

import app.dataset.Dataset;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource.JsonArraySeriesResource;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a JSON array in which each element is one row for loadJsonElements.
 */
public class KeyValueSeriesJsonArrayResource extends JsonArraySeriesResource {

	@Override
	protected int updateRows(Dataset dataset, final DataSeries dataSeries, KeyValueMap resource, boolean override, boolean queue) throws IOException, JSONException {
		try {
			// The whole array is read before any row is loaded. It is declared final so the
			// anonymous row source below can capture it.
			final JSONArray jsonArray = jsonHelper.readJsonArray(resource.asMap());

			JsonRowSource callback = new JsonRowSource() {
				@Override
				public int length() {
					return jsonArray.length();
				}

				@Override
				public Object getValue(int i, String property) throws JSONException {
					// An element that is not a JSON object makes getJSONObject throw
					// JSONException.
					return JsonSource.getValueAt(jsonArray.getJSONObject(i), property);
				}

				@Override
				public boolean isSkipMissing() {
					return false;
				}
			};

			return loadJsonElements(dataset, dataSeries, resource, callback, override, queue);
		} catch (FileNotFoundException ex) {
			System.err.println(">>> WARNING: Unable to update dataset '" + dataset.getIdentifier()+ "'. Resource not available: " + (ex.getMessage()));

			return 0;
		}
	}

	public KeyValueSeriesJsonArrayResource(String name, ValueFormat mapping, String templateName, String templateTitle,
			long updateFrequency) {
		super(name, mapping, templateName, templateTitle, updateFrequency);
		// This runs after the superclass constructor, so the name becomes this fixed type string
		// whatever name argument was passed.
		setName("KEY-VALUE-SERIES-JSON-ARRAY");
	}

	public KeyValueSeriesJsonArrayResource() {
		super();
		setName("KEY-VALUE-SERIES-JSON-ARRAY");
	}
}
