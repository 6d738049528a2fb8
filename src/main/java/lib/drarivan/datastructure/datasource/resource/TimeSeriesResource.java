/*
 * Adds periodicity handling to the CSV and JSON-array series resources, so one source can serve
 * time series at different sampling intervals. PeriodicityMapping keeps a default periodicity and
 * a JSON text that maps resource interval codes to periodicities, both stored as configuration
 * parameters. When a TimeSeries is updated, each resource turns the series' calendar into an
 * "interval" request parameter before running the normal update. New series created by these
 * resources start with the default periodicity.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import time.Periodicity;
import app.dataset.Dataset;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datasource.resource.SeriesResource.CsvSeriesResource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource.JsonArraySeriesResource;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;
import app.params.ParameterContainer;

import org.json.JSONException;
import org.json.JSONObject;

public interface TimeSeriesResource
{
	class PeriodicityMapping
	{
		/**
		 * Kept only so error messages can show the configuration group name.
		 */
		private ParameterContainer properties;
		
		protected Parameter defaultPeriodicity;
		protected Parameter periodicityMapping;

		public PeriodicityMapping(ParameterContainer properties_)
		{
			properties = properties_;
			properties_.setParameterName("TIME-SERIES", "Time Series Properties");
			defaultPeriodicity = properties_.addParameter("TIME-SERIES:PERIODICITY", "Default Periodicity", DataTypes.periodicityType, null);
			periodicityMapping = properties_.addParameter("TIME-SERIES:PERIODICITY-MAPPING", "Periodicity Mapping as JSON", DataTypes.textType, null);
		}
		
		/**
		 * Parses the stored JSON on every call; keys are interval codes and values are periodicity
		 * texts, inverted here into periodicity to code. Two codes for the same periodicity leave
		 * only one of them. A parse error is logged and whatever was read before it is returned.
		 */
		private Map<Periodicity, String> periodicityMap()
		{
			Map<Periodicity, String> mapping = new HashMap<>();
			String strMapping = periodicityMapping.getStringOrNull();			// JSON DECODING
			if (strMapping != null)
			{
				try
				{
					if ( ! strMapping.trim().isEmpty())
					{
						JSONObject json = new JSONObject(strMapping);
						
						Set<String> keys = json.keySet();
						for (String key : keys)
							mapping.put(Periodicity.parse(json.getString(key)), key);
					}
				}
				catch (Exception e)
				{
					System.out.println(properties.getGroupName() + ": Unable to parse periodicity mapping: " + strMapping);
					e.printStackTrace();
				}
			}
			
			return mapping;
		}
		
		
		public Periodicity getDefaultPeriodicity()
		{
			return (Periodicity)defaultPeriodicity.getValue();
		}

		
		/**
		 * With no mapping, the default periodicity is the only one offered, which may be null if
		 * no default was set.
		 */
		public Periodicity[] getPeriodicities()
		{
			if (periodicityMap().isEmpty())
				return new Periodicity[] {getDefaultPeriodicity()};
			
			Set<Periodicity> keys = periodicityMap().keySet();
			return keys.toArray(new Periodicity[keys.size()]);
		}
		
		public void setDefaultPeriodicity(Periodicity periodicity_)
		{
			this.defaultPeriodicity.setValue(periodicity_);
		}

		/**
		 * Writes the inverse of periodicityMap, with the code as key and the periodicity text as
		 * value, so a map saved here reads back the same.
		 */
		public void setPeriodicityMapping(Map<Periodicity, String> periodicityMap_) throws JSONException
		{																		// JSON ENCODING
			JSONObject json = new JSONObject();
			
			for (Periodicity p : periodicityMap_.keySet())
				json.put(periodicityMap_.get(p), p.toString());
			
			periodicityMapping.setValue(json.toString());
		}
		
		
		/**
		 * Example: stored mapping {"w": P} with periodicity P puts interval "w". A null
		 * periodicity or an empty mapping puts an empty interval. A periodicity that is absent
		 * from a non-empty mapping throws instead of fetching data at the wrong interval.
		 */
		public void applyPeriodicity(Periodicity periodicity, KeyValueMap retPropertyMap)
		{
			if (periodicity != null)
			{
				Map<Periodicity, String> mapping = periodicityMap();

				if (mapping.isEmpty())
				{
					retPropertyMap.put("interval", "");
					return;
				}
				
				if ( ! mapping.containsKey(periodicity))
					throw new IllegalArgumentException("Time-Series Resource (" + properties.getGroupName() + "): Periodicity '" + periodicity + "' is not found in mapping '" + periodicityMapping.getStringOrNull() + "'");
				
				retPropertyMap.put("interval", mapping.get(periodicity));
			}
			else
				retPropertyMap.put("interval", "");
		}
	}
	
	
	Periodicity[] getPeriodicities();
	
	
	public class TimeSeriesCsvResource extends CsvSeriesResource implements TimeSeriesResource
	{
		/**
		 * Built in a field initialiser, so it exists before either constructor body runs.
		 */
		public PeriodicityMapping periodicity = new PeriodicityMapping(resourceConfig);

		/**
		 * For a TimeSeries the incoming parameters are replaced by a fresh map holding just the
		 * interval for the series' calendar; other series pass straight through.
		 */
		@Override
		protected int updateSeries(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload) throws IOException, JSONException
		{
			if (series instanceof TimeSeries)
			{
				TimeSeries timeSeries = (TimeSeries)series;
				return updateCsvTimeSeries(dataset, timeSeries, timeSeries.getCalendar(), reload);
			}
			return super.updateSeries(dataset, series, retrievalParams, reload);
		}

		@Override
		public TimeSeries newSeries(Identifier id, Identifier range) throws IllegalAccessException, InstantiationException
		{
			// The cast fails unless the format's registered series class is a TimeSeries.
			TimeSeries series = (TimeSeries)super.newSeries(id, range);
			series.setCalendar(periodicity.getDefaultPeriodicity());
			return series;
		}

		public int updateCsvTimeSeries(Dataset dataset, TimeSeries series, Periodicity period, boolean reload) throws IOException, JSONException
		{
			KeyValueMap retrievalParams = new KeyValueMap();
			
			// Must run before the base update, which then merges resource and dataset settings
			// into this map and keeps the interval.
			periodicity.applyPeriodicity(period, retrievalParams);		// configure periodicity
			
			return super.updateSeries(dataset, series, retrievalParams, reload);
		}
		
		public TimeSeriesCsvResource()
		{
			setName("TIME-SERIES-CSV");
		}
		
		public TimeSeriesCsvResource(String name, Periodicity defaultPeriodicity, ValueFormat format, String requestUrl, char delimiter, long updateFreq)
		{
			super(name, format, requestUrl, delimiter, updateFreq);
			setName("TIME-SERIES-CSV");
			
			periodicity.setDefaultPeriodicity(defaultPeriodicity);
		}

		@Override
		public Periodicity[] getPeriodicities()
		{
			return periodicity.getPeriodicities();
		}
	}
	
	public class TimeSeriesJsonResource extends JsonArraySeriesResource implements TimeSeriesResource
	{
		/**
		 * Assigned in both constructors after the superclass constructor returns, so it is null
		 * during superclass construction.
		 */
		public PeriodicityMapping periodicity;
		
		@Override
		protected int updateSeries(Dataset dataset, DataSeries series, KeyValueMap retrievalParams, boolean reload) throws IOException, JSONException
		{
			if (series instanceof TimeSeries)
			{
				TimeSeries timeSeries = (TimeSeries)series;
				return updateJsonSeriesForPeriodicity(dataset, timeSeries, timeSeries.getCalendar(), reload);
			}
			return super.updateSeries(dataset, series, retrievalParams, reload);
		}

		@Override
		public TimeSeries newSeries(Identifier id, Identifier range) throws IllegalAccessException, InstantiationException
		{
			TimeSeries series = (TimeSeries)super.newSeries(id, range);
			series.setCalendar(periodicity.getDefaultPeriodicity());
			return series;
		}

		/**
		 * Same flow as the CSV variant: interval from the series' periodicity, then the shared
		 * frequency gate and JSON array loading.
		 */
		public int updateJsonSeriesForPeriodicity(Dataset dataset, TimeSeries series, Periodicity period, boolean reload) throws IOException, JSONException
		{
			KeyValueMap retrievalParams = new KeyValueMap();
			
			periodicity.applyPeriodicity(period, retrievalParams);		// configure periodicity
			
			return super.updateSeries(dataset, series, retrievalParams, reload);	
		}
		
		public TimeSeriesJsonResource()
		{
			periodicity = new PeriodicityMapping(resourceConfig);
			setName("TIME-SERIES-JSONArray");
		}
		
		public TimeSeriesJsonResource(String name, Periodicity defaultPeriodicity, ValueFormat mapping, String arrayPath, String requestUrl, long updateFreq)
		{
			super(name, mapping, arrayPath, requestUrl, updateFreq);
			
			periodicity = new PeriodicityMapping(resourceConfig);
			
			periodicity.setDefaultPeriodicity(defaultPeriodicity);
			setName("TIME-SERIES-JSONArray");
		}

		@Override
		public Periodicity[] getPeriodicities()
		{
			return periodicity.getPeriodicities();
		}
	}
}
