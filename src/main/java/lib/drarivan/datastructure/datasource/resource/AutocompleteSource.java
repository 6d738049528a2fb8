/*
 * Turns configured records into autocomplete suggestions, either from a JSON query or by scanning
 * a delimited text file that may be zipped. Each subclass first produces rows of field name to
 * string value: JsonAutocomplete copies keys out of a JSON array, and FileAutocomplete keys each
 * matching line by the file's header. Both then pass the rows to buildSuggestions in the shared
 * base. That method reads the id, label and description field names, plus the currency pairing
 * flag, from the parameters registered on resourceConfig, so those parameters must be set before
 * any search.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.datasource.xml.AbstractDatasource;
import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datasource.resource.HttpSource.CsvSettings;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.io.csv.CsvParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AutocompleteSource extends AbstractDatasource implements ValueFormat.FormatHolder {
	/**
	 * The group title is set before the parameters below are added to resourceConfig.
	 */
	protected String resourceTitle = resourceConfig.setParameterName("Resource", "Resource Properties");
	protected Parameter idField = resourceConfig.addParameter("RESOURCE:ID-FIELD", "Resource Identifier Field", DataTypes.textType,	null);

	protected Parameter labelField = resourceConfig.addParameter("RESOURCE:LABEL-FIELD", "Resource Label Field", DataTypes.textType, null);
	protected Parameter descriptionField = resourceConfig.addParameter("RESOURCE:DESCRIPTION-FIELD", "Resource Description Field", DataTypes.textType, null);

	public Parameter pairWithBaseCurrency = resourceConfig.addParameter("RESOURCE:PAIR-WITH-BASE-CURRENCY", "Pair with base/fiat currency", DataTypes.bigDecimalType, false);

	protected ValueFormat mapping = new ValueFormat("AUTOCOMPLETE");

	public AutocompleteSource(String name, String title) {
		super(name, title);
	}

	/**
	 * Creates suggestions for the given records
	 */
	public List<Suggestion> buildSuggestions(List<KeyValueMap> symbols) {
		// Field names are read once per call, so parameter changes apply from the next call on.
		String idField = this.idField.getStringOrNull();
		String labelField = this.labelField.getStringOrNull();
		String descriptionField = this.descriptionField.getStringOrNull();

		if (identifier == null)
			throw new IllegalArgumentException("Autocomplete: Datasource identifier is not set.");

		if (mapping == null)
			throw new IllegalArgumentException("Autocomplete: Resource mapping is not set.");

		if (idField == null || idField.trim().isEmpty())
			throw new IllegalArgumentException("Autocomplete: Resource identifier field is not set.");

		List<Suggestion> list = new ArrayList<>();
		// A record that fails is logged and skipped, so one bad record never empties the whole
		// result.
		for (KeyValueMap info : symbols) {
			try {
				// parse symbol
				String rid = info.getValue(idField);
				// Without a label field the id doubles as the label, and a non-blank FULL_NAME
				// value replaces either one.
				String label = StringType.isBlank(labelField) ? rid : info.getValue(labelField);
				String desc = StringType.isBlank(descriptionField) ? null : info.getValue(descriptionField);

				String fullName = info.getValue("FULL_NAME");

				if (!StringType.isBlank(rid)) {
					// add the suggestion to the list
					if (!StringType.isBlank(fullName)) label = fullName;

					list.add(new Suggestion(identifier, rid, label, desc, info, pairWithBaseCurrency.getBoolean()));
				} else {
					// The exception is caught by the loop's own handler just below, so a record
					// without an id is only printed and left out.
					info.printEntries();
					throw new IllegalArgumentException("Autocomplete (" + identifier + "): Resource identifier not found at field '"+idField+"'");
				}
			} catch (Exception ex) {
				System.out.println(identifier + ": Unable to create autocomplete object.");
				ex.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public ValueFormat getFormat() {
		return mapping;
	}

	@Override
	public void setFormat(ValueFormat mapping) {
		this.mapping = mapping;
	}

	public AutocompleteSource(String type, String title, String id, String name, String description) {
		super(type, title);
		idField.setValue(id);
		labelField.setValue(name);
		descriptionField.setValue(description);
	}

	/**
	 * The id holds the generated suggestion identity, and the label holds the datasource
	 * identifier the suggestion came from.
	 */
	public static class Suggestion {
		public String title;
		public Identifier id, label;
		public KeyValueMap record;

		public KeyValueMap getRecord() {
			return record;
		}

		public Identifier getId() {
			return id;
		}

		public Suggestion(Identifier source, String id, String label, String desc, KeyValueMap record, boolean addCurrency) {
			// The id is sanitized before it is used, and a null label falls back to the raw id.
			// The source identifier becomes the label Identifier of the second constructor.
			this(new Identifier(Identifier.sanitize(id), source.getId(), label != null ? label : id, desc), source, record, addCurrency);
		}

		public Suggestion(Identifier id, Identifier label, KeyValueMap record, boolean addCurrency) {
			this.id = id;
			this.label = label;
			this.record = record;
			
			// With pairing on, a sanitized id of BTC and the default currency USD become the id
			// BTC-USD and the label "Bitcoin / USD". The caller's record also gains a
			// fiat_currency entry.
			if (addCurrency) {
				String c = Datasource.defaultCurrency;

				if (record != null)
					record.put("fiat_currency", c);

				id.setId(id.getId() + "-" + c);
				id.setLabel(id.getLabel() + " / " + c);
			}
		}

		public String toString() {
			return "" + id;
		}
	}

	/**
	 * Searches a raw stream that may be zipped and returns at most limit suggestions.
	 */
	public static interface StreamParser {
		public List<Suggestion> search(InputStream is, boolean zip, String query, int limit) throws IOException;
	}

	/**
	 * Builds suggestions from a query against a parameter template.
	 */
	public static interface QueryAutocompleter {
		public List<Suggestion> query(KeyValueMap params, String query, int limit) throws IOException, JSONException;
	}

	public static class JsonAutocomplete extends AutocompleteSource implements QueryAutocompleter {
		public JsonSource jsonHelper = new JsonSource(resourceConfig);

		/**
		 * Each element must be a JSON object. Any other element is logged and skipped, and the
		 * remaining elements are still parsed.
		 */
		public List<KeyValueMap> parseArray(JSONArray array) {
			String idField = this.idField.getStringOrNull();
			String labelField = this.labelField.getStringOrNull();
			String descriptionField = this.descriptionField.getStringOrNull();

			List<KeyValueMap> rows = new ArrayList<>();

			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject elem = array.getJSONObject(i);
					KeyValueMap row = new KeyValueMap();

					if (elem.has(idField))
						row.put(idField, String.valueOf(elem.get(idField)));
					if (elem.has(labelField))
						row.put(labelField, String.valueOf(elem.get(labelField)));
					if (elem.has(descriptionField))
						row.put(descriptionField, String.valueOf(elem.get(descriptionField)));

					// Maps each extra column to a JSON key. The value is stored under the column's
					// name, so a column named FULL_NAME can override the label in
					// buildSuggestions.
					Map<Column, String> mapping = this.mapping.getColumnFormats();
					for (Column column : mapping.keySet())
						if (elem.has(mapping.get(column)))
							row.put(column.getName(), String.valueOf(elem.get(mapping.get(column))));

					rows.add(row);
				} catch (Exception e) {
					System.out.println("Autocomplete [" + identifier + "]: Unable to parse : " + array);
					e.printStackTrace();
				}
			}

			return rows;
		}

		@Override
		public List<Suggestion> query(KeyValueMap template, String query, int limit)
				throws IOException, JSONException {
			// The template is copied so that the caller's map is not changed by the keys added
			// below.
			KeyValueMap resource = new KeyValueMap();
			resource.mergeAll(template);

			resource.put("QUERY", query);
			// The limit is only handed to the request. The returned array is not truncated here.
			resource.put("LIMIT", String.valueOf(limit));
			resource.put("COUNTRY", Locale.getDefault().getCountry());
			resource.put("LANGUAGE", Locale.getDefault().getLanguage());

			JSONArray array = jsonHelper.readJsonArray(resource.asMap());
			List<KeyValueMap> rows = parseArray(array);

			return super.buildSuggestions(rows);
		}

		public JsonAutocomplete() {
			super("AUTOCOMPLETE-JSON", "AUTOCOMPLETE-JSON");
		}

		public JsonAutocomplete(String id, String name, String description) {
			super("AUTOCOMPLETE-JSON", "AUTOCOMPLETE-JSON", id, name, description);
		}
	}

	public static class FileAutocomplete extends AutocompleteSource implements StreamParser {
		public CsvSettings csvHelper = new CsvSettings(resourceConfig);

		/**
		 * The first line is always taken as the header row. Later lines match only when every
		 * whitespace-separated query token occurs, case-insensitively, somewhere in the raw line,
		 * so a token may also match across column boundaries. Matching lines are parsed and keyed
		 * by the headers until limit rows have been collected.
		 */
		private List<KeyValueMap> readRows(InputStream is, boolean zip, String query, int limit) throws IOException {
			Scanner scanner = null;

			try {
				// read from the first zip entry if the input is zipped
				InputStream decompressedStream = is;

				if (zip) {
					ZipInputStream zipInputStream = new ZipInputStream(is);
					decompressedStream = zipInputStream;

					ZipEntry contentFile = zipInputStream.getNextEntry();

					// Only the first zip entry is read. An empty archive or a first entry that is
					// a directory gives no rows.
					if (contentFile == null || contentFile.isDirectory())
						return new ArrayList<>();
				}

				// create the row parser
				CsvParser parser = csvHelper.createFormat();
				List<KeyValueMap> rows = new ArrayList<>(limit);

				scanner = new Scanner(decompressedStream);
				long index = 0;

				String[] headers = new String[0];

				// split the query
				String[] qSplit = query.split("\\s+");
				for (int i = 0; i < qSplit.length; i++)
					qSplit[i] = qSplit[i].trim().toLowerCase();

				// scan rows
				while (scanner.hasNext()) {
					String line = scanner.nextLine();

					if (index == 0) {
						headers = parser.parseLine(line);
					} else if (!line.trim().isEmpty()) {
						// check if the query matches the line
						String lowerLine = line.toLowerCase();
						boolean matchesQuery = true;

						for (int i = 0; i < qSplit.length; i++)
							matchesQuery = matchesQuery && lowerLine.contains(qSplit[i]);

						// if it matches, add it to the list
						if (matchesQuery) {
							String row[] = parser.parseLine(line);

							// A row whose column count differs from the header aborts the whole
							// read with an IOException instead of being skipped. For example, a
							// bad third line of the file reports index 2.
							if (row.length == headers.length) {
								// create map
								KeyValueMap attr = new KeyValueMap();

								for (int i = 0; i < headers.length; i++)
									attr.put(headers[i], row[i]);

								rows.add(attr);
							} else {
								throw new IOException(
										"Autocompletion: Unparseable text at line '" + index + "': " + line);
							}

							if (rows.size() >= limit)
								return rows;
						}
					}

					// Blank lines are still counted, so index stays the zero-based line position
					// used in the error message.
					index++;
				}

				return rows;
			} finally {
				// Closing the Scanner also closes the underlying stream, even when the read
				// returns early or throws.
				if (scanner != null)
					scanner.close();
			}
		}

		@Override
		public List<Suggestion> search(InputStream is, boolean zip, String query, int limit) throws IOException {
			// A null stream yields an empty list instead of an error.
			return is != null ? super.buildSuggestions(readRows(is, zip, query, limit)) : new ArrayList<>();
		}

		public FileAutocomplete(String id, String name, String description) {
			super("AUTOCOMPLETE-FILE", "AUTOCOMPLETE-FILE", id, name, description);
		}

		public FileAutocomplete(char delimiter, String id, String name, String description) {
			this(id, name, description);
			// The delimiter is set after the delegated constructor has created csvHelper's
			// parameters.
			csvHelper.delimiter.setValue(Character.valueOf(delimiter));
		}

		public FileAutocomplete() {
			super("AUTOCOMPLETE-FILE", "AUTOCOMPLETE-FILE");
		}
	}
}
