/*
 * Polls a JSON REST endpoint for live values of subscribed symbols. RestCall holds the request
 * settings as parameters: the identifier field, delimiter, query limit and update frequency. Its
 * initialize method creates a RestStream bound to it. RestStream builds each request URL from the
 * owner's resource values and the joined symbols. It then opens the stream with the configured
 * header and parses the JSON reply into quotes using the owner's value mapping.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.datasource.xml.AbstractDatasource;
import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;
import app.template.TemplateEngine;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.PollingDataSource;
import lib.drarivan.datastructure.datatype.DataTypes;

import org.json.JSONException;

public abstract class RestResource extends AbstractDatasource {

	public RestResource(String type, String title) {
		super(type, title);
	}

	public abstract LiveDataSource getStream();
	
	public static class RestCall extends RestResource implements ValueFormat.FormatHolder {
		public JsonSource jsonHelper = new JsonSource(resourceConfig);

		private String restTitle = resourceConfig.setParameterName("REST", "REST-Call Properties");
		public Parameter identifierField = resourceConfig.addParameter("REST:IDENTIFIER-FIELD", "Identifier Field", DataTypes.textType, "");
		public Parameter delimiterField = resourceConfig.addParameter("REST:IDENTIFIER-DELIMITER", "Identifier Delimiter", DataTypes.textType, ",");
		public Parameter queryLimitField = resourceConfig.addParameter("REST:IDENTIFIER-QUERY-LIMIT", "Identifier Query Limit", DataTypes.shortType, 100L);
		public Parameter updateFrequencyField = resourceConfig.addParameter("REST:AUTO-UPDATE", "Update Frequency", DataTypes.shortType, 20L);

		public ValueFormat mapping;
		public PollingDataSource stream;

		/**
		 * The stream exists only after initialize has run, and any earlier call fails.
		 */
		public LiveDataSource getStream() {
			if (stream != null) {
				return stream;
			} else {
				throw new NullPointerException("Resource "+getResourceName()+" ("+getName()+") is not initialized.");
			}
		}
		
		public String getRequestUrl() {
			String url = jsonHelper.requestUrl.getStringOrNull();

			if (url == null || url.trim().isEmpty()) {
				throw new IllegalArgumentException("REST ["+getIdentifier()+"]: Request URL is empty.");
			} else {
				return url;
			}
		}

		public ValueFormat getFormat() {
			return mapping;
		}

		public void setFormat(ValueFormat mapping) {
			this.mapping = mapping;
		}
		
		public void initialize(String resourceName, Identifier datasource, KeyValueMap resource) {
			super.initialize(resourceName, datasource, resource);
			// The stream is created only after super.initialize. It captures the query limit and
			// update frequency at that moment, so later parameter changes do not reach it.
			stream = new RestStream(this, queryLimitField.getInteger(), updateFrequencyField.getInteger());
		}

		public RestCall(String name, String defaultIdentifier, String delimiter, int queryLimit, int autoUpdateFrequency) {
			super("LIVEDATA-JSON-ARRAY", name);

			identifierField.setValue(defaultIdentifier);
			delimiterField.setValue(delimiter);

			queryLimitField.setValue(Long.valueOf(queryLimit));
			updateFrequencyField.setValue(Long.valueOf(autoUpdateFrequency));
		}

		public RestCall() {
			// These arguments replace the parameter defaults, so a default instance polls with a
			// frequency of 10, not the parameter's initial 20.
			this("LIVEDATA-JSON-ARRAY", null, ",", 100, 10);
		}
	}

	public static class RestStream extends PollingDataSource {
		protected RestCall owner;

		@Override
		protected String buildUrl(String[] symbol) throws UnsupportedEncodingException {
			// The owner must be complete before any URL is rendered.
			if (!owner.isComplete()) throw new IllegalArgumentException("Resource '"+getSourceType()+"' is not initialized.");

			String join = HttpSource.join(symbol, owner.delimiterField.getStringOrNull());

			KeyValueMap resource = new KeyValueMap();
			resource.mergeAll(owner.resource);
			// IDENTIFIERS holds the symbols joined with the configured delimiter, and the request
			// URL template can refer to it alongside the owner's resource values.
			resource.put("IDENTIFIERS", join);
			resource.put("fiat_currency", Datasource.defaultCurrency);

			return TemplateEngine.render(owner.getRequestUrl(), resource.asMap());
		}

		@Override
		protected void handleStream(InputStream is) {
			// Starts empty so that the log message below still prints when reading the stream
			// fails.
			String s = "";
			
			try {
				s = UrlFetcher.readStream(is);

				String jsonPath = owner.jsonHelper.arrayPath.getStringOrNull();
				
				// A batch of one is parsed as a single JSON object. Any larger batch is parsed as
				// an array found at the configured path.
				if (batchSize == 1) {
					parseQuote(owner.mapping, JsonSource.parseJsonObject(s, jsonPath));
				} else {
					parseQuotes(owner.mapping, JsonSource.parseJsonArray(s, jsonPath));
				}
			} catch (Exception ex) {
				// Parse failures are only logged with the raw response, so polling continues.
				System.out.println(owner.getIdentifier()+": Unable to parse live data: " + s);
				ex.printStackTrace();
			}
		}

		@Override
		protected InputStream openStream(String url) throws IOException, JSONException {
			String authHeader = owner.jsonHelper.requestHeader.getStringOrNull();
			return JsonSource.openStream(url, authHeader, owner.resource.asMap());
		}
		
		public KeyValueMap getRecord() {
			return owner.resource;
        }

		@Override
		protected String getInternalId(LiveDataSource.Subscription subscription) {
			String field = owner.identifierField.getStringOrNull();
			KeyValueMap options = subscription.getOptions();

			// The subscription's options must define a value under the configured identifier field
			// name, and that value is the id used in requests.
			if (options.containsKey(field)) {
				return options.getValue(field);
			} else {
				throw new IllegalArgumentException("REST ["+owner.getIdentifier()+"]: The variable '"+field+"' is not defined for series '"+subscription.getSymbol()+"'.");
			}
		}

		public RestStream(RestCall owner, int queryLimit, int updateFrequency) {
			// The owner's identifier must already be set, because its id names the stream.
			super(owner.getIdentifier().getId(), queryLimit, updateFrequency);
			this.owner = owner;
        }
	}
}
