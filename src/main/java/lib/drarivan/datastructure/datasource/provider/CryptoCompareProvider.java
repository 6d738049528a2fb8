/*
 * Turns CryptoCompare REST responses into series suggestions and live quotes. createSeries builds
 * a single suggestion that carries a TICKER variable, and CryptoCompareSearch turns coin-search
 * results into suggestion rows. initialize installs a RestStream whose internal ids have the shape
 * "SYMBOL=TO". That stream groups ids by target currency before batching, builds each URL from the
 * symbols and the shared currency, and parses the nested RAW response into quotes. Each quote's
 * identifier is rewritten back to "SYMBOL=TO" before it is passed on.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.TemplateEngine;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.JsonAutocomplete;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datasource.resource.RestResource.RestCall;
import lib.drarivan.datastructure.datasource.resource.RestResource.RestStream;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Subscription;
import lib.drarivan.datastructure.datatype.StringType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoCompareProvider extends RestCall {

  /**
   * A key for this provider type.
   */
  public static Identifier KEY = new Identifier("CRYPTO COMPARE", "PROVIDER");

  /**
   * Creates a simple crypto compare series.
   * 
   * @return The series or null if <code>Ticker</code> or <code>Name</code> are blank.
   */
  public static Suggestion createSeries(final String ticker, final String name) {

    if (StringType.isBlank(ticker) || StringType.isBlank(name))
      return null;

    final KeyValueMap vars = new KeyValueMap();

    // CryptoCompareSocket.ticker checks for this same TICKER key on a series' options.
    vars.put("TICKER", ticker);

    // For example ticker "BTC" and name "Bitcoin" give Identifier("BTC", KEY.getId(), "Bitcoin").
    Identifier identifier = new Identifier(ticker, KEY.getId(), name);

    return new Suggestion(identifier, KEY, vars, true);

  }

  public static class CryptoCompareSearch extends JsonAutocomplete {

    public CryptoCompareSearch() {
      // These column names must match, case included, the keys that query puts on each row.
      super("ticker", "NAME", "EXCHANGE");

      setName("AUTOCOMPLETE-CRYPTO-COMPARE");
    }

    @Override
    public List query(final KeyValueMap context, final String q, final int maxResults)
        throws IOException, JSONException {

      // q is URL-encoded as UTF-8 so spaces and symbols survive the query string.
      final String url = "https://tools-api.cryptocompare.com/search/coins?maxRows="
          + maxResults + "&q=" + URLEncoder.encode(q, "UTF-8");

      final String response = UrlFetcher.fetchUrl(url, 30);

      JSONObject json = new JSONObject(response);

      // A response without a Data array throws JSONException here, outside the per-row try, so the
      // whole query fails.
      JSONArray result = json.getJSONArray("Data");

      // maxResults only sizes the list; it still grows if Data holds more entries.
      final List s = new ArrayList(maxResults);

      for (int i = 0; i < result.length(); i++) {
        try {
          // nodeName of the form "Bitcoin (BTC)" splits into ["Bitcoin ", "BTC)"]; a name with no
          // "(" leaves name[1] missing, and the exception drops that row.
          String[] name = result.getJSONObject(i).getString("nodeName").split("\\(");

          KeyValueMap row = new KeyValueMap();

          // "BTC)" becomes "BTC " and then "BTC" after trim.
          row.put("ticker", name[1].replace(')', ' ').trim());

          row.put("NAME", name[0].trim());

          row.put("EXCHANGE", result.getJSONObject(i).getString("group"));

          s.add(row);

        } catch (Exception e) {

          // The full response is logged and the loop goes on, so one bad entry costs only its own
          // row.
          System.out.println("Autocomplete [" + getIdentifier()
              + "]: Unable to parse: " + response);

          e.printStackTrace();
        }
      }

      return super.buildSuggestions(s);

    }

  }

  public CryptoCompareProvider(final String uniqueId, final String description,
      final String paramXml, final int updateFrequency, final int queryLimit) {
    super(uniqueId, description, paramXml, updateFrequency, queryLimit);

    setName("CC-LIVEDATA");
  }

  public CryptoCompareProvider() {

    setName("CC-LIVEDATA");
  }

  @Override
  public void initialize(final String parameterXml, final Identifier uniqueId,
      final KeyValueMap vars) {

    super.initialize(parameterXml, uniqueId, vars);

    final int limit = this.queryLimitField.getInteger();

    // The anonymous stream overrides the hooks below and replaces any stream set earlier.
    this.stream = new RestStream(this, limit,
        this.updateFrequencyField.getInteger()) {

      @Override
      protected String buildUrl(final String[] group) throws UnsupportedEncodingException {

        // URLs are refused until the owner reports itself complete.
        if (!this.owner.isComplete()) {
          throw new IllegalArgumentException(
              "Resource '" + this.getSourceType() + "' is not initialized.");
        }

        final String[] identifiers = new String[group.length];

        for (int i = 0; i < group.length; i++) {
          // Entries come from getInternalId as "SYMBOL=TO"; ["BTC=USD","ETH=USD"] yields
          // ["BTC","ETH"].
          identifiers[i] = group[i].split("=")[0];
        }

        final String serializedIdentifiers = HttpSource.join(identifiers,
            this.owner.delimiterField.getStringOrNull());

        final KeyValueMap vars = new KeyValueMap();

        // Record variables go in first, so IDENTIFIERS and to_symbol override any keys of the same
        // name.
        vars.mergeAll(getRecord());

        vars.put("IDENTIFIERS", serializedIdentifiers);

        // The target currency is taken from the first entry only. This covers the whole group
        // because fetchInBatches splits requests by currency before they reach here.
        vars.put("to_symbol", group[0].split("=")[1]);

        return TemplateEngine.render(this.owner.getRequestUrl(), vars.asMap());

      }

      @Override
      protected void handleStream(final InputStream journal) {

        // Declared outside the try so the catch can log whatever text was read.
        String response = "";

        try {

          response = UrlFetcher.readStream(journal);

          // RAW holds objects two levels deep; every inner object is parsed as one quote with the
          // owner's mapping.
          final JSONObject quote = HttpSource.JsonSource.parseJsonObject(response, "RAW");

          for (final Object quoteResult1 : quote.keySet()) {
            final JSONObject quoteResults = quote.getJSONObject(quoteResult1.toString());
            for (final Object quoteResult : quoteResults.keySet()) {
              parseQuote(this.owner.mapping,
                  quoteResults.getJSONObject(quoteResult.toString()));
            }
          }

        } catch (final Exception e1) {
          // A failure stops parsing the rest of the response; quotes handled before it have
          // already been passed on.
          System.out.println(this.owner.getIdentifier()
              + ": Unable to parse live data: " + response);
          e1.printStackTrace();
        }

      }

      @Override
      protected void fetchInBatches(final String[] group) {

        // Groups the requests by their target currency.
        final Map byTo = new HashMap();

        for (int i = 0; i < group.length; i++) {
          try {
            // An entry with no "=" throws here; the exception is printed and that entry is left
            // out of every batch.
            final String to = group[i].split("=")[1];

            List g = (List) byTo.get(to);

            if (g == null) {
              g = new ArrayList();
              byTo.put(to, g);
            }

            g.add(group[i]);

          } catch (final Exception e) {
            e.printStackTrace();
          }
        }

        // One parent call per distinct currency: ["BTC=USD","ETH=EUR","LTC=USD"] gives batches
        // [BTC=USD, LTC=USD] and [ETH=EUR], in HashMap order.
        for (final String to : (Set<String>) byTo.keySet()) {
          final List g = (List) byTo.get(to);
          if (g != null)
            super.fetchInBatches((String[]) g.toArray(new String[g.size()]));
        }
      }

      @Override
      public synchronized void onQuote(final Quote q) {

        // Every quote from this stream is flagged as delayed.
        q.delayed = true;

        final String symbol = q.getIdentifier();

        final String to = q.getStringValue(Quote.currency);

        // The identifier takes the same "SYMBOL=TO" form as getInternalId, for example "BTC" and
        // "USD" give "BTC=USD".
        q.setValue(Quote.identifier, symbol + "=" + to);

        // Only quotes with a currency reach the parent; the rest are logged and dropped.
        if (!StringType.isBlank(to)) {
          super.onQuote(q);
        } else {
          System.out.println("Unable to parse quote: '" + q + "'. Missing currency.");
        }

      }

      @Override
      protected String getInternalId(final Subscription registration) {

        final KeyValueMap options = registration.getOptions();

        // The symbol is read from the option named by the owner's identifier field.
        final String symbol = options.getValueOrDefault(this.owner.identifierField.getStringOrNull(),
            null);

        // fiat_currency falls back to Datasource.defaultCurrency; the null check below also covers
        // a null default.
        final String to = options.getValueOrDefault("fiat_currency",
            Datasource.defaultCurrency);

        if ((symbol == null) || (to == null)) {
          throw new IllegalArgumentException("REST [" + this.owner.getIdentifier()
              + "]: Symbol or fiat currency is not defined for series '"
              + registration.getSymbol() + "'.");
        }

        // This is the same "SYMBOL=TO" shape that buildUrl and fetchInBatches split on "=".
        return symbol + "=" + to;

      }

    };

  }

}
