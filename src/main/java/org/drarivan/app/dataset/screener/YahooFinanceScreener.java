/*
 * Exposes Yahoo Finance as a screener group made of three parts: a fixed set of built-in query
 * screeners, user-defined screeners kept in the app's screener store, and a fetch step that runs
 * one screener against the Yahoo Finance screener service. To fetch, a query screener's JSON is
 * rendered into a POST body. Each quote in the response becomes a YahooQuoteItem row whose styled
 * text is built up front, and the rows go to the base class's postItems along with the handler and
 * callback. Each saved screener is wrapped in a one-child ScreenerCollection under the "YF"
 * category; findScreenerById unwraps that shape and getCustomScreeners lists it. Every method that
 * touches the store is synchronized on the group instance.
 */
package org.drarivan.app.dataset.screener;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import lib.drarivan.datastructure.datasource.provider.YahooProvider;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;

import app.model.Identifier;
import app.template.TemplateEngine;
import app.template.UrlFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.dataset.screener.ScreenerViewModel.Screener;
import org.drarivan.app.dataset.screener.ScreenerViewModel.ScreenerCollection;

public class YahooFinanceScreener extends ScreenerViewModel.ScreenerGroup {

    /**
     * One screener result row. The constructor formats every field once into four styled blocks
     * (label, hint, detail, value) and substitutes a placeholder, mostly "-", for blank text or
     * for null, NaN and infinite numbers, so display needs no further formatting.
     */
    public static class YahooQuoteItem extends ScreenerItem {

        /**
         * Kept only so getDataset can build the quote request; the raw name travels in the
         * inherited sortKey.
         */
        private String symbol;

        @Override
        public Suggestion getDataset() {
            // Pairs the symbol with the raw name from sortKey, which can be blank. It does not use
            // the "- SYM -" fallback shown in the label.
            return YahooProvider.buildRequest(symbol, sortKey);
        }

        public YahooQuoteItem(
                Context context,
                String name,
                String symbol,
                String exchange,
                String tz,
                String security,
                String region,
                Double price,
                Double changePercent,
                Double volume,
                String range,
                Double marketCap,
                Double avgVolume
        ) {
            this.sortKey = name;
            this.symbol = symbol;
            this.rank = R.drawable.trending;

            // A blank name falls back to the symbol between dashes, e.g. name "" and symbol "MSFT"
            // give "- MSFT -".
            String name2 = StringType.isBlank(name)?  "- " + symbol + " -" : name;
            this.label = TextUtils.concat(
                    QuoteText.plainSpan(context, name2, R.attr.colorTextSecondary)
            );
            // A null, NaN or infinite price shows "-"; any other price uses the watchlist price
            // formatter, so screener and watchlist prices are formatted alike.
            String price2 = DoubleType.isNullOrNonFinite(price)? "-" : WatchlistEntry.formatPrice(price);
            this.hint = TextUtils.concat(
                    QuoteText.plainSpan(context, price2, R.attr.colorTextSecondary)
            );
            // Three lines: the signed percent change, the volume in compact form, and the exchange
            // followed by the currency field after " | ". When the change is missing it is empty
            // text, so the block opens with the volume line's newline. The third argument of
            // signedText is true only for a negative change, e.g. -1.25 passes true.
            this.detail = TextUtils.concat(
                    DoubleType.isNullOrNonFinite(changePercent)?
                            "" :
                            QuoteText.signedText(
                                    context,
                                    WatchlistEntry.formatPercent(changePercent),
                                    changePercent < 0
                            ),
                    QuoteText.plainSpan(
                            context,
                            "\n" +
                                    (DoubleType.isNullOrNonFinite(volume)?
                                            "-" :
                                            "Vol.: " + DoubleType.formatCompact(volume)),
                            R.attr.textTertiary
                    ),
                    QuoteText.plainSpan(context, "\n" + (StringType.isBlank(exchange)? "-" : exchange), R.attr.textTertiary),
                    QuoteText.plainSpan(context, " | " + (StringType.isBlank(tz)? "-" : tz), R.attr.textTertiary)
            );
            // Symbol and market cap on the first line, then the 52-week range and the three-month
            // average volume, each value bold in the tertiary color. Unlike the other fields, a
            // blank range renders as empty text rather than "-".
            this.value = TextUtils.concat(
                    QuoteText.plainSpan(context, StringType.isBlank(symbol) ? "-" : symbol, R.attr.textTertiary),
                    QuoteText.plainSpan(context, " | ", R.attr.textTertiary),
                    QuoteText.plainSpan(context, "Market Cap.: ", R.attr.textTertiary),
                    QuoteText.resourceStyledSpan(
                            context,
                            (DoubleType.isNullOrNonFinite(marketCap)? "-" : DoubleType.formatCompact(marketCap)),
                            R.attr.textTertiary,
                            1f,
                            Typeface.BOLD
                    ),
                    QuoteText.plainSpan(context, "\n52-Week Range: ", R.attr.textTertiary),
                    QuoteText.resourceStyledSpan(context, StringType.isBlank(range)? "" : range, R.attr.textTertiary, 1f, Typeface.BOLD),
                    QuoteText.plainSpan(context, "\nAvg. Volume (3M): ", R.attr.textTertiary),
                    QuoteText.resourceStyledSpan(
                            context,
                            DoubleType.isNullOrNonFinite(avgVolume)? "-" : DoubleType.formatCompact(avgVolume),
                            R.attr.textTertiary,
                            1f,
                            Typeface.BOLD
                    )
            );
        }
    }

    @Override
    public synchronized void deleteScreener(Screener screener) {
        try {
            ContentEnvironment.getScreenerStore().remove(screener.getIdentifier().getId(), EXTERNAL_CATEGORY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized Screener[] getCustomScreeners() {
        ArrayList<Screener> items = new ArrayList<>();
        Identifier[] groupIds = ContentEnvironment.getScreenerStore().getIdentifiers(EXTERNAL_CATEGORY);
        for (Identifier groupId : groupIds) {
            Screener screener = findScreenerById(groupId.getId());
            if (screener instanceof ScreenerViewModel.ScreenerMarker) {
                items.add(screener);
            }
        }
        return items.toArray(new Screener[items.size()]);
    }

    @Override
    public Screener getDefaultScreener() {
        return getUserScreeners()[0];
    }

    @Override
    public Screener[] getUserScreeners() {
        return new Screener[] {
                new QueryScreener.SortedScreener(
                        "Market-Gainers",
                        "Market Gainers",
                        "percentchange",
                        false
                ),
                new QueryScreener.SortedScreener(
                        "Market-Losers",
                        "Market Losers",
                        "percentchange",
                        true
                ),
                new QueryScreener.SortedScreener(
                        "52-Weeks-High",
                        "52-Weeks High",
                        "fiftytwowkpercentchange",
                        false
                ),
                new QueryScreener.SortedScreener(
                        "52-Weeks-Low",
                        "52-Weeks Low",
                        "fiftytwowkpercentchange",
                        true
                ),
                new QueryScreener.TopFundsScreener("Top-Funds", false),
                new QueryScreener.TopFundsScreener("Top-ETFs", true),
                new QueryScreener.MarketCapScreener(),
                new QueryScreener.ShortedStocksScreener(),
                new QueryScreener.DividendYieldScreener(),
                new QueryScreener.EquityScreener(),
                new QueryScreener.FundScreener()
        };
    }

    @Override
    public Screener[] getPresetScreeners() {
        return new Screener[0];
    }

    @Override
    public Screener[] getDisplayedScreeners() {
        return new Screener[] {
                getUserScreeners()[0],
                getUserScreeners()[1],
                getUserScreeners()[2],
                getUserScreeners()[3],
                getUserScreeners()[6],
                getUserScreeners()[4],
                getUserScreeners()[5]
        };
    }

    // Runs the screener query, posts the parsed quotes and returns the total number of matches.
    @Override
    public long fetchResultCount(Context context, Screener screener, Handler handler, ScreenerViewModel.LoadCallback callback) throws IOException, JSONException {
        // A screener of any other type fails here with ClassCastException before any request is
        // made.
        QueryScreener screener2 = (QueryScreener) screener;
        // Header values, written as a JSON object string, that postJson sends with the request.
        String staticVariables = "{\"Cookie\":\"A1=YOUR_A1_COOKIE&S=YOUR_S_COOKIE\"}";
        HashMap<String, String> dynamicVariables = new HashMap<>();
        // The screener's JSON is rendered as a template with an empty variable map, and the result
        // becomes the POST body.
        String query = TemplateEngine.renderTemplate(screener2.toJson(), dynamicVariables, false);
        System.out.println("--------------");
        System.out.println(screener2.toJson());
        System.out.println("--------------");
        // Reads the whole response body into a string. Network errors leave this method as
        // IOException, and a body that is not JSON fails on the next line with JSONException.
        String data = UrlFetcher.readStream(HttpSource.postJson("https://query2.finance.yahoo.com/v1/finance/screener?crumb=YOUR_CRUMB&lang=en-US&region=US&formatted=true&corsDomain=finance.yahoo.com", null, staticVariables, query).getInputStream());

        JSONObject obj = new JSONObject(data);

        // Both lookups use slash-separated paths into the response object.
        JSONArray items = HttpSource.JsonSource.getJsonArray(obj, "finance/result/quotes");
        JSONArray finance = HttpSource.JsonSource.getJsonArray(obj, "finance/result");
        long count = 0;
        // The total comes from the first result object and stays 0 when there is no result or it
        // has no "total".
        if (finance != null && finance.length() != 0) {
            count = finance.getJSONObject(0).optLong("total", 0);
        }

        List<YahooQuoteItem> result = new Vector<>();
        // Each quote is parsed in its own try, so one malformed entry is printed and skipped while
        // the rest still become rows.
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);

                // has() keeps absent names null; longName wins over shortName when both exist.
                String longName = item.has("longName")? item.optString("longName") : null;
                String shortName = item.has("shortName")? item.optString("shortName") : null;
                String name = longName != null? longName : shortName;
                try {
                    // Decodes HTML entities, so "A &amp; B" becomes "A & B". If decoding fails,
                    // the undecoded name is kept.
                    name = name != null ? Html.fromHtml(name).toString() : null;
                } catch (Exception e) {
                    e.printStackTrace();;
                }
                // optString yields empty text for a missing key, which the row then shows as "-".
                // The currency field is what fills the row's tz slot.
                String symbol = item.optString("symbol");
                String exchange = item.optString("exchange");
                String tz = item.optString("currency");
                String security = item.optString("quoteType");
                String region = item.optString("region");

                // Numbers are read from the "raw" member of each field's object, and the 52-week
                // range from its preformatted "fmt" text. A field that is present but shaped
                // differently throws and drops the whole quote through the outer catch.
                Double price = item.has("regularMarketPrice") ? item.getJSONObject("regularMarketPrice").getDouble("raw") : null;
                Double changePercent = item.has("regularMarketChangePercent") ? item.getJSONObject("regularMarketChangePercent").getDouble("raw") : null;
                Double volume = item.has("regularMarketVolume") ? item.getJSONObject("regularMarketVolume").getDouble("raw") : null;
                String range = item.has("fiftyTwoWeekRange") ? item.getJSONObject("fiftyTwoWeekRange").getString("fmt") : null;
                Double marketCap = item.has("marketCap") ? item.getJSONObject("marketCap").getDouble("raw") : null;
                Double avgVolume = item.has("averageDailyVolume3Month") ? item.getJSONObject("averageDailyVolume3Month").getDouble("raw") : null;

                result.add(new YahooQuoteItem(
                        context,
                        name,
                        symbol,
                        exchange,
                        tz,
                        security,
                        region,
                        price,
                        changePercent,
                        volume,
                        range,
                        marketCap,
                        avgVolume
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rows are posted through the handler and callback even when the list is empty, and this
        // happens before the count is returned.
        super.postItems(handler, callback, result);

        return count;
    }

    @Override
    public synchronized Screener findScreenerById(String screenerId) {
        try {
            // Ids are looked up only in the "YF" category.
            Identifier id = new Identifier(screenerId, EXTERNAL_CATEGORY);
            ScreenerCollection result = (ScreenerCollection) ContentEnvironment.getScreenerStore().load(id);
            if (result == null) {
                return null;
            }
            // Only the one-child shape written by saveScreener is accepted. An empty or larger
            // collection gives null, as does any exception, including a stored object that is not
            // a ScreenerCollection.
            if (result.childCount() == 1) {
                return (Screener) result.getChild(0);
            } else {
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized void saveScreener(Screener screener) {
        try {
            // Wraps the screener alone in a collection keyed by its own id, which is the shape
            // findScreenerById expects. Unlike deleteScreener, a failure here is rethrown as a
            // RuntimeException.
            Identifier id = new Identifier(screener.getIdentifier().getId(), EXTERNAL_CATEGORY);
            ScreenerCollection result = new ScreenerCollection(id, screener);
            ContentEnvironment.getScreenerStore().store(result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Category key under which every store call in this group reads and writes.
     */
    public final static String EXTERNAL_CATEGORY = "YF";

    public YahooFinanceScreener() {
        // Display name of this group.
        super("Yahoo Finance");
    }
}
