/*
 * Keeps a watchlist of securities as a datasource record and turns streamed quotes into display
 * values. Each WatchlistEntry is both a subscription and its own quote listener. onQuoteUpdate
 * copies the fields a quote carries, derives the change, the percent change and the price
 * direction, and then notifies the entry's WatchlistListener. WatchlistSettings is the group that
 * owns the entries: it skips duplicates by identifier and guards adds, removals and listener
 * changes with its monitor. createTypeRegistry maps the WATCHLIST and WATCHLIST-ENTRY element
 * names to these classes for XmlConfigSerializer, and applyRecord replaces settings with the group
 * it is given.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.ConfigGroup.BaseConfigGroup;
import app.config.ConfigNode.BaseConfigNode;
import app.config.XmlConfigSerializer;
import app.datasource.xml.AbstractDatasource;
import app.datasource.xml.AbstractDatasource.DatasourceCallback;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.params.Parameter;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Subscription;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

public class Watchlist extends AbstractDatasource implements DatasourceCallback {
	static public interface WatchlistListener {
		public void onEntryChanged(WatchlistEntry watchitem);
	}

	static public class WatchlistEntry extends BaseConfigNode implements LiveDataSource.QuoteListener, Subscription {
		public static final Format timeFormat = new SimpleDateFormat("HH:mm:ss");
		public static final Format dateFormat = new SimpleDateFormat("d MMM HH:mm");
		public static final NumberFormat numberFormat = new DoubleType.AdaptiveNumberFormat();

		/**
		 * Set per entry, either through WatchlistSettings.setListener or directly; onQuoteUpdate
		 * calls it after every update when it is not null.
		 */
		public WatchlistListener listener;
		public boolean changed;
		public Parameter countrySetting = addParameter("ENTRY:COUNTRY", "Country Code", DataTypes.textType, null);
		public Parameter pairWithBaseSetting = addParameter("ENTRY:PAIR-WITH-BASE-CURRENCY", "Pair with base/fiat currency", DataTypes.booleanType, false);
		public Identifier security = null;
		public KeyValueMap quote = null;
		public Quote liveQuote = null;

		public Date lastTradeDate = null;
		public Double lastPrice = null;
		public Double changePercent = null;
		public Double change = null;
		public Double volume = null;
		/**
		 * onQuoteUpdate sets this back to true after each quote, and nothing in this class ever
		 * sets it to false.
		 */
		public boolean fresh = true;
		public boolean priceDown = false;
		public String quoteLabel = null;
		public String subtitle = null;
		public String detail = null;
		public String note = null;

		public static String formatPrice(Double price) {
			return price != null ? DataTypes.decimalType.display(price) : null;
		}

		public static String toPlainString(Double price) {
			return price != null ? String.valueOf(price) : null;
		}

		public static String formatSignedChange(Double val) {
			// Zero and positive values get a leading "+", so 0.0 also shows a "+"; negative values
			// get no prefix added here.
			return val != null ? (val.doubleValue() >= 0 ? "+" : "") + DataTypes.decimalType.display(val) : null;
		}

		public static String formatPercent(Double val) {
			return val != null ? DoubleType.PercentType.signedPercentFormat.format(val) : null;
		}

		// Dates of the current day show only the time
		public static String formatDate(Date date) {
			if (date == null)
				return null;
			final boolean isToday = TimeType.isSameDay(date, new Date());
			return (isToday ? timeFormat : dateFormat).format(date);
		}

		@Override
		public Identifier getSymbol() {
			return getIdentifier();
		}

		// Falls back to the quote's label, then to the identifier's id
		public String getDisplayName() {
			final String name = getIdentifier().getLabel();
			return StringType.isBlank(name) ? (StringType.isBlank(
					quoteLabel) ? getIdentifier().getId() : quoteLabel) : name;
		}

		@Override
		public Identifier getAlias() {
			return this.security;
		}

		@Override
		public LiveDataSource.QuoteListener getListener() {
			return this;
		}

		public String getCountry() {
			return countrySetting.getStringOrNull();
		}

		public AutocompleteSource.Suggestion toResource() {
			// Both security and quote must be set; until then the entry has no suggestion, and
			// toResourceArray leaves it out.
			if (security == null || quote == null)
				return null;
			return new AutocompleteSource.Suggestion(getIdentifier(), security, quote,pairWithBaseSetting.getBoolean());
		}

		public String getDescription() {
			// The parts are joined with " | " and empty parts drop out. For example, a date shown
			// as "14:05:00" with subtitle "EXCH" and detail "USD" gives "14:05:00 | EXCH | USD",
			// while with no date the result starts with " | ".
			String date = lastTradeDate != null ? getFormattedDate() : "";
			String subtitle = this.subtitle == null
					|| this.subtitle.isEmpty() ? "" : " | " + this.subtitle;
			String detail = this.detail == null || this.detail.isEmpty() ? "" : " | " + this.detail;
			return date + subtitle + detail;
		}

		public String getFormattedLastPrice() {
			// The adaptive NumberFormat is used only when the live quote is marked delayed.
			// Otherwise the plain double text is returned, so 12.5 becomes "12.5", and a null
			// price gives null.
			return lastPrice != null && liveQuote != null && liveQuote.delayed ? numberFormat.format(lastPrice) : toPlainString(lastPrice);
		}

		@Override
		public KeyValueMap getOptions() {
			return quote;
		}

		public String getFormattedChange() {
			return formatSignedChange(change);
		}

		public String getFormattedChangePercent() {
			return formatPercent(changePercent);
		}

		public String getFormattedDate() {
			return formatDate(lastTradeDate);
		}

		public void setCountry(String country) {
			countrySetting.setValue(country);
		}

		@Override
		public void onQuoteUpdate(Identifier symbol, Quote data) {
			// Each field below is copied only when the quote carries it, so a partial quote leaves
			// earlier values in place.
			liveQuote = data;

			if (data.containsField(Quote.label)) {
				this.quoteLabel = data.getStringValue(Quote.label);
				// The quote's label fills the identifier label only when that label is blank, so
				// an existing label is kept.
				if (StringType.isBlank(this.getIdentifier().getLabel()) && !StringType.isBlank(quoteLabel))
					this.getIdentifier().setLabel(this.quoteLabel);
			}

			if (data.containsField(Quote.exchange))
				this.subtitle = data.getStringValue(Quote.exchange);

			if (data.containsField(Quote.currency))
				this.detail = data.getStringValue(Quote.currency);

			if (data.containsField(Quote.timestamp))
				this.lastTradeDate = data.getDateValue(Quote.timestamp);

			if (data.containsField(Quote.lastPrice)) {
				// The old and new prices are compared before overwriting: going from 105 to 100
				// sets priceDown, while the first price, an unchanged price or a rise clears it.
				priceDown = lastPrice != null && lastPrice > data.getDoubleValue(Quote.lastPrice);
				this.lastPrice = data.getDoubleValue(Quote.lastPrice);
			}

			// lastPrice here may come from an earlier quote when this one carries only
			// previousClose. Example: a lastPrice of 110 and a previousClose of 100 give a change
			// of 10 and a changePercent of 10.
			if (data.containsField(Quote.previousClose) && lastPrice != null) {
				double prevPrice = data.getDoubleValue(Quote.previousClose);
				this.change = lastPrice - prevPrice;
				this.changePercent = (lastPrice - prevPrice) * 100 / prevPrice;
			}

			if (data.containsField(Quote.volume))
				this.volume = data.getDoubleValue(Quote.volume);

			fresh = true;

			// The listener is called directly on the thread that called onQuoteUpdate, after all
			// fields are updated.
			if (listener != null)
				listener.onEntryChanged(this);
		}

		public WatchlistEntry(Identifier uid) {
			super("WATCHLIST-ENTRY");
			setIdentifier(uid);
		}

		public WatchlistEntry() {
			super("WATCHLIST-ENTRY");
		}

		@Override
		public boolean equals(Object obj) {
			// Two entries are equal when their identifiers are equal, whatever their quote state;
			// against any other type the base equals decides.
			return obj instanceof WatchlistEntry ? getIdentifier().equals(((WatchlistEntry) obj).getIdentifier()) : super.equals(obj);
		}
	}

	static public class WatchlistSettings extends BaseConfigGroup {
		protected String title = setParameterName("Watchlist", "Watchlist Analytics");
		protected Parameter benchmark = addParameter("Watchlist:BENCHMARK", "Performance-Benchmark", DataTypes.identifierType, null);
		protected Parameter riskFreeRate = addParameter("Watchlist:RISK-FREE-RATE", "Risk-Free Interest Rate (Annual)", DataTypes.numberType, 0.0);
		protected Parameter sortType = addParameter("Watchlist:Sort-Type", null, DataTypes.textType, null);
		protected Parameter fullNames = addParameter("Watchlist:Full-Names", "Show Full Security Name", DataTypes.booleanType, true);
		protected Parameter showAbsoluteChanges = addParameter("Watchlist:show-absolute-changes", "Show Absolute Changes", DataTypes.booleanType, false);
		public boolean visible;

		/**
		 * Entries without a suggestion are skipped, so the result can be shorter than the input
		 * and its indexes need not line up with it.
		 */
		public static AutocompleteSource.Suggestion[] toResourceArray(WatchlistEntry... array) {
			List<AutocompleteSource.Suggestion> list = new ArrayList<AutocompleteSource.Suggestion>();
			for (int i = 0; i < array.length; i++) {
				AutocompleteSource.Suggestion resource = array[i].toResource();
				if (resource != null)
					list.add(resource);
			}
			return list.toArray(new AutocompleteSource.Suggestion[list.size()]);
		}

		public static Identifier[] toSecurityArray(WatchlistEntry... array) {
			// Gives one identifier per entry, in the same order; each is the entry's own
			// identifier, not its security alias.
			final Identifier[] alias = new Identifier[array.length];
			for (int i = 0; i < array.length; i++)
				alias[i] = array[i].getIdentifier();
			return alias;
		}

		public boolean isShowFullNames() {
			// An unset value reads as true.
			return fullNames.isNull() ? true : fullNames.getBoolean();
		}

		public void setSortType(String type) {
			sortType.setValue(type);
		}

		public synchronized WatchlistEntry addEntry(String id, String label, String assetClass, String country) {
			// Both the id and the label pass through Identifier.sanitize before the identifier is
			// built with the asset class.
			WatchlistEntry entry = new WatchlistEntry(new Identifier(Identifier.sanitize(id), Identifier.sanitize(label), assetClass));
			entry.setCountry(country);
			// If an entry with the same identifier already exists, addEntries skips this one, yet
			// this method still returns the new entry, which is then not in the group.
			addEntries(entry);
			return entry;
		}

		public synchronized void addEntries(WatchlistEntry... entries) {
			for (BaseConfigNode entry : entries) {
				// Duplicates are judged by identifier, against existing children and also against
				// entries earlier in the same call, since each entry is added before the next
				// check.
				if (!hasChild(entry.getIdentifier()))
					addChild(entry);
			}
		}

		public double getRiskFreeRate() {
			// An unset rate reads as 0.
			return riskFreeRate.isNull() ? 0 : riskFreeRate.getDouble().doubleValue();
		}

		public Identifier getBenchmark() {
			return benchmark.isNull() ? null : (Identifier) benchmark.getValue();
		}

		public Identifier[] getSecurities() {
			return toSecurityArray(getChildren());
		}

		@Override
		public WatchlistEntry[] getChildren() {
			return (WatchlistEntry[]) super.toObjectArray(new WatchlistEntry[childCount()]);
		}

		@Override
		public WatchlistEntry getChild(int index) {
			return (WatchlistEntry) super.getChild(index);
		}

		public String getSortType() {
			return sortType.getStringOrNull();
		}

		public synchronized void removeSecurities(Identifier... securities) {
			// Removal goes by identifier; unlike removeEntries, this leaves each removed entry's
			// listener in place.
			for (Identifier security : securities)
				removeChildren(security);
		}

		public synchronized void removeEntries(WatchlistEntry... entries) {
			for (WatchlistEntry entry : entries) {
				// The listener is cleared first, so a removed entry that still receives quotes no
				// longer notifies it.
				entry.listener = null;
				removeChildren(entry.getIdentifier());
			}
		}

		@Override
		public int childCount() {
			return super.childCount();
		}

		public WatchlistSettings() {
			super("WATCHLIST");
			// Both constructors disable the benchmark parameter; setBenchmark can still store a
			// value in it.
			this.benchmark.setEnabled(false);
		}

		public WatchlistSettings(Identifier uid) {
			super("WATCHLIST");
			setIdentifier(uid);
			this.benchmark.setEnabled(false);
		}

		public void setBenchmark(Identifier benchmark) {
			this.benchmark.setValue(benchmark);
		}

		public synchronized void setListener(WatchlistListener listener) {
			// Only the entries present now get the listener; entries added later keep whatever
			// listener they already have, which is null for new ones.
			for (WatchlistEntry entry : getChildren())
				entry.listener = listener;
		}

		public void setRiskFreeRate(double riskFreeRate) {
			this.riskFreeRate.setValue(riskFreeRate);
		}

		public boolean isShowAbsoluteChanges() {
			// An unset value reads as false.
			return showAbsoluteChanges.isNull() ? false : showAbsoluteChanges.getBoolean();
		}
	}

	public WatchlistSettings settings = new WatchlistSettings();

	public static XmlConfigSerializer createTypeRegistry() {
		Map<String, Class<?>> registry = new HashMap<String, Class<?>>();
		registry.put("WATCHLIST", WatchlistSettings.class);
		registry.put("WATCHLIST-ENTRY", WatchlistEntry.class);
		return new XmlConfigSerializer(registry);
	}

	public Watchlist() {
		this("Unnamed");
	}

	@Override
	public void applyRecord(ConfigGroup record) {
		// Replaces the whole settings group, and a record that is not a WatchlistSettings throws
		// ClassCastException; listeners on the old group's entries are not cleared here.
		this.settings = (WatchlistSettings) record;
	}

	@Override
	public XmlConfigSerializer getSchema() {
		return createTypeRegistry();
	}

	@Override
	public ConfigGroup getRecord() {
		return this.settings;
	}

	public Watchlist(String title) {
		super("WATCHLIST", title);
	}

}
