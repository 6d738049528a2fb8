package app.dataset;

import app.model.Identifiable;
import app.model.Identifier;
import app.model.KeyValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lib.drarivan.datastructure.dataset.series.DataSeries;

// container for the series and the information describing them.
public class Dataset implements Identifiable {

	/**
	 * Keys are trimmed, upper-cased names, so lookups ignore case and surrounding spaces. Being a
	 * HashMap, iteration order is not insertion order.
	 */
	private Map seriesByName = new HashMap();

	private KeyValueMap metadata;

	protected Identifier dataSource;

	private String type;

	private Identifier identifier;

	public Dataset(Identifier identifier) {
		metadata = new KeyValueMap();
		dataSource = null;
		// A new dataset has type "DEFAULT", no data source and empty metadata.
		type = "DEFAULT";
		this.identifier = identifier;
	}

	@Override
	public Identifier getIdentifier() {
		return identifier;
	}

	// returns the resource type
	public String getType() {
		return type;
	}

	// returns the data source information
	public Identifier getDataSource() {
		return dataSource;
	}

	// adds time series to the dataset
	public void addSeries(NamedSeries... namedseries) {
		NamedSeries arr$[] = namedseries;
		int len$ = arr$.length;
		for (int i$ = 0; i$ < len$; i$++) {
			NamedSeries item = arr$[i$];
			String seriesName = item.getName();
			// A null or blank name gets a random integer key, so that series is reachable only
			// through getAllSeries. Equal keys replace: " close" then "Close" both land on
			// "CLOSE", and the second is kept.
			if (seriesName == null || seriesName.trim().isEmpty())
				seriesName = String.valueOf(ThreadLocalRandom.current().nextInt());
			seriesByName.put(seriesName.trim().toUpperCase(), item);
		}
	}

	// tests for the existence of an series within the dataset
	public boolean hasSeries(String seriesName) {
		// A null name is reported as absent instead of throwing.
		if (seriesName == null)
			return false;
		else
			return seriesByName.containsKey(seriesName.trim().toUpperCase());
	}

	// returns the metadata of the dataset
	public KeyValueMap getMetadata() {
		return metadata;
	}

	// returns a series by name
	public NamedSeries getSeries(String seriesName) {
		if (seriesName == null)
			return null;
		else
			return (NamedSeries) seriesByName.get(seriesName.trim().toUpperCase());
	}

	// returns a collection of the series
	public NamedSeries[] getAllSeries() {
		return (NamedSeries[]) seriesByName.values().toArray(new NamedSeries[seriesByName.size()]);
	}

	// returns the series in the dataset
	public DataSeries[] getTimeSeries() {
		// Only DataSeries entries are returned; other NamedSeries are skipped.
		List tempseries = new ArrayList();
		Iterator i$ = seriesByName.values().iterator();
		do {
			if (!i$.hasNext())
				break;
			NamedSeries item = (NamedSeries) i$.next();
			if (item instanceof DataSeries)
				tempseries.add((DataSeries) item);
		} while (true);
		return (DataSeries[]) tempseries.toArray(new DataSeries[tempseries.size()]);
	}

	// returns an array of the series names in the dataset
	public String[] getSeriesNames() {
		List series = new ArrayList();
		Iterator i$ = seriesByName.values().iterator();
		do {
			if (!i$.hasNext())
				break;
			NamedSeries item = (NamedSeries) i$.next();
			// Names come from the series itself, not the normalized key, so case and spacing are
			// as given.
			if (item instanceof DataSeries)
				series.add(((DataSeries) item).getName());
		} while (true);
		return (String[]) series.toArray(new String[series.size()]);
	}

	// sets a data source id
	public void setDataSource(Identifier dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public String toString() {
		return identifier.toString();
	}

	public void setMetadata(KeyValueMap metadata) {
		this.metadata = metadata;
	}

	public void setType(String type) {
		this.type = type;
	}

	// data set creation interface
	public static interface DatasetFactory {
		abstract Dataset create(Identifier datasetIdentifier);
	}
}
