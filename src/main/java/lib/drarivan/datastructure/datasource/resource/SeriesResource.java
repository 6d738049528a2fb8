/*
 * Builds data series from remote resources and refreshes them in place, with one base class for
 * the shared update logic and three nested readers: JSON array of objects, CSV with a header row,
 * and JSON object of parallel value arrays. A caller creates a series with newSeries, then calls
 * updateSeriesFromResource. That call goes through updateSeries, which decides whether an update
 * is due and fills the request parameters. It then hands off to the subclass's updateRows, which
 * fetches the data, parses it with the shared ValueFormat and appends the rows. The ValueFormat
 * held in mapping supplies the column list, the per-column source keys and the value parsing for
 * every subclass.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.dataset.codec.SeriesIo;
import app.dataset.Dataset;
import app.datasource.xml.AbstractDatasource;
import app.datasource.xml.Datasource;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datasource.resource.HttpSource.CsvSource;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datasource.resource.ValueFormat.FormatHolder;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.datastructure.io.csv.CsvReader;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SeriesResource extends AbstractDatasource implements FormatHolder
{
	/**
	 * Added to the resource configuration at construction; the default of 0 makes every non-reload
	 * call run, because the last-update time plus 0 is already in the past.
	 */
	public Parameter updateFrequency = resourceConfig.addParameter(  												// in milliseconds
				"SERIES:UPDATE-FREQUENCY", "Update Frequency", DataTypes.longType, 0L);
	/**
	 * When true, updateSeries turns every update into a full reload, even if the caller asked for
	 * an incremental one.
	 */
	public Parameter reloadData = resourceConfig.addParameter(
				"SERIES:UPDATE-RELOAD-DATA", "Reload Data", DataTypes.booleanType, false);  	
	
	/**
	 * Supplies columns, source keys, parsing and date/number formatting; stays null when the
	 * no-format constructor is used, so setFormat must be called before any series work.
	 */
	protected ValueFormat mapping = null;

	/**
	 * Picks the concrete DataSeries class registered under the format's name and instantiates it
	 * reflectively, so that class needs an accessible no-arg constructor.
	 */
	protected static DataSeries createSeries(String seriesName, ValueFormat format, Identifier id, Identifier range) throws IllegalAccessException, InstantiationException
	{
		Class<?> dsClass = SeriesIo.getSeriesClass(format.getName());
		DataSeries series = (DataSeries)dsClass.newInstance();
		
		series.setIdentifier(id);
		series.setDataSource(range);
		series.setName(seriesName);
		
		return series;
	}
	
	/**
	 * Turns dates and numbers into request-parameter text using the format's converters; any other
	 * type, or any failure, falls back to String.valueOf.
	 */
	private String formatValue(Object value)
	{
		try
		{
			if (value instanceof Date)
				return mapping.getDateConverter().format(value);
			else if (value instanceof Number)
				return mapping.createNumberFormat().format(value);
		}
		catch (Exception e)
		{
			// A formatting error (including a null mapping) is only logged, so the request still
			// goes out with the plain toString text.
			e.printStackTrace();
		}
		
		return String.valueOf(value);
	}

	public DataSeries newSeries(Identifier id, Identifier range) throws IllegalAccessException, InstantiationException
	{
		// Runs before the series is built, so a resource with invalid settings yields no series.
		validate();
		
		return createSeries(getResourceName(), getFormat(), id, range);
	}
	
	protected abstract int updateRows(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload, boolean fireEvents) throws IOException, JSONException;
	
	/**
	 * Template step shared by all subclasses: gate on update frequency, merge request parameters,
	 * set the date range, then delegate to updateRows.
	 */
	protected int updateSeries(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload) throws IOException, JSONException
	{
		if (resource == null)
			throw new IllegalArgumentException("Resource is not initialized.");

		long updateFreq = updateFrequency.getLong();
		long seriesVersion = series.getVersion();
		
		System.out.println(">>> " + (reload ? "Reloading" : "Updating") + " [" + series.getIdentifier().getId() + " / " + series.getName() + "]. Last Update: " + TimeType.millisFormat.format(new Date(seriesVersion)) + ". Next Update: " + TimeType.millisFormat.format(new Date(seriesVersion + updateFreq)));
		
		// Skips the fetch when the next scheduled update is still ahead, e.g. last update 1000 ms
		// plus frequency 500 gives 1500, which is at or after a current time of 1400, so 0 rows
		// are returned; reload bypasses this gate.
		if ((seriesVersion + updateFreq >= System.currentTimeMillis())   &&   ! reload)
			return 0;

		// Resource settings are merged first, then dataset metadata, so parameters the caller or a
		// subclass put in beforehand (such as "interval") are part of the final map.
		retrievalParams.mergeAll(resource);
		retrievalParams.mergeAll(dataset.getMetadata());
		
		// Guarantees a currency parameter for URL templates even when neither the resource nor the
		// dataset supplies one.
		if (! retrievalParams.containsKey("fiat_currency"))
			retrievalParams.put("fiat_currency", Datasource.defaultCurrency);
		
		series.addAttributes(getDataConfig().getSets());
		
		// Checked only after the frequency gate, so this setting forces a full reload but does not
		// force a fetch that is not yet due.
		if (reloadData.getBoolean())
			reload = true;
		
		Date start;
		if (series instanceof TimeSeries)
		{
			// A full load or an empty series keeps any start and end dates already given and only
			// fills in defaults for the missing ones.
			if (reload  ||  series.size() == 0)
			{
				if ( ! retrievalParams.containsKey("start_date"))
					retrievalParams.put("start_date", formatValue(new Date(-2208992400000L)));		// 1900-1-1
				if ( ! retrievalParams.containsKey("end_date"))
					retrievalParams.put("end_date", formatValue(new Date(-2208992400000L)));
			}
			else
			{	// Series not empty and incremental update requested
				// Incremental update: the request range is the current first through last stored
				// date, with the series assumed to be in date order.
				TimeSeries timeSeries = (TimeSeries)series;
				start = timeSeries.getDate(0);
				retrievalParams.put("start_date", formatValue(start));
				start = timeSeries.getDate(series.size() - 1);								// end date
				retrievalParams.put("end_date", formatValue(start));
			}
		}
		
		return updateRows(dataset, series, retrievalParams, reload, true);
	}	
			
	/**
	 * Public entry point; starts from an empty parameter map so each call picks up fresh resource
	 * and dataset values.
	 */
	public int updateSeriesFromResource(Dataset dataset, DataSeries series, boolean reload) throws IOException, JSONException
	{
		return updateSeries(dataset, series, new KeyValueMap(), reload);
	}
	
	@Override
	public ValueFormat getFormat()
	{
		return mapping;
	}

	@Override
	public void setFormat(ValueFormat format)
	{
		this.mapping = format;
	}

	public SeriesResource(String ident, String name)
	{
		super(ident, name);
	}

	/**
	 * Rejects a null format up front, because every update dereferences it.
	 */
	public SeriesResource(String ident, String name, ValueFormat mapping)
	{
		super(ident, name);
		if (mapping == null)
			throw new IllegalArgumentException("Resource mapping is not set.");
		this.mapping = mapping;
	}
	
	
	
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static class JsonArraySeriesResource extends SeriesResource
	{
		/**
		 * Holds the request URL and array path, registered in this resource's configuration so
		 * they are stored with it.
		 */
		public JsonSource jsonHelper = new JsonSource(resourceConfig);
		protected boolean nullsAsMissing = false;
				
		/**
		 * Abstracts where row values come from, so loadRows can fill a series from different JSON
		 * layouts.
		 */
		public interface JsonRowSource
		{
			public boolean isSkipMissing();
			public Object getValue(int index, String formatKey) throws JSONException;
			public int length();
		}
		
		/**
		 * Shared row loader: ensures every configured column exists, then builds one cell array
		 * per row and appends it. Each cell is read by the column's format key and parsed by the
		 * format. A null cell becomes the column's default value, except that a missing key-column
		 * value skips the whole row when skipping is enabled. A row that throws is logged and left
		 * out, without stopping the rest.
		 */
		protected static int loadRows(Dataset dataset, DataSeries series, ValueFormat mapping, JsonRowSource elements, String resourceName, boolean reload, boolean fireEvents)
		{
			try
			{
				Column[] columns;
				int rowCount = 0;
				// Released in finally, so a parse failure cannot leave the series locked.
				series.getReadLock().lock();
				
				// On reload, existing rows are dropped before adding; otherwise new rows are
				// appended to what is already there.
				if (reload)
					series.clear();
				
				columns = mapping.getColumns();
				String[] formats = mapping.getFormats();
				
				// Index of the column matching the series identifier column, or -1 if none does,
				// in which case no row is skipped for a missing key.
				int keyDim = -1;
				for (int col = 0; col < columns.length; col++)
				{
					if ( ! series.containsColumn(columns[col]))
						series.addColumns(columns[col]);
					
					if (series.getIdentifierColumn().equals(columns[col]))
						keyDim = col;
				}
	
				
				rows:
				for (int row = 0; row < elements.length(); row++)
					try
					{
						Object[] cells = new Object[columns.length];
						for (int col = 0; col < columns.length; col++) 
						{
							Object cellValue = elements.getValue(row, formats[col]);

							if (elements.isSkipMissing()  &&  cellValue == null  &&  keyDim == col)			// skip rows without key value
								continue rows;
							
							if (cellValue == null)
								cellValue = columns[col].getValue();
							
							cells[col] = mapping.parseValue(columns[col], cellValue);
						}
						rowCount++;
						series.addRowToColumns(columns, cells);
					}
					catch (Exception e)
					{
						System.out.println("JSON-Resource (" + resourceName + "): Unable to parse JSON-Element at index '" + row + "': " + e.getMessage());
						e.printStackTrace();
					}
				
				// Called after all rows are added, even when none were parsed.
				series.onReset();
				
				// The version doubles as the last-update time read by updateSeries, so a fetch
				// that produced no rows leaves the next run free to try again.
				if (rowCount != 0)
					series.setVersion(System.currentTimeMillis());
				
				return rowCount;
			}
			finally
			{
				series.getReadLock().unlock();
				// Listeners are notified from finally, after the lock is released, so they are
				// told even when loading threw.
				if (fireEvents)
					series.notifyListeners();
			}
		}
		
		@Override
		protected int updateRows(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload, boolean fireEvents) throws IOException, JSONException
		{
			try
			{
				// Fetches with the merged parameters and takes the array at the configured path;
				// each element is one row object.
				final JSONArray elements = jsonHelper.readJsonArray(retrievalParams.asMap());
				return loadJsonElements(dataset, series, retrievalParams, new JsonRowSource()
						{
							@Override
							public boolean isSkipMissing()
							{
								return true;
							}

							public Object getValue(int row, String key) throws JSONException
							{
								// Each format key is resolved as a path inside the row's JSON
								// object.
								return JsonSource.resolvePath(elements.getJSONObject(row), key, true);
							}

							@Override
							public int length()
							{
								return elements.length();
							}
						}, reload, fireEvents);
			}
			catch (FileNotFoundException fe)
			{
				System.err.println(">>> WARNING: Unable to update dataset '" + dataset.getIdentifier() + "'. Resource not available: " + fe.getMessage());
				return 0;
			}
		}

		/**
		 * Shared by subclasses so every JSON variant goes through the same loader, using the
		 * request URL as the name in log lines.
		 */
		protected int loadJsonElements(Dataset dataset, DataSeries series, final KeyValueMap retrievalParams, JsonRowSource elements, final boolean reload, boolean fireEvents)
		{
			return loadRows(dataset, series, getFormat(), elements, jsonHelper.requestUrl.toString(), reload, fireEvents);
		}
		
		public JsonArraySeriesResource()
		{
			super("SERIES-JSONArray", null);
		}
		
		public JsonArraySeriesResource(String ident, ValueFormat mapping, String arrayPath, String url, long updateFreq)
		{
			this(ident, mapping, arrayPath, url, updateFreq, false);
		}
		
		/**
		 * Fills the configuration parameters created by the field initialisers, which run before
		 * this body.
		 */
		public JsonArraySeriesResource(String ident, ValueFormat mapping, String arrayPath, String url, long updateFreq, boolean reloadData_)
		{
			super("SERIES-JSONArray", ident, mapping);
			jsonHelper.arrayPath.setValue(arrayPath);
			jsonHelper.requestUrl.setValue(url);
			this.updateFrequency.setValue(updateFreq);
			this.reloadData.setValue(reloadData_);
		}		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static class CsvSeriesResource extends SeriesResource
	{
		public CsvSource csvHelper;
		
		/**
		 * CSV loader: the first row is the header. Each configured column is matched to the first
		 * header cell equal to its format key, ignoring case and surrounding spaces. Every
		 * following row is parsed into those positions. Unmatched columns and cells that fail to
		 * parse get the column default. A CSV with no header row loads nothing and returns 0.
		 */
		@Override
		protected int updateRows(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload, boolean fireEvents) throws IOException, JSONException
		{
			Column[] columns;
			CsvReader csv = null;
			boolean locked = false;
			int rowCount = 0;
			try
			{
				columns = getFormat().getColumns();
				String[] formats = getFormat().getFormats();
				
				KeyValueMap props = retrievalParams;
				
				csv = csvHelper.readCsv(props.asMap());
				
				String[] keys = csv.readRow();						// header row
				// Example: formats {"Date","Close"} against header "close, Date" give columnIndex
				// {1, 0}; a format found nowhere stays -1.
				int[] columnIndex = new int[columns.length];			// maps model columns to CSV columns
				if (keys != null)
				{
					for (int i = 0; i < columns.length; i++)			// for each configured column
					{
						columnIndex[i] = -1;
						
						for (int dim = 0; dim < keys.length; dim++)		// for each column in CSV
							if (formats[i].equalsIgnoreCase(keys[dim].trim()))
							{
								columnIndex[i] = dim;
								break;
							}
					}
					
					// Taken only after the header is read; the locked flag tells finally whether
					// there is a lock to release.
					series.getReadLock().lock();
					locked = true;
					
					if (reload)
						series.clear();
					
					for (int i = 0; i < columns.length; i++)			// for each configured column
						if ( ! series.containsColumn(columns[i]))
							series.addColumns(columns[i]);
					
					ValueFormat format = getFormat();
					for (String[] row = csv.readRow(); row != null; row = csv.readRow())
					{
						Object[] cells = new Object[columns.length];
						for (int i = 0; i < columns.length; i++)
						{
							int csvIndex = columnIndex[i];
							if (csvIndex >= 0)
								try
								{
									cells[i] = format.parseValue(columns[i], row[csvIndex]);
								}
								catch (Exception e)
								{
									PrintStream out = System.out;
									out.println("CSV-Resource (" + series + "): Unable to parse row at index " + rowCount + ". URL: " + csvHelper.requestUrl);
									// A short row makes row[csvIndex] throw; that case gets a
									// clearer message instead of a stack trace, and the cell still
									// falls back to the default.
									if (row.length < columns.length)
										out.println("CSV-Resource (" + series + "): Missing columns at index " + rowCount + ". Columns " + row.length + ", expected " + columns.length + ".");
									else
										e.printStackTrace();
									cells[i] = columns[i].getValue();
								}
							else
								cells[i] = columns[i].getValue();
						}
						series.addRowToColumns(columns, cells);
						rowCount++;
					}
					
					series.onReset();
					
					if (rowCount != 0)
						series.setVersion(System.currentTimeMillis());
				}
			}
			finally
			{
				if (locked)
					series.getReadLock().unlock();

				if (fireEvents)
					series.notifyListeners();
				
				// The reader is closed last, whether or not parsing succeeded.
				if (csv != null)
					csv.close();
			}
			
			return rowCount;
		}
		
		public CsvSeriesResource()
		{
			super("SERIES-CSV", null);
			// Created in the constructor body because it needs resourceConfig from the superclass.
			csvHelper = new CsvSource(resourceConfig);
		}
		
		public CsvSeriesResource(String series, ValueFormat mapping, String requestUrl, char delimiter, long updateFreq)
		{
			super("SERIES-CSV", series, mapping);
		
			csvHelper = new CsvSource(resourceConfig);
			csvHelper.requestUrl.setValue(requestUrl);
			csvHelper.delimiter.setValue(delimiter);
			this.updateFrequency.setValue(updateFreq);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public static class JsonValueArraySeriesResource extends JsonArraySeriesResource
	{
		/**
		 * Reads a JSON object in which each configured column has its own array, named by the
		 * column's format key, and treats index i of every array as row i.
		 */
		@Override
		protected int updateRows(Dataset dataset, DataSeries series, final KeyValueMap retrievalParams, final boolean reload, boolean fireEvents) throws IOException, JSONException
		{
			try
			{
				final JSONObject jsonObj = jsonHelper.readJsonObject(retrievalParams.asMap());
	
				// Runs after the fetch, so a missing format still costs a request but adds no
				// rows.
				if (getFormat() == null)
					return 0;
				
				final Map<String, JSONArray> arrays = new HashMap<>();
				Map<Column, String> columnFormats = getFormat().getColumnFormats();
	
				int size = 0;
				for (Column column : columnFormats.keySet())
				{
					String arrName = columnFormats.get(column);
					JSONArray array = JsonSource.getJsonArray(jsonObj, arrName);
					arrays.put(arrName, array);
					
					// Example: arrays of length 3 and 3 give 3 rows; lengths 3 and 4 throw before
					// any row is added.
					if (size != 0)
					{
						if (size != array.length())
							throw new IllegalArgumentException("JSON-Array '" + arrName + "' length mismatch. Expected: " + size);
					}
					else
						size = array.length();
				}
	
				final int rowCount = size;
			
				return super.loadJsonElements(dataset, series, retrievalParams, new JsonRowSource()
						{
							@Override
							public boolean isSkipMissing()
							{
								return true;
							}

							public Object getValue(int row, String key) throws JSONException
							{
								// loadRows passes each column's format key, which is the same name
								// the arrays were stored under above.
								return arrays.get(key).get(row);
							}

							@Override
							public int length()
							{
								return rowCount;
							}
						}, reload, fireEvents);
			}
			catch (FileNotFoundException fe)
			{
				System.err.println(">>> WARNING: Unable to update dataset '" + dataset.getIdentifier() + "'. Resource not available: " + fe.getMessage());
				return 0;
			}
		}

		
		public JsonValueArraySeriesResource()
		{
			// Runs after the superclass no-arg constructor, replacing the name it set.
			setName("SERIES-JSON-VALUE-ARRAY");
		}
		
		public JsonValueArraySeriesResource(String ident, ValueFormat mapping, String arrayPath, String url, long updateFreq)
		{
			this(ident, mapping, arrayPath, url, updateFreq, false);
		}
		
		public JsonValueArraySeriesResource(String ident, ValueFormat mapping, String arrayPath, String url, long updateFreq, boolean reloadData_)
		{
			super(ident, mapping, arrayPath, url, updateFreq, reloadData_);
			setName("SERIES-JSON-VALUE-ARRAY");
		}		
	}
}
