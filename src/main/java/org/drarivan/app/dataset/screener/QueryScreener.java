/*
 * Builds the JSON request body for a stock or fund screener from parameters the user has set. Each
 * concrete screener registers its Parameter objects while it is constructed. toJson clears the
 * shared filters list and calls the subclass's buildQuery, which appends one filter node per set
 * option. buildQuery then adds the region, sector, market-cap or rating, and exchange filters
 * through buildEquityQuery or buildFundQuery, and joins them all with AND. Static helpers build
 * every node in the same operator/operands shape. buildQuery may overwrite sortField, sortType and
 * quoteType, so toJson calls it before writing those keys.
 */
package org.drarivan.app.dataset.screener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.LocaleType;
import lib.drarivan.datastructure.datatype.LongType;
import lib.drarivan.datastructure.datatype.RelationalType.Condition;
import lib.drarivan.datastructure.datatype.RelationalType.Condition.Operator;
import lib.drarivan.datastructure.datatype.RelationalType.RelationalCondition;
import lib.drarivan.datastructure.datatype.StringType;

import app.model.Identifier;
import app.params.Parameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drarivan.app.AppSettings;
import org.drarivan.app.dataset.screener.ScreenerViewModel.Screener;
import org.drarivan.app.dataset.screener.ScreenerViewModel.ScreenerMarker;

/**
 * Represents the JSON-query of a Screener using the Query API for Screeners.
 *
 */
public abstract class QueryScreener extends Screener {
	/**
	 * Codes offered for the region choice. The static block turns them into English display names
	 * for countryNames, and addRegionFilter passes the chosen names back through
	 * LocaleType.toCountryCodes to get codes for the query.
	 */
	public static final String[] countryCodes = { "at", "au", "ar", "be", "bh", "br", "ca", "ch", "cl",
			"cn", "cz", "de", "dk", "eg", "es", "fi", "gb", "gr", "hk", "id", "hu", "fr", "ie", "il", "it", "in",
			"jo", "jp", "kw", "kr", "lk", "lu", "mx", "my", "nl", "no", "pe", "nz", "ph", "pk", "pt", "pl", "qa",
			"ru", "se", "sg", "sr", "tf", "tl", "th", "tn", "tr", "us", "vn", "tw", "ve", "za" };
	/**
	 * English display names, filled once in the static block and used as the allowed values of
	 * regionOption.
	 */
	public static final String[] countryNames;
	static {
		// Static initialization finishes before any instance field initializer runs, so
		// regionOption below always sees a filled array.
		countryNames = LocaleType.toCountryNames(Locale.ENGLISH, countryCodes);
		// Sorts in place by natural String order. After this, countryNames[i] no longer lines up
		// with countryCodes[i], so any mapping between the two must go by name, never by index.
		Arrays.sort(countryNames);
	}

	// General Region Settings
	protected String filterTitle = setParameterName("T", "Filters (Currency in USD)");
	/**
	 * Region selection as a string array whose choices are countryNames. It is created with a null
	 * default, and the constructor body then sets it from the app locale; addRegionFilter reads it
	 * when the query is built.
	 */
	protected Parameter regionOption = addParameter("T:REGION", "Region", DataTypes.stringArrayType, null, countryNames);

	/**
	 * Raw list of JSONObject filter nodes shared by buildQuery, addFilter and the base-class query
	 * builders. toJson clears it first, so it holds only the nodes of the query being built; every
	 * element must be a JSONObject for combineFilterList's array cast.
	 */
	protected List filters = new ArrayList();
	/**
	 * Sort and quote settings taken from the constructor and written out by toJson. Subclass
	 * buildQuery methods may overwrite them from the user's choices. Nothing resets them between
	 * calls, so a value set by an earlier build stays when no label matches.
	 */
	protected String sortField;
	protected String sortType;
	protected String quoteType;

	/**
	 * Must return the top-level query node and may append to filters; toJson empties filters just
	 * before calling it, so each implementation starts from an empty list.
	 */
	protected abstract JSONObject buildQuery() throws JSONException;

	/**
	 * Leaf node {"operator": operator, "operands": [property, value]}. For example,
	 * ("turnoverratio", "LT", 0.5) gives operands ["turnoverratio", 0.5].
	 */
	protected static JSONObject doubleFilter(String property, String operator, double value) throws JSONException {
		return QueryScreener.operatorFilter(operator, new JSONArray().put(property).put(value));
	}

	/**
	 * Same leaf shape as doubleFilter, but the value is put as a long, so whole numbers such as
	 * year counts and cap limits are emitted as integers rather than doubles.
	 */
	protected static JSONObject longFilter(String property, String operator, long value) throws JSONException {
		return QueryScreener.operatorFilter(operator, new JSONArray().put(property).put(value));
	}

	protected static JSONObject stringFilter(String property, String operator, String value) throws JSONException {
		return QueryScreener.operatorFilter(operator, new JSONArray().put(property).put(value));
	}

	/**
	 * Copies the raw list into a JSONObject array for combineFilters. A non-JSONObject element
	 * makes toArray throw ArrayStoreException. An empty list yields a node with an empty operands
	 * array.
	 */
	protected static JSONObject combineFilterList(String operator, List filters) throws JSONException {
		return QueryScreener.combineFilters(operator,
			(JSONObject[]) filters.toArray(new JSONObject[filters.size()]));
	}

	/**
	 * Maps a RelationalCondition to one query node: Equal, Greater and Less become EQ, GT and LT
	 * on the first value, and Between becomes BTWN or a one-sided bound. For example, Greater with
	 * {5.0} on "intradayprice" gives GT with operands ["intradayprice", 5.0]. Any other operator
	 * throws IllegalArgumentException, so options must be created with one of these four.
	 */
	protected static JSONObject rangeFilter(String property, RelationalCondition value) throws JSONException {
		Operator op = value.getOperator();
		if (op == Operator.Equal)
			return QueryScreener.doubleFilter(property, "EQ", value.getValues()[0]);
		else if (op == Operator.Greater)
			return QueryScreener.doubleFilter(property, "GT", value.getValues()[0]);
		else if (op == Operator.Less)
			return QueryScreener.doubleFilter(property, "LT", value.getValues()[0]);
		else if (op == Operator.Between) {
			// A Between with one missing bound turns into a strict one-sided filter. {null, 2.0}
			// gives LT 2.0, {1.0, null} gives GT 1.0, and only when both are set is a BTWN node
			// built.
			if (value.getValues()[0] == null)
				return QueryScreener.doubleFilter(property, "LT", value.getValues()[1]);
			else if (value.getValues()[1] == null)
				return QueryScreener.doubleFilter(property, "GT", value.getValues()[0]);
			else
				return QueryScreener.betweenFilter(property, value.getValues()[0], value.getValues()[1]);
		} else
			throw new IllegalArgumentException("The operators '<=', '>=' and '!=' are not supported by the screener.");
	}

	/**
	 * Shared builder for every node. Leaves and combinations differ only in what operands holds: a
	 * property name followed by values, or nested filter objects.
	 */
	protected static JSONObject operatorFilter(String operator, JSONArray operands) throws JSONException {
		JSONObject filter = new JSONObject();
		filter.put("operator", operator);
		filter.put("operands", operands);
		return filter;
	}

	/**
	 * Puts the given nodes, in argument order, as the operands of one operator node; with no
	 * arguments the operands array is empty.
	 */
	protected static JSONObject combineFilters(String operator, JSONObject... filters) throws JSONException {
		JSONArray array = new JSONArray();
		for (JSONObject filter : filters)
			array.put(filter);
		return QueryScreener.operatorFilter(operator, array);
	}

	/**
	 * One EQ-style leaf per value, with the same property and operator, in input order. Callers
	 * wrap the array in an OR node so that any listed value matches; an empty values array gives
	 * an empty result.
	 */
	protected static JSONObject[] longFilters(String property, String operator, long... values) throws JSONException {
		JSONObject[] filters = new JSONObject[values.length];
		for (int i = 0; i < filters.length; i++)
			filters[i] = QueryScreener.longFilter(property, operator, values[i]);
		return filters;
	}

	/**
	 * String counterpart of longFilters, used for region codes and sector names, with the same
	 * order and empty-input behaviour.
	 */
	protected static JSONObject[] stringFilters(String property, String operator, String... values)
		throws JSONException {
		JSONObject[] filters = new JSONObject[values.length];
		for (int i = 0; i < filters.length; i++)
			filters[i] = QueryScreener.stringFilter(property, operator, values[i]);
		return filters;
	}

	/**
	 * BTWN leaf with operands [property, min, max]. rangeFilter uses it only when both bounds are
	 * present, for example {0.5, 1.5} on a beta field.
	 */
	protected static JSONObject betweenFilter(String property, double min, double max) throws JSONException {
		return QueryScreener.operatorFilter("BTWN", new JSONArray().put(property).put(min).put(max));
	}

	/**
	 * Long counterpart of betweenFilter, used for the market-cap bands, so their limits are
	 * written as integers.
	 */
	protected static JSONObject betweenLongFilter(String property, long min, long max) throws JSONException {
		return QueryScreener.operatorFilter("BTWN", new JSONArray().put(property).put(min).put(max));
	}

	protected void addFilter(JSONObject filter) {
		filters.add(filter);
	}

	/**
	 * An option counts as unset when it has no usable input. That is a Condition whose values are
	 * all null, a blank String, or otherwise whatever Parameter.isNull reports. The Condition test
	 * comes first because an option built by addOption carries a non-null RelationalCondition even
	 * before anything is entered.
	 */
	public boolean isUnset(Parameter option) {
		if ((option.getValue() instanceof Condition) && ((Condition) option.getValue()).isAllNull())
			return true;
		else if (option.getValue() instanceof String)
			return StringType.isBlank((String) option.getValue());
		else
			return option.isNull();
	}

	/**
	 * Creates a fraction-typed parameter whose value is a RelationalCondition with a fixed
	 * operator. Passing null values, as every constructor here does, leaves the option unset until
	 * the user enters numbers, so it adds no filter to the query.
	 */
	public Parameter addOption(String key, String name, Operator operator, Double... values) {
		return super.addParameter(key, name, DataTypes.fractionType, new RelationalCondition(operator, values));
	}

	/**
	 * Adds one OR node holding an EQ leaf on "region" for each selected country, after converting
	 * the display names back to codes.
	 */
	public void addRegionFilter() throws JSONException {
		Object[] values = regionOption.getValues();
		// No filter is added when nothing is selected: a null array, an empty array, or a null
		// first element. The cast below requires the stored values to be a String[].
		if (values != null && values.length != 0 && values[0] != null)
			this.addFilter(QueryScreener.combineFilters("OR",
				QueryScreener.stringFilters("region", "EQ", LocaleType.toCountryCodes(Locale.ENGLISH, true,
					(String[]) values))));
	}

	/**
	 * Serializes the full request. Calling it twice rebuilds the query from the current parameter
	 * values rather than adding to the previous filters.
	 */
	public String toJson() throws JSONException {
		// Without this clear, each call would append the same filters again and the query would
		// grow with repeated ANDed copies.
		filters.clear();
		JSONObject json = new JSONObject();
		// Must run before the sort and quote keys are put, because buildQuery may change
		// sortField, sortType and quoteType from the user's choices.
		JSONObject query = this.buildQuery();
		// Requests a page of size 100 starting at offset 0; paging is fixed here and not taken
		// from any parameter.
		json.put("size", 100);
		json.put("offset", 0);
		json.put("sortField", sortField);
		json.put("sortType", sortType);
		json.put("quoteType", quoteType);
		json.put("topOperator", "AND");
		json.put("query", query);
		json.put("userId", "");
		json.put("userIdType", "guid");
		return json.toString();
	}

	/**
	 * By the time this body runs, the field initializers above have registered the title and
	 * region parameters. Subclass field initializers run only after it returns.
	 */
	public QueryScreener(String identifier, String name, String quoteType, String sortField, String sortType) {
		super(identifier, name);
		this.sortField = sortField;
		this.sortType = sortType;
		this.quoteType = quoteType;
		// Preselects the country of the app's locale, by its English name, so that name must match
		// an entry of countryNames to be a valid choice.
		this.regionOption.setValue(AppSettings.getLocale().getDisplayCountry(Locale.ENGLISH));
	}

	/**
	 * Editable fund screener that the user names and saves. On top of the fund base filters, it
	 * adds fee, fundamentals and performance range options and lets the user choose the fund type
	 * and the sort order.
	 */
	public static class FundScreener extends FundBaseScreener implements ScreenerMarker {
		public static final String[] fundTypes = { "Mutual Fund", "ETF" };
		public static final String[] fundSortLabels = { "Net Assets", "Market Capital Value" };

		/**
		 * Field initializer that runs after the FundBaseScreener parameters are registered and
		 * before this constructor body, so T:NAME is added ahead of T:TYPE and T:SORT.
		 */
		protected Parameter screenerName = addParameter("T:NAME", "Screener Name", DataTypes.textType, "My Fund Screener");
		protected Parameter fundType;
		protected Parameter sortBy;

		protected String feesTitle;
		protected Parameter annualGrossExpenseRatio;
		protected Parameter annualNetExpenseRatio;
		protected Parameter turnoverRatio;

		protected String fundamentalsTitle;
		protected Parameter netAssets;
		protected Parameter marketCapValue;

		protected String historicalPerformanceTitle;
		protected Parameter navChange1Year;
		protected Parameter navChange3Year;
		protected Parameter navChange5Year;

		protected String trailingPerformanceTitle;
		protected Parameter trailingYtdReturn;
		protected Parameter trailing3MonthReturn;
		protected Parameter quarterEndTrailingReturn;

		/**
		 * Copies the user-entered screener name into the identifier's label before saving; the
		 * constructor marks the name as required.
		 */
		@Override
		public void prepareForSave() {
			this.getIdentifier().setLabel(this.screenerName.getStringOrNull());
		}

		/**
		 * Translates the type and sort labels into request values, then adds one range filter for
		 * each option the user has filled in. The two type checks and the two sort checks are
		 * independent ifs; a label matching neither leaves the earlier quoteType or sortField in
		 * place.
		 */
		@Override
		protected JSONObject buildQuery() throws JSONException {
			// "Mutual Fund" selects MUTUALFUND and "ETF" selects ETF, overriding the quoteType
			// chosen by the constructor.
			if (FundScreener.fundTypes[0].equals(this.fundType.getStringOrNull()))
				this.quoteType = "MUTUALFUND";
			if (FundScreener.fundTypes[1].equals(this.fundType.getStringOrNull()))
				this.quoteType = "ETF";
			// "Net Assets" sorts on fundnetassets and "Market Capital Value" on
			// marketcapitalvaluelong. The sort direction stays DESC from the constructor.
			if (this.sortBy.getStringOrNull().equals(fundSortLabels[0]))
				this.sortField = "fundnetassets";
			if (this.sortBy.getStringOrNull().equals(fundSortLabels[1]))
				this.sortField = "marketcapitalvaluelong";

			// Each cast is valid because the option was created by addOption, which stores a
			// RelationalCondition; rangeFilter then turns its operator into LT, GT, EQ or BTWN.
			if (!this.isUnset(this.annualGrossExpenseRatio))
				this.filters.add(QueryScreener.rangeFilter("annualreportgrossexpenseratio", (RelationalCondition) this.annualGrossExpenseRatio.getValue()));
			if (!this.isUnset(this.annualNetExpenseRatio))
				this.filters.add(QueryScreener.rangeFilter("annualreportnetexpenseratio", (RelationalCondition) this.annualNetExpenseRatio.getValue()));
			if (!this.isUnset(this.turnoverRatio))
				this.filters.add(QueryScreener.rangeFilter("turnoverratio", (RelationalCondition) this.turnoverRatio.getValue()));

			if (!this.isUnset(this.netAssets))
				this.filters.add(QueryScreener.rangeFilter("fundnetassets", (RelationalCondition) this.netAssets.getValue()));
			if (!this.isUnset(this.marketCapValue))
				this.filters.add(QueryScreener.rangeFilter("marketcapitalvaluelong", (RelationalCondition) this.marketCapValue.getValue()));

			if (!this.isUnset(this.navChange1Year))
				this.filters.add(QueryScreener.rangeFilter("annualreturnnavy1", (RelationalCondition) this.navChange1Year.getValue()));
			if (!this.isUnset(this.navChange3Year))
				this.filters.add(QueryScreener.rangeFilter("annualreturnnavy3", (RelationalCondition) this.navChange3Year.getValue()));
			if (!this.isUnset(this.navChange5Year))
				this.filters.add(QueryScreener.rangeFilter("annualreturnnavy5", (RelationalCondition) this.navChange5Year.getValue()));

			if (!this.isUnset(this.trailingYtdReturn))
				this.filters.add(QueryScreener.rangeFilter("trailing_ytd_return", (RelationalCondition) this.trailingYtdReturn.getValue()));
			if (!this.isUnset(this.trailing3MonthReturn))
				this.filters.add(QueryScreener.rangeFilter("trailing_3m_return", (RelationalCondition) this.trailing3MonthReturn.getValue()));
			if (!this.isUnset(this.quarterEndTrailingReturn))
				this.filters.add(QueryScreener.rangeFilter("quarterendtrailingreturnytd", (RelationalCondition) this.quarterEndTrailingReturn.getValue()));

			// Adds region, rating and exchange filters, and joins everything in filters with AND.
			return this.buildFundQuery();
		}

		public FundScreener() {
			// The false etf flag gives MUTUALFUND as the starting quoteType; buildQuery replaces
			// it according to the fund type chosen.
			super(Identifier.random(false).getId(), "Custom Fund Screener", false, "fundnetassets", "DESC");
			this.screenerName.setRequired(true);
			this.fundType = addParameter("T:TYPE", "Fund Type", DataTypes.textType, FundScreener.fundTypes[0], FundScreener.fundTypes);
			this.sortBy = addParameter("T:SORT", "Sort by", DataTypes.textType, FundScreener.fundSortLabels[0], FundScreener.fundSortLabels);

			feesTitle = this.setParameterName("FE", "Fees & Expenses");
			{
				// A single null value keeps the Less option unset, so isUnset skips it until a
				// value is entered.
				this.annualGrossExpenseRatio = this.addOption("FE:AGER", "Annual Gross Expense Ratio", Operator.Less, new Double[] { null });
				this.annualNetExpenseRatio = this.addOption("FE:ANER", "Annual Net Expense Ratio", Operator.Less, new Double[] { null });
				// A Between option needs two slots, lower and upper; leaving either null turns it
				// into a one-sided filter in rangeFilter.
				this.turnoverRatio = this.addOption("FE:TR", "Turnover Ratio", Operator.Between, new Double[] { null, null });
			}

			fundamentalsTitle = this.setParameterName("FD", "Fundamentals");
			{
				this.netAssets = this.addOption("FD:NA", "Net Assets", Operator.Greater, new Double[] { null });
				this.marketCapValue = this.addOption("FD:MCV", "Market Capital Value", Operator.Greater, new Double[] { null });
			}

			historicalPerformanceTitle = this.setParameterName("HP", "Historical Performance");
			{
				navChange1Year = this.addOption("HP:NAV1Y", "1Y-Change in Net Asset Value (%)", Operator.Greater, new Double[] { null });
				navChange3Year = this.addOption("HP:NAV3Y", "3Y-Change in Net Asset Value (%)", Operator.Greater, new Double[] { null });
				navChange5Year = this.addOption("HP:NAV5Y", "5Y-Change in Net Asset Value (%)", Operator.Greater, new Double[] { null });
			}

			trailingPerformanceTitle = this.setParameterName("TP", "Trailing Performance");
			{
				trailingYtdReturn = this.addOption("TP:TR-YTD", "Trailing YTD-Return (%)", Operator.Greater, new Double[] { null });
				trailing3MonthReturn = this.addOption("TP:TR-3M", "Trailing 3M-Return (%)", Operator.Greater, new Double[] { null });
				quarterEndTrailingReturn = this.addOption("TP:TR-1Q", "Quarter End Trailing Return YTD (%)", Operator.Greater, new Double[] { null });
			}

			// Type string of this screener kind, assigned after all parameters exist.
			this.type = "YF-CUSTOM-FUND-SCREENER";
		}
	}

	/**
	 * Editable equity screener with a named, saved configuration. It offers a sort choice and
	 * range options across share statistics, short interest, valuation, dividends, profitability,
	 * growth, leverage and liquidity, on top of the equity base filters.
	 */
	public static class EquityScreener extends EquityBaseScreener implements ScreenerMarker {
		public static final String[] sortLabels = { "Market Cap", "52-Weeks-High", "52-Weeks-Low", "Market Gainers",
				"Market Losers" };

		/**
		 * Runs after the EquityBaseScreener field initializers, so market cap, sector and exchange
		 * are registered before the screener name.
		 */
		protected Parameter screenerName = addParameter("T:NAME", "Screener Name", DataTypes.textType, "My Equity Screener");
		protected Parameter sortBy;

		// Share- & TradingStatistics
		protected String shareStatisticsTitle;
		protected Parameter price;
		protected Parameter averageVolume;
		protected Parameter intradayChange;
		protected Parameter fiftyTwoWeekChange;
		protected Parameter beta;
		protected Parameter insiderShares;
		protected Parameter institutionShares;

		// Short-Interest
		protected String shortInterestTitle;
		protected Parameter shortRatio;
		protected Parameter shortOfFloat;
		protected Parameter shortOfShares;

		// Valuation Measures
		protected String valuationTitle;
		protected Parameter peRatio;
		protected Parameter pegRatio;
		protected Parameter priceToSales;
		protected Parameter priceToBook;

		// Dividend Measures
		protected Parameter dividendYield;
		protected Parameter dividendGrowth;

		// Profitability
		protected String profitabilityTitle;
		protected Parameter grossMargin;
		protected Parameter ebitdaMargin;
		protected Parameter netMargin;
		protected Parameter returnOnEquity;
		protected Parameter returnOnAssets;
		protected Parameter returnOnCapital;
		protected Parameter tevToEbit;
		protected Parameter tevToEbitda;
		protected Parameter tevToRevenue;

		// Growth
		protected String growthTitle;
		protected Parameter epsGrowth;
		protected Parameter dilutedEpsGrowth;
		protected Parameter quarterlyRevenueGrowth;
		protected Parameter revenueGrowth;
		protected Parameter ebitdaGrowth;
		protected Parameter netIncomeGrowth;
		protected Parameter operatingCashFlowGrowth;
		protected Parameter freeCashFlowGrowth;

		// Leverage
		protected String leverageTitle;
		protected Parameter debtToEbitda;
		protected Parameter netDebtToEbitda;
		protected Parameter debtToEquity;
		protected Parameter longTermDebtToEquity;

		// Liquidity
		protected String liquidityTitle;
		protected Parameter currentRatio;
		protected Parameter quickRatio;
		protected Parameter operatingCashFlowRatio;
		protected Parameter ebitdaInterestCoverage;
		protected Parameter ebitInterestCoverage;

		@Override
		public void prepareForSave() {
			this.getIdentifier().setLabel(this.screenerName.getStringOrNull());
		}

		@Override
		protected JSONObject buildQuery() throws JSONException {
			// Each label sets both field and direction. For example, "52-Weeks-Low" sorts
			// fiftytwowkpercentchange ascending, while "52-Weeks-High" sorts the same field
			// descending. The five labels give five distinct field and direction pairs.
			if (this.sortBy.getStringOrNull().equals(sortLabels[0])) {
				this.sortField = "intradaymarketcap";
				this.sortType = "DESC";
			}
			if (this.sortBy.getStringOrNull().equals(sortLabels[1])) {
				this.sortField = "fiftytwowkpercentchange";
				this.sortType = "DESC";
			}
			if (this.sortBy.getStringOrNull().equals(sortLabels[2])) {
				this.sortField = "fiftytwowkpercentchange";
				this.sortType = "ASC";
			}
			if (this.sortBy.getStringOrNull().equals(sortLabels[3])) {
				this.sortField = "percentchange";
				this.sortType = "DESC";
			}
			if (this.sortBy.getStringOrNull().equals(sortLabels[4])) {
				this.sortField = "percentchange";
				this.sortType = "ASC";
			}

			// Each set option adds one node through rangeFilter, with the option's fixed operator
			// and the user's number.
			if (!this.isUnset(this.price))
				this.filters.add(QueryScreener.rangeFilter("intradayprice", (RelationalCondition) this.price.getValue()));
			if (!this.isUnset(this.averageVolume))
				this.filters.add(QueryScreener.rangeFilter("avgdailyvol3m", (RelationalCondition) this.averageVolume.getValue()));
			if (!this.isUnset(this.intradayChange))
				this.filters.add(QueryScreener.rangeFilter("percentchange", (RelationalCondition) this.intradayChange.getValue()));
			if (!this.isUnset(this.fiftyTwoWeekChange))
				this.filters.add(QueryScreener.rangeFilter("fiftytwowkpercentchange", (RelationalCondition) this.fiftyTwoWeekChange.getValue()));
			if (!this.isUnset(this.beta))
				this.filters.add(QueryScreener.rangeFilter("beta1year.lasttwelvemonths", (RelationalCondition) this.beta.getValue()));
			if (!this.isUnset(this.insiderShares))
				this.filters.add(QueryScreener.rangeFilter("pctheldinsider", (RelationalCondition) this.insiderShares.getValue()));
			if (!this.isUnset(this.institutionShares))
				this.filters.add(QueryScreener.rangeFilter("pctheldinst", (RelationalCondition) this.institutionShares.getValue()));

			if (!this.isUnset(this.shortRatio))
				this.filters.add(QueryScreener.rangeFilter("days_to_cover_short.value", (RelationalCondition) this.shortRatio.getValue()));
			if (!this.isUnset(this.shortOfFloat))
				this.filters.add(QueryScreener.rangeFilter("short_percentage_of_float.value", (RelationalCondition) this.shortOfFloat.getValue()));
			if (!this.isUnset(this.shortOfShares))
				this.filters.add(QueryScreener.rangeFilter("short_percentage_of_shares_outstanding.value", (RelationalCondition) this.shortOfShares.getValue()));

			if (!this.isUnset(this.peRatio))
				this.filters.add(QueryScreener.rangeFilter("lastclosepriceearnings.lasttwelvemonths", (RelationalCondition) this.peRatio.getValue()));
			if (!this.isUnset(this.pegRatio))
				this.filters.add(QueryScreener.rangeFilter("pegratio_5y", (RelationalCondition) this.pegRatio.getValue()));
			if (!this.isUnset(this.priceToSales))
				this.filters.add(QueryScreener.rangeFilter("lastclosemarketcaptotalrevenue.lasttwelvemonths", (RelationalCondition) this.priceToSales.getValue()));
			if (!this.isUnset(this.priceToBook))
				this.filters.add(QueryScreener.rangeFilter("lastclosepricebookvalue.lasttwelvemonths", (RelationalCondition) this.priceToBook.getValue()));

			if (!this.isUnset(this.dividendYield))
				this.filters.add(QueryScreener.rangeFilter("forward_dividend_yield", (RelationalCondition) this.dividendYield.getValue()));
			// Dividend growth is a plain short parameter rather than a condition, so it is emitted
			// as a strict GT long filter. An entry of 3 keeps only rows whose
			// consecutive_years_of_dividend_growth_count is above 3.
			if (!this.isUnset(this.dividendGrowth))
				this.filters.add(QueryScreener.longFilter("consecutive_years_of_dividend_growth_count", "GT", this.dividendGrowth.getLong().longValue()));

			if (!this.isUnset(this.epsGrowth))
				this.filters.add(QueryScreener.rangeFilter("epsgrowth.lasttwelvemonths", (RelationalCondition) this.epsGrowth.getValue()));
			if (!this.isUnset(this.dilutedEpsGrowth))
				this.filters.add(QueryScreener.rangeFilter("dilutedeps1yrgrowth.lasttwelvemonths", (RelationalCondition) this.dilutedEpsGrowth.getValue()));
			if (!this.isUnset(this.quarterlyRevenueGrowth))
				this.filters.add(QueryScreener.rangeFilter("quarterlyrevenuegrowth.quarterly", (RelationalCondition) this.quarterlyRevenueGrowth.getValue()));
			if (!this.isUnset(this.revenueGrowth))
				this.filters.add(QueryScreener.rangeFilter("totalrevenues1yrgrowth.lasttwelvemonths", (RelationalCondition) this.revenueGrowth.getValue()));
			if (!this.isUnset(this.ebitdaGrowth))
				this.filters.add(QueryScreener.rangeFilter("ebitda1yrgrowth.lasttwelvemonths", (RelationalCondition) this.ebitdaGrowth.getValue()));
			if (!this.isUnset(this.netIncomeGrowth))
				this.filters.add(QueryScreener.rangeFilter("netincome1yrgrowth.lasttwelvemonths", (RelationalCondition) this.netIncomeGrowth.getValue()));
			if (!this.isUnset(this.operatingCashFlowGrowth))
				this.filters.add(QueryScreener.rangeFilter("cashfromoperations1yrgrowth.lasttwelvemonths", (RelationalCondition) this.operatingCashFlowGrowth.getValue()));
			if (!this.isUnset(this.freeCashFlowGrowth))
				this.filters.add(QueryScreener.rangeFilter("leveredfreecashflow1yrgrowth.lasttwelvemonths", (RelationalCondition) this.freeCashFlowGrowth.getValue()));

			if (!this.isUnset(this.grossMargin))
				this.filters.add(QueryScreener.rangeFilter("grossprofitmargin.lasttwelvemonths", (RelationalCondition) this.grossMargin.getValue()));
			if (!this.isUnset(this.ebitdaMargin))
				this.filters.add(QueryScreener.rangeFilter("ebitdamargin.lasttwelvemonths", (RelationalCondition) this.ebitdaMargin.getValue()));
			if (!this.isUnset(this.netMargin))
				this.filters.add(QueryScreener.rangeFilter("netincomemargin.lasttwelvemonths", (RelationalCondition) this.netMargin.getValue()));
			if (!this.isUnset(this.returnOnEquity))
				this.filters.add(QueryScreener.rangeFilter("returnonequity.lasttwelvemonths", (RelationalCondition) this.returnOnEquity.getValue()));
			if (!this.isUnset(this.returnOnAssets))
				this.filters.add(QueryScreener.rangeFilter("returnonassets.lasttwelvemonths", (RelationalCondition) this.returnOnAssets.getValue()));
			if (!this.isUnset(this.returnOnCapital))
				this.filters.add(QueryScreener.rangeFilter("returnontotalcapital.lasttwelvemonths", (RelationalCondition) this.returnOnCapital.getValue()));

			if (!this.isUnset(this.operatingCashFlowRatio))
				this.filters.add(QueryScreener.rangeFilter("operatingcashflowtocurrentliabilities.lasttwelvemonths", (RelationalCondition) this.operatingCashFlowRatio.getValue()));

			if (!this.isUnset(this.tevToEbit))
				this.filters.add(QueryScreener.rangeFilter("lastclosetevebit.lasttwelvemonths", (RelationalCondition) this.tevToEbit.getValue()));
			if (!this.isUnset(this.tevToEbitda))
				this.filters.add(QueryScreener.rangeFilter("lastclosetevebitda.lasttwelvemonths", (RelationalCondition) this.tevToEbitda.getValue()));
			if (!this.isUnset(this.tevToRevenue))
				this.filters.add(QueryScreener.rangeFilter("lastclosetevtotalrevenue.lasttwelvemonths", (RelationalCondition) this.tevToRevenue.getValue()));

			if (!this.isUnset(this.debtToEquity))
				this.filters.add(QueryScreener.rangeFilter("totaldebtequity.lasttwelvemonths", (RelationalCondition) this.debtToEquity.getValue()));
			if (!this.isUnset(this.longTermDebtToEquity))
				this.filters.add(QueryScreener.rangeFilter("ltdebtequity.lasttwelvemonths", (RelationalCondition) this.longTermDebtToEquity.getValue()));
			if (!this.isUnset(this.debtToEbitda))
				this.filters.add(QueryScreener.rangeFilter("totaldebtebitda.lasttwelvemonths", (RelationalCondition) this.debtToEbitda.getValue()));
			if (!this.isUnset(this.netDebtToEbitda))
				this.filters.add(QueryScreener.rangeFilter("netdebtebitda.lasttwelvemonths", (RelationalCondition) this.netDebtToEbitda.getValue()));

			if (!this.isUnset(this.currentRatio))
				this.filters.add(QueryScreener.rangeFilter("currentratio.lasttwelvemonths", (RelationalCondition) this.currentRatio.getValue()));
			if (!this.isUnset(this.quickRatio))
				this.filters.add(QueryScreener.rangeFilter("quickratio.lasttwelvemonths", (RelationalCondition) this.quickRatio.getValue()));
			if (!this.isUnset(this.ebitdaInterestCoverage))
				this.filters.add(QueryScreener.rangeFilter("ebitdainterestexpense.lasttwelvemonths", (RelationalCondition) this.ebitdaInterestCoverage.getValue()));
			if (!this.isUnset(this.ebitInterestCoverage))
				this.filters.add(QueryScreener.rangeFilter("ebitinterestexpense.lasttwelvemonths", (RelationalCondition) this.ebitInterestCoverage.getValue()));

			// Appends the region, sector, market-cap and exchange filters after the options above,
			// and joins all of them with AND.
			return this.buildEquityQuery();
		}

		public EquityScreener() {
			// Starts sorted by intradaymarketcap descending, which matches the default sort label
			// set just below.
			super(Identifier.random(false).getId(), "Custom Equity Screener", "intradaymarketcap", "DESC");
			this.screenerName.setRequired(true);
			sortBy = addParameter("T:SORT", "Sort by", DataTypes.textType, sortLabels[0], sortLabels);

			shareStatisticsTitle = this.setParameterName("SS", "Share Statistics");
			{
				price = this.addOption("SS:PRICE", "Price (Intraday)", Operator.Greater, new Double[] { null });
				averageVolume = this.addOption("SS:VOL-3M", "Volume (3-Month Avg.)", Operator.Greater, new Double[] { null });
				intradayChange = this.addOption("SS:PCINT", "Intraday Price Change (%)", Operator.Greater, new Double[] { null });
				fiftyTwoWeekChange = this.addOption("SS:PC52W", "52-Week Price Change (%)", Operator.Greater, new Double[] { null });
				beta = this.addOption("SS:BETA", "Beta (LTM)", Operator.Between, new Double[] { null, null });
				insiderShares = this.addOption("SS:SHARES-INS", "Shares from Insiders (%)", Operator.Between, new Double[] { null, null });
				institutionShares = this.addOption("SS:SHARES-ITS", "Shares from Institutions (%)", Operator.Between, new Double[] { null, null });
			}

			shortInterestTitle = this.setParameterName("SI", "Short Interest");
			{
				shortRatio = this.addOption("SI:RATIO", "Short Interest Ratio", Operator.Greater, new Double[] { null });
				shortOfFloat = this.addOption("SI:FLOAT", "Short of Float (%)", Operator.Greater, new Double[] { null });
				shortOfShares = this.addOption("SI:SHARES", "Short of Shares Outstanding (%)", Operator.Greater, new Double[] { null });
			}

			valuationTitle = this.setParameterName("V", "Valuation (LTM)");
			{
				peRatio = this.addOption("V:PE-RATIO", "Price / Earnings", Operator.Greater, new Double[] { null });
				pegRatio = this.addOption("V:PEG-RATIO", "P/E to Growth", Operator.Between, new Double[] { null, null });
				priceToSales = this.addOption("V:PS-RATIO", "Price / Sales", Operator.Greater, new Double[] { null });
				priceToBook = this.addOption("V:PB-RATIO", "Price / Book Value", Operator.Greater, new Double[] { null });
			}

			// Registered outside any group block but with a V key prefix, so the dividend options
			// share the valuation prefix.
			dividendYield = this.addOption("V:DIV-YIELD", "Dividend Yield (%)", Operator.Greater, new Double[] { null });
			// Uses a short-typed parameter with no default, so isUnset falls back to isNull and no
			// dividend filter is sent until a number is entered.
			dividendGrowth = this.addParameter("V:DIV-GROWTH", "Years of Dividend Growth", DataTypes.shortType, null);

			profitabilityTitle = this.setParameterName("P", "Profitability (LTM)");
			{
				grossMargin = this.addOption("P:G-MARGIN", "Gross Margin (%)", Operator.Greater, new Double[] { null });
				ebitdaMargin = this.addOption("P:E-MARGIN", "EBITDA Margin (%)", Operator.Greater, new Double[] { null });
				netMargin = this.addOption("P:N-MARGIN", "Net Margin (%)", Operator.Greater, new Double[] { null });
				returnOnEquity = this.addOption("P:ROE", "Return on Equity (%)", Operator.Greater, new Double[] { null });
				returnOnAssets = this.addOption("P:ROA", "Return on Assets (%)", Operator.Greater, new Double[] { null });
				returnOnCapital = this.addOption("P:ROC", "Return on Capital (%)", Operator.Greater, new Double[] { null });
				tevToEbit = this.addOption("P:TEV-EBIT", "Enterprise Value / EBIT", Operator.Greater, new Double[] { null });
				tevToEbitda = this.addOption("P:TEV-EBITDA", "Enterprise Value / EBITDA", Operator.Greater, new Double[] { null });
				tevToRevenue = this.addOption("P:TEVR", "Enterprise Value / Revenue", Operator.Greater, new Double[] { null });
			}

			growthTitle = this.setParameterName("G", "Growth (LTM)");
			{
				epsGrowth = this.addOption("G:1Y-ESP", "1Y-Growth in EPS (%)", Operator.Greater, new Double[] { null });
				dilutedEpsGrowth = this.addOption("G:1Y-DESP", "1Y-Growth in Diluted EPS (%)", Operator.Greater, new Double[] { null });
				quarterlyRevenueGrowth = this.addOption("G:1Q-REV", "1Q-YoY-Growth in Revenue (%)", Operator.Greater, new Double[] { null });
				revenueGrowth = this.addOption("G:1Y-REV", "1Y-Growth in Revenue (%)", Operator.Greater, new Double[] { null });
				ebitdaGrowth = this.addOption("G:1Y-EBITDA", "1Y-Growth in EBITDA (%)", Operator.Greater, new Double[] { null });
				netIncomeGrowth = this.addOption("G:1Y-NI", "1Y-Growth in Net Income (%)", Operator.Greater, new Double[] { null });
				operatingCashFlowGrowth = this.addOption("G:1Y-OCF", "1Y-Growth in Operating-CF (%)", Operator.Greater, new Double[] { null });
				freeCashFlowGrowth = this.addOption("G:1Y-FCF", "1Y-Growth in Free-CF (%)", Operator.Greater, new Double[] { null });
			}

			leverageTitle = this.setParameterName("LE", "Leverage (LTM)");
			{
				debtToEbitda = this.addOption("LE:TD-EBITDA", "Debt / EBITDA", Operator.Less, new Double[] { null });
				netDebtToEbitda = this.addOption("LE:ND-EBITDA", "Net Debt / EBITDA", Operator.Less, new Double[] { null });
				debtToEquity = this.addOption("LE:TD-EQ", "Debt to Equity (%)", Operator.Less, new Double[] { null });
				longTermDebtToEquity = this.addOption("LE:LTD-EQ", "LT-Debt to Equity (%)", Operator.Less, new Double[] { null });
			}

			liquidityTitle = this.setParameterName("LQ", "Liquidity (LTM)");
			{
				currentRatio = this.addOption("LQ:CR", "Current Ratio", Operator.Greater, new Double[] { null });
				quickRatio = this.addOption("LQ:QR", "Quick Ratio", Operator.Greater, new Double[] { null });
				operatingCashFlowRatio = this.addOption("LQ:OCFR", "Operating Cash Flow Ratio", Operator.Greater, new Double[] { null });
				ebitdaInterestCoverage = this.addOption("LQ:EBITDA-IE", "EBITDA / Interest Expense", Operator.Greater, new Double[] { null });
				ebitInterestCoverage = this.addOption("LQ:EBIT-IE", "EBIT / Interest Expense", Operator.Greater, new Double[] { null });
			}

			// The marketCap field already exists here because the base-class field initializers
			// ran before this body. The default selection is "Large Cap" and "Mega Cap", which
			// adds an OR of the 10–100 billion band and the above-100 billion band.
			marketCap.setValue(new String[] {marketCapLabels[2], marketCapLabels[3]});
			this.type = "YF-CUSTOM-EQUITY-SCREENER";
		}
	}

	/**
	 * Preset equity screener sorted by forward_dividend_yield descending, limited to large and
	 * mega caps, with an adjustable minimum run of dividend growth years.
	 */
	public static class DividendYieldScreener extends EquityBaseScreener {
		/**
		 * Defaults to 3, which buildQuery turns into GT 3, meaning at least 4 consecutive years of
		 * dividend growth.
		 */
		protected Parameter dividendGrowth = addParameter("T:DIV-GROWTH", "Years of Dividend Growth", DataTypes.shortType,  3L);

		@Override
		protected JSONObject buildQuery() throws JSONException {
			// Checked with isNull rather than isUnset; clearing the value removes the dividend
			// growth filter entirely.
			if (!this.dividendGrowth.isNull())
				this.filters.add(QueryScreener.longFilter("consecutive_years_of_dividend_growth_count", "GT", this.dividendGrowth.getLong().longValue()));
			return this.buildEquityQuery();
		}

		protected DividendYieldScreener() {
			super("Dividend-Yield", "High Dividend Yield", "forward_dividend_yield", "DESC");
			// Limits the default results to the two largest cap bands.
			this.marketCap.setValue(new String[] {marketCapLabels[2], marketCapLabels[3]});
		}
	}

	/**
	 * Preset fund screener with no options of its own. Its query is just the fund base filters:
	 * region, ratings and exchange.
	 */
	public static class TopFundsScreener extends FundBaseScreener {
		@Override
		protected JSONObject buildQuery() throws JSONException {
			return this.buildFundQuery();
		}

		protected TopFundsScreener(String id, boolean etf) {
			// The etf flag picks both the display name and the quote type, ETF or MUTUALFUND.
			// Results are sorted by percentchange descending.
			super(id, etf ? "Top ETFs" : "Top Funds", etf, "percentchange", "DESC");
			// Preselects performance ratings "4" and "5", giving an OR of EQ 4 and EQ 5 on
			// performanceratingoverall.
			this.performanceRating.setValue(new String[] {ratingLabels[3], ratingLabels[4]});
		}
	}

	/**
	 * Preset equity screener sorted by intradaymarketcap descending, with only the base equity
	 * filters.
	 */
	public static class MarketCapScreener extends EquityBaseScreener {
		@Override
		protected JSONObject buildQuery() throws JSONException {
			return this.buildEquityQuery();
		}

		protected MarketCapScreener() {
			super("Market-Cap", "Market Cap", "intradaymarketcap", "DESC");
		}
	}

	/**
	 * Preset equity screener focused on short interest. It has a sort choice among three short
	 * metrics and optional minimum values for each.
	 */
	public static class ShortedStocksScreener extends EquityBaseScreener {
		public static final String[] sortLabels = { "Short Interest Ratio", "Short of Float",
				"Short of Shares Outstanding" };

		/**
		 * Field initializer, so the S group name is set before the constructor body registers the
		 * S: parameters.
		 */
		protected String shortInterestTitle = this.setParameterName("S", "Short Interest");
		protected Parameter sortBy;
		protected Parameter shortRatio;
		protected Parameter shortOfFloat;
		protected Parameter shortOfShares;

		@Override
		protected JSONObject buildQuery() throws JSONException {
			// The sort label changes only the sort field; the sort direction stays DESC from the
			// constructor.
			if (this.sortBy.getStringOrNull().equals(sortLabels[0]))
				this.sortField = "days_to_cover_short.value";
			if (this.sortBy.getStringOrNull().equals(sortLabels[1]))
				this.sortField = "short_percentage_of_float.value";
			if (this.sortBy.getStringOrNull().equals(sortLabels[2]))
				this.sortField = "short_percentage_of_shares_outstanding.value";

			if (!this.isUnset(this.shortRatio))
				this.filters.add(QueryScreener.rangeFilter("days_to_cover_short.value", (RelationalCondition) this.shortRatio.getValue()));
			if (!this.isUnset(this.shortOfFloat))
				this.filters.add(QueryScreener.rangeFilter("short_percentage_of_float.value", (RelationalCondition) this.shortOfFloat.getValue()));
			if (!this.isUnset(this.shortOfShares))
				this.filters.add(QueryScreener.rangeFilter("short_percentage_of_shares_outstanding.value", (RelationalCondition) this.shortOfShares.getValue()));

			return this.buildEquityQuery();
		}

		protected ShortedStocksScreener() {
			// The starting sort field matches the default label "Short of Shares Outstanding"
			// chosen below.
			super("Shorted-Stocks", "Most Shorted Stocks", "short_percentage_of_shares_outstanding.value", "DESC");
			this.sortBy = addParameter("S:SORT", "Sort by", DataTypes.textType, sortLabels[2], sortLabels);
			{
				shortRatio = this.addOption("S:SR", "Short Interest Ratio", Operator.Greater, new Double[] { null });
				shortOfFloat = this.addOption("S:SF", "Short of Float (%)", Operator.Greater, new Double[] { null });
				shortOfShares = this.addOption("S:SS", "Short of Shares Outstanding (%)", Operator.Greater, new Double[] { null });
			}

			// Defaults to large and mega caps, like the other preset equity screeners.
			marketCap.setValue(new String[] {marketCapLabels[2], marketCapLabels[3]});
		}
	}

	/**
	 * Screener with sort field > 0 or < 0
	 *
	 */
	public static class SortedScreener extends EquityBaseScreener {
		/**
		 * True keeps only rows below zero on sortField, sorted ascending; false keeps only rows
		 * above zero, sorted descending.
		 */
		private boolean descending;

		@Override
		protected JSONObject buildQuery() throws JSONException {
			// Filters on the sort field itself. With descending set, a screen on a change field
			// keeps only negative values, with the most negative first.
			this.filters.add(QueryScreener.doubleFilter(this.sortField, this.descending ? "LT" : "GT", 0));

			return this.buildEquityQuery();
		}

		protected SortedScreener(String id, String name, String sortField, boolean descending) {
			// The descending flag inverts into the sort type: true gives ASC and false gives DESC,
			// so the values farthest from zero come first in both cases.
			super(id, name, sortField, descending ? "ASC" : "DESC");
			this.marketCap.setValue(new String[] {marketCapLabels[2], marketCapLabels[3]});
			this.descending = descending;
		}
	}

	/**
	 * Shared base for equity screeners. It fixes the quote type to EQUITY and adds the market-cap,
	 * sector and exchange parameters, which buildEquityQuery turns into filters.
	 */
	public abstract static class EquityBaseScreener extends QueryScreener {
		public static final String[] marketCapLabels = { "Small Cap", "Mid Cap", "Large Cap", "Mega Cap" };
		public static final String[] sectorLabels = { "Basic Materials", "Consumer Cyclical", "Consumer Defensive",
				"Communication Services", "Energy", "Financial Services", "Healthcare", "Industrials", "Real Estate",
				"Technology", "Utilities" };

		/**
		 * Multi-select of cap bands. addMarketCapFilters matches the selections by exact label
		 * text, so renaming a label here changes which band it selects.
		 */
		protected Parameter marketCap = addParameter("T:MARKET-CAP", "Market Cap", DataTypes.stringArrayType, null, marketCapLabels);
		protected Parameter sector = addParameter("T:SECTOR", "Sector", DataTypes.stringArrayType, null, sectorLabels);
		protected Parameter exchange = addParameter("T:EXCHANGE", "Exchange (Code)", DataTypes.textType, null);

		/**
		 * Adds an OR of EQ leaves on "sector", one per selected sector name, and nothing when the
		 * selection is null or empty.
		 */
		public void addSectorFilters() throws JSONException {
			String[] sectors = StringType.toStrings(this.sector.getValues());
			if (sectors != null && sectors.length != 0)
				this.addFilter(QueryScreener.combineFilters("OR",
					QueryScreener.stringFilters("sector", "EQ", sectors)));
		}

		/**
		 * Builds one node per selected band and ORs them. For example, "Small Cap" plus "Mega Cap"
		 * gives LT 2 billion OR GT 100 billion. A null selection is treated as an empty list, so
		 * no filter is added.
		 */
		protected void addMarketCapFilters() throws JSONException {
			Object[] marketCaps = this.marketCap.getValues();
			List marketCapList = Arrays.asList(marketCaps == null ? new Object[0] : marketCaps);
			List capFilters = new ArrayList();
			if (marketCapList.contains(marketCapLabels[0]))
				capFilters.add(QueryScreener.longFilter("intradaymarketcap", "LT", 2_000_000_000));
			if (marketCapList.contains(marketCapLabels[1]))
				capFilters.add(QueryScreener.betweenLongFilter("intradaymarketcap", 2_000_000_000, 10_000_000_000L));
			if (marketCapList.contains(marketCapLabels[2]))
				capFilters.add(QueryScreener.betweenLongFilter("intradaymarketcap", 10_000_000_000L, 100_000_000_000L));
			if (marketCapList.contains(marketCapLabels[3]))
				capFilters.add(QueryScreener.longFilter("intradaymarketcap", "GT", 100_000_000_000L));
			if (!capFilters.isEmpty())
				this.addFilter(QueryScreener.combineFilterList("OR", capFilters));
		}

		/**
		 * Called at the end of buildQuery, so the option filters come first in filters and these
		 * base filters follow. The whole list becomes one AND node.
		 */
		protected JSONObject buildEquityQuery() throws JSONException {
			this.addRegionFilter();
			this.addSectorFilters();
			this.addMarketCapFilters();
			// Exchange text is upper-cased before matching, so "abc" is sent as "ABC".
			if (!this.isUnset(this.exchange))
				this.filters.add(QueryScreener.stringFilter("exchange", "EQ", this.exchange.getStringOrNull().toUpperCase()));
			return QueryScreener.combineFilterList("AND", this.filters);
		}

		public EquityBaseScreener(String identifier, String name, String sortField, String sortType) {
			super(identifier, name, "EQUITY", sortField, sortType);
		}
	}

	/**
	 * Shared base for fund screeners. It chooses the quote type from the etf flag and adds the
	 * rating and exchange parameters, which buildFundQuery turns into filters.
	 */
	public abstract static class FundBaseScreener extends QueryScreener {
		/**
		 * String labels for a 1–5 rating selection; addRatingFilters converts them to numbers with
		 * LongType.toLongArray before building EQ filters.
		 */
		public static final String[] ratingLabels = { "1", "2", "3", "4", "5" };

		protected Parameter performanceRating = addParameter("T:MP-RATING", "Morningstar Performance Rating (Stars)",
			DataTypes.stringArrayType, null, ratingLabels);
		protected Parameter riskRating = addParameter("T:MR-RATING", "Morningstar Risk Rating (Stars)",
			DataTypes.stringArrayType, null, ratingLabels);
		protected Parameter exchange = addParameter("T:EXCHANGE", "Exchange (Code)", DataTypes.textType, null);

		/**
		 * Adds at most two nodes: an OR of EQ leaves on performanceratingoverall for the chosen
		 * performance stars, and likewise on riskratingoverall for the risk stars. Either is
		 * skipped when its selection converts to null or empty.
		 */
		public void addRatingFilters() throws JSONException {
			long[] performanceRatings = LongType.toLongArray(this.performanceRating.getValues());
			long[] riskRatings = LongType.toLongArray(this.riskRating.getValues());
			if (performanceRatings != null && performanceRatings.length != 0)
				this.addFilter(QueryScreener.combineFilters("OR",
					QueryScreener.longFilters("performanceratingoverall", "EQ", performanceRatings)));
			if (riskRatings != null && riskRatings.length != 0)
				this.addFilter(QueryScreener.combineFilters("OR",
					QueryScreener.longFilters("riskratingoverall", "EQ", riskRatings)));
		}

		/**
		 * Fund counterpart of buildEquityQuery. It appends region, rating and upper-cased exchange
		 * filters after the options that buildQuery added, and ANDs the whole list.
		 */
		protected JSONObject buildFundQuery() throws JSONException {
			this.addRegionFilter();
			this.addRatingFilters();
			if (!this.isUnset(this.exchange))
				this.filters.add(QueryScreener.stringFilter("exchange", "EQ", this.exchange.getStringOrNull().toUpperCase()));
			return QueryScreener.combineFilterList("AND", this.filters);
		}

		public FundBaseScreener(String identifier, String name, boolean etf, String sortField, String sortType) {
			// The etf flag sets the starting quote type; FundScreener.buildQuery may still replace
			// it from the user's fund type choice.
			super(identifier, name, etf ? "ETF" : "MUTUALFUND", sortField, sortType);
		}
	}
}
