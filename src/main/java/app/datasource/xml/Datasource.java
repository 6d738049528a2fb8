package app.datasource.xml;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.dataset.Dataset;
import app.dataset.NamedSeries;
import app.model.Identifiable;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;
import time.Periodicity;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.resource.Bookmarks;
import lib.drarivan.datastructure.datasource.resource.RestResource;
import lib.drarivan.datastructure.datasource.resource.RssResource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource;
import lib.drarivan.datastructure.datasource.resource.TimeSeriesResource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;

/**
 * Datasource model.
 * 
 *
 */
public abstract class Datasource implements Identifiable, ParameterSetProvider {

	/**
	 * Update listener.
	 * 
	 *
	 */
	public interface UpdateListener {
		void onError(Identifier datasourceName, String resourceName, Exception ex);

		void onUpdateStart(Identifier datasourceName, String resourceName);

		void onUpdateEnd(Identifier datasourceName, String resourceName);
	}

	/*
	 * Default time zone.
	 */
	public static TimeZone defaultTimeZone = null;

	/*
	 * Default currency.
	 */
	public static String defaultCurrency = "USD";

	// Initialize time zone & currency
	static {
		defaultTimeZone = TimeZone.getDefault();
		final Currency currency;
		try {
			currency = Currency.getInstance(Locale.getDefault());
			defaultCurrency = currency.getCurrencyCode();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/** Identifier. */
	private Identifier identity = new Identifier("unnamed", "ungrouped");

	/** Parameter container. */
	protected ParameterContainer parameters = new ParameterContainer("Datasource");

	/** Attributes. */
	private KeyValueMap attributes = new KeyValueMap();

	/** Update listener. */
	protected UpdateListener listener = null;

	/** Resources. */
	protected Map resources = new HashMap();

	/** Authorization required flag. */
	private boolean authorizationRequired = false;

	/** Authorization notice. */
	private String authorizationNotice = null;

	/** Enabled flag. */
	private boolean enabled = true;

	/** Primary flag. */
	private boolean primary = false;

	/**
	 * Constructor.
	 */
	public Datasource() {
	}

	/**
	 * Set attributes.
	 * 
	 * @param attributes
	 */
	public void setAttributes(final KeyValueMap attributes) {
		this.attributes = attributes;
	}

	/**
	 * Get resource of given name included in this datasource.
	 * 
	 * @param key
	 * @return
	 */
	public AbstractDatasource getResource(final String key) {
		return key == null ? null : (AbstractDatasource) this.resources.get(key.trim().toUpperCase());
	}

	/**
	 * Get all resources in this datasource.
	 * 
	 * @return A map with resource names as key and resource instances as values.
	 */
	public Map getResources() {
		return this.resources;
	}

	/**
	 * Get all resources in this datasource.
	 * 
	 * @return A collection of all added resources.
	 */
	public Collection getAllResources() {
		return this.resources.values();
	}

	/**
	 * Retrieve the last key resource of this datasource. Note that each datasource
	 * can have multiple resources, but only the last one found is returned by this
	 * function.
	 * 
	 * @return The actual resource, NULL otherwise.
	 */
	public Bookmarks findLastKeyResource() {
		final Iterator iterator = this.getAllResources().iterator();
		Bookmarks r = null;

		while (iterator.hasNext()) {
			final AbstractDatasource resource = (AbstractDatasource) iterator.next();
			if (resource instanceof Bookmarks) {
				r = (Bookmarks) resource;
			}
		}

		return r;
	}

	/**
	 * Get authorization required flag.
	 * 
	 * @return A boolean value.
	 */
	public boolean isAuthorizationRequired() {
		return this.authorizationRequired;
	}

	/**
	 * Check if this datasource has been enabled to receive data.
	 * 
	 * @return True if yes, false otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Method isPrimary.
	 * 
	 * @return boolean
	 */
	public boolean isPrimary() {
		return primary;
	}

	@Override
	public ParameterSet[] getSets() {
		return this.parameters.getSets();
	}

	@Override
	public Identifier getIdentifier() {
		return this.identity;
	}

	/**
	 * Set the authorization required flag.
	 * 
	 * @param flag   The required flag to set.
	 * @param notice The authorization notice.
	 */
	public void setAuthorization(final boolean flag, final String notice) {
		this.authorizationRequired = flag;
		this.authorizationNotice = notice;
	}

	/**
	 * Get the datasource type name.
	 * 
	 * @return The datasource type name.
	 */
	public String getTypeName() {
		return "DEFAULT";
	}

	/**
	 * Method setEnabled.
	 * 
	 * @param enabled boolean
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Method setListener.
	 * 
	 * @param listener UpdateListener
	 */
	public void setListener(final UpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Add resource to datasource.
	 * 
	 * @param resource The resource to add.
	 */
	public void addResource(final AbstractDatasource resource) {
		resource.setIdentifier(this.getIdentifier());
		resource.validate();
		this.resources.put(resource.getResourceName().trim().toUpperCase(), resource);
	}

	/**
	 * Check if this resource is part of the datasource.
	 * 
	 * @param key The resource name to search for.
	 * @return True if resource exists, false if not.
	 */
	public boolean hasResource(final String key) {
		return key == null ? false : this.resources.containsKey(key.trim().toUpperCase());
	}

	/**
	 * Get the named series of the dataset, creating it from the matching series
	 * resource if the dataset does not contain it yet.
	 * 
	 * @param dataset      Dataset.
	 * @param resourceName Resource name.
	 * @return The series, or null if no matching series resource exists.
	 * @throws IllegalAccessException Exception.
	 * @throws InstantiationException Exception.
	 */
	public NamedSeries loadDataset(final Dataset dataset, final String resourceName)
			throws IllegalAccessException, InstantiationException {
		NamedSeries series;
		if (dataset.hasSeries(resourceName)) {
			series = dataset.getSeries(resourceName);
		} else {
			final AbstractDatasource resource = this.getResource(resourceName);
			if (resource instanceof SeriesResource) {
				final DataSeries ds = ((SeriesResource) resource).newSeries(dataset.getIdentifier(),
						dataset.getDataSource());
				dataset.addSeries(ds);
				series = ds;
			} else {
				series = null;
			}
		}

		return series;
	}

	/**
	 * Get authorisation notice.
	 * 
	 * @return A text or null.
	 */
	public String getAuthorizationNotice() {
		return this.authorizationNotice;
	}

	/**
	 * Retrieve the last autocomplete resource of this datasource.
	 * 
	 * @return Autocomplete source instance, NULL otherwise.
	 */
	public AutocompleteSource findLastDataResource() {
		final Iterator iterator = this.getAllResources().iterator();
		AutocompleteSource r = null;

		while (iterator.hasNext()) {
			final AbstractDatasource resource = (AbstractDatasource) iterator.next();
			if (resource instanceof AutocompleteSource) {
				r = (AutocompleteSource) resource;
			}
		}

		return r;
	}

	/**
	 * Set parameters.
	 * 
	 * @param sets Parameter sets.
	 */
	public void setParameters(final ParameterSet[] sets) {
		this.parameters.addSets(sets);
	}

	/**
	 * Get attributes.
	 * 
	 * @return Attribute map.
	 */
	public KeyValueMap getAttributes() {
		return this.attributes;
	}

	/**
	 * Retrieves the last streaming resource of this datasource. If more than one
	 * streaming resource exists, only the last one found will be returned.
	 * 
	 * @return The actual resource, NULL otherwise.
	 */
	public RestResource findLastEventResource() {
		final Iterator iterator = this.getAllResources().iterator();
		RestResource r = null;

		while (iterator.hasNext()) {
			final AbstractDatasource resource = (AbstractDatasource) iterator.next();
			if (resource instanceof RestResource) {
				r = (RestResource) resource;
			}
		}

		return r;
	}

	/**
	 * Method setPrimary.
	 * 
	 * @param primary boolean
	 */
	public void setPrimary(final boolean primary) {
		this.primary = primary;
	}

	/**
	 * Retrieve the last RSS resource of this datasource. Note that each datasource
	 * can have multiple RSS feed resources, but only the last one found is returned
	 * by this function.
	 * 
	 * @return The actual resource, NULL otherwise.
	 */
	public RssResource findLastFeedResource() {
		final Iterator iterator = this.getAllResources().iterator();
		RssResource r = null;

		while (iterator.hasNext()) {
			final AbstractDatasource resource = (AbstractDatasource) iterator.next();
			if (resource instanceof RssResource) {
				r = (RssResource) resource;
			}
		}

		return r;
	}

	@Override
	public void setIdentifier(final Identifier datasourceIdentifier) {
		this.identity = datasourceIdentifier;
	}

	@Override
	public String toString() {
		return getIdentifier().getLabel();
	}

	/**
	 * Constructor.
	 * 
	 * @param datasourceName Datasource name.
	 */
	public Datasource(final Identifier datasourceName) {
		this.identity = datasourceName;
	}

	/**
	 * Abstract methods.
	 */
	public abstract boolean updateDataset(Dataset dataset, String resourceName, boolean force);

	public abstract boolean updateAll(Dataset dataset, boolean force);

	public abstract Dataset createDataset(Identifier datasetName, Identifier dataSourceName, KeyValueMap attributes)
			throws IllegalAccessException, InstantiationException;

	/**
	 * Series datasource.
	 * 
	 */
	public static class SeriesDatasource extends Datasource {

		/**
		 * Get periodicities of values for this series.
		 * 
		 * @param seriesName Series name.
		 * @return Values set for this series.
		 */
		public Periodicity[] getSeriesValues(final String seriesName) {
			final AbstractDatasource resource = this.getResource(seriesName);
			return resource instanceof TimeSeriesResource ? ((TimeSeriesResource) resource).getPeriodicities() : new Periodicity[0];
		}

		@Override
		public boolean updateDataset(final Dataset dataset, final String seriesName, final boolean force) {
			NamedSeries series = null;
			boolean updated = false;

			try {
				if (dataset.hasSeries(seriesName)) {
					series = dataset.getSeries(seriesName);
				} else {
					series = loadDataset(dataset, seriesName);
				}

				if (series == null) {
					final String resourceName = "Unable to update dataset '" + dataset.getIdentifier()
							+ "'. Resource '" + seriesName + "' ist not found.";
					System.out.println(">>> WARNING: " + resourceName);
					return false;
				}

				if (this.listener != null) {
					this.listener.onUpdateStart(dataset.getIdentifier(), seriesName);
				}

				final AbstractDatasource resource = this.getResource(seriesName);
				if (resource instanceof SeriesResource && series instanceof DataSeries) {
					((SeriesResource) resource).updateSeriesFromResource(dataset, (DataSeries) series, force);
				} else {
					throw new RuntimeException("Unable to update dataset '" + series + "'. Invalid Resource '"
							+ seriesName + "' type.");
				}

				if (this.listener != null) {
					this.listener.onUpdateEnd(dataset.getIdentifier(), seriesName);
				}

				updated = true;
				return updated;
			} catch (final FileNotFoundException e) {
				if (this.listener != null) {
					this.listener.onError(dataset.getIdentifier(), seriesName, e);
				}

				final String resourceName = "Unable to update dataset '" + dataset.getIdentifier() + "' (Resource '"
						+ seriesName + "'): " + e.getMessage();
				System.out.println(">>> WARNING: " + resourceName);
				return updated;
			} catch (final Exception ex) {
				ex.printStackTrace();
				if (this.listener != null) {
					this.listener.onError(dataset.getIdentifier(), seriesName, ex);
				}
			}

			return updated;
		}

		@Override
		public boolean updateAll(final Dataset dataset, final boolean force) {
			final NamedSeries[] allSeries = dataset.getAllSeries();
			boolean updated = false;
			final NamedSeries[] seriesArray = allSeries;
			final int count = allSeries.length;

			for (int i = 0; i < count; ++i) {
				final NamedSeries series = seriesArray[i];
				if (this.updateDataset(dataset, series.getName(), force)) {
					updated = true;
				}
			}

			return updated;
		}

		@Override
		public String getTypeName() {
			return "SERIES";
		}

		@Override
		public Dataset createDataset(final Identifier datasetName, final Identifier dataSourceName,
				final KeyValueMap attributes) throws IllegalAccessException, InstantiationException {
			final Dataset dataset = new Dataset(datasetName);
			dataset.setDataSource(dataSourceName);
			dataset.setMetadata(attributes);
			dataset.setType("SERIES");
			final Iterator iterator = this.getAllResources().iterator();

			while (iterator.hasNext()) {
				final AbstractDatasource resource = (AbstractDatasource) iterator.next();
				if (resource instanceof SeriesResource) {
					dataset.addSeries(((SeriesResource) resource).newSeries(datasetName, dataSourceName));
				}
			}

			return dataset;
		}

		@Override
		public String toString() {
			String s = "";

			AbstractDatasource resource;
			for (final Iterator iterator = this.getAllResources().iterator(); iterator.hasNext(); s = new StringBuilder(
					String.valueOf(s)).append(resource.getResourceName()).append(";").toString()) {
				resource = (AbstractDatasource) iterator.next();
			}

			return this.getIdentifier() + " (SERIES):{" + s + "}";
		}

		/**
		 * Constructor.
		 * 
		 * @param datasourceName Datasource name.
		 */
		public SeriesDatasource(final Identifier datasourceName) {
			super(datasourceName);
		}

		/**
		 * Constructor.
		 */
		public SeriesDatasource() {
		}
	}

	/**
	 * Financial datasource.
	 * 
	 */
	public static class FinancialDatasource extends SeriesDatasource {

		/**
		 * Get streaming datasource.
		 * 
		 * @return LiveDataSource
		 * @throws URISyntaxException Exception.
		 */
		public LiveDataSource getStreamingSource() throws URISyntaxException {
			final RestResource source = this.findLastEventResource();
			return source != null ? source.getStream() : null;
		}

		@Override
		public String getTypeName() {
			return "FINANCIAL";
		}

		@Override
		public Dataset createDataset(final Identifier datasetName, final Identifier dataSourceName,
				final KeyValueMap attributes) throws IllegalAccessException, InstantiationException {
			final Dataset dataset = super.createDataset(datasetName, dataSourceName, attributes);
			dataset.setType("FINANCIAL");
			return dataset;
		}

		/**
		 * Constructor.
		 * 
		 * @param dataSourceName Datasource Name.
		 */
		public FinancialDatasource(final Identifier dataSourceName) {
			super(dataSourceName);
		}

		/**
		 * Constructor.
		 */
		public FinancialDatasource() {
		}
	}

}
