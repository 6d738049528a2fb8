/*
 * Builds the default market watchlists. Most are fixed groups of index, commodity, currency and
 * bond symbols quoted through YahooProvider; one crypto list instead fetches its coins from the
 * CryptoCompare top-coins API each time it loads. MarketWatchlistGroup adds entries and attaches
 * the quote request from the matching provider: Yahoo for addSymbol, CryptoCompare for
 * addPinnedSymbol. CryptoWatchlist's loadAsync runs on a new thread that reads the saved sort
 * choice and maps it and the category onto URL parameters. It then parses the coins into a
 * temporary group, swaps them into itself and calls back. setSortType only saves the choice, so a
 * new choice applies from the next load.
 */
package org.drarivan.app.dataset.watchlist;

import app.model.Identifier;

import android.content.Context;

import lib.drarivan.datastructure.datasource.provider.CryptoCompareProvider;
import lib.drarivan.datastructure.datasource.provider.YahooProvider;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;

import app.datasource.xml.Datasource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.dataset.DatasetManager;

public class MarketWatchlists {

    /**
     * Watchlist whose entries are not fixed: each load replaces them with the current top coins
     * for its category, capped at limit.
     */
    public static class CryptoWatchlist extends MarketWatchlistGroup implements WatchlistListFragment.SortableWatchlist {

        /**
         * Chooses the request's assetClass: Crypto sends "all", DeFi "defi" and NFT "nft".
         */
        public enum CryptoCategory {
            Crypto,
            DeFi,
            NFT
        }

        private CryptoCategory category;
        /**
         * Sent as the request's limit parameter; the default crypto list uses 20.
         */
        int limit = 0;

        // Loads the top coins for the selected category and sort order from CryptoCompare.
        private void refreshFromApi(WatchlistListFragment.WatchlistCallback callback) {
            try {
                // This local string, not the category field, holds the default asset class; the
                // field only overrides it for DeFi and NFT.
                String category = "all";
                String tsym = Datasource.defaultCurrency;
                // The saved option label, defaulting to the first option. A value matching none of
                // the four labels keeps order "mktcap" with ascending "true".
                String sortKey = AppSettings.getString(context, "MARKETS_LIST_SORT_TYPE", sortOptions[0]);
                String assetClass = category;
                if (this.category == CryptoCategory.DeFi) {
                    assetClass = "defi";
                }
                if (this.category == CryptoCategory.NFT) {
                    assetClass = "nft";
                }
                // Maps the option by its position in sortOptions: 0 gives mktcap, 1 totalvol, 2
                // percent with ascending "true", and 3 percent with ascending "false". For
                // example, the saved label "Volume 24h" yields order totalvol with ascending true.
                String order = "mktcap";
                if (sortOptions[1].equals(sortKey)) {
                    order = "totalvol";
                }
                String ascending = "true";
                if (sortOptions[2].equals(sortKey)) {
                    order = "percent";
                }
                if (sortOptions[3].equals(sortKey)) {
                    order = "percent";
                    ascending = "false";
                }
                // Fetches the text and takes its "Data" array. If either step throws, the outer
                // catch still calls back, with the entries left as they were.
                JSONArray data = HttpSource.JsonSource.parseJsonArray(HttpSource.JsonSource.fetchText(
                        "https://min-api.cryptocompare.com/data/top/" + order + "?ascending=" + ascending + "&assetClass=" + assetClass + "&extraParams=https://www.cryptocompare.com&limit=" + this.limit + "&page=0&tsym=" + tsym,
                        null, false,
                        null
                ), "Data");
                // Coins are collected in a throwaway group first, so this list is cleared only
                // once the response has been parsed. The name "Buffer" only forms that group's
                // identifier.
                MarketWatchlistGroup group = new MarketWatchlistGroup(this.context, "Buffer");
                for (int i = 0; i < data.length(); i++) {
                    try {
                        // A coin missing CoinInfo, Name, FullName or ImageUrl is printed and
                        // skipped.
                        JSONObject item = data.getJSONObject(i);
                        JSONObject obj = item.getJSONObject("CoinInfo");
                        // Name becomes the symbol and FullName the display name. note gets the
                        // site prefix joined to the relative ImageUrl path.
                        WatchlistEntry entry = group.addPinnedSymbol(obj.getString("Name"), obj.getString("FullName"), "CURRENCY");
                        entry.note = "https://www.cryptocompare.com" + obj.getString("ImageUrl");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Replaces all entries with the buffer's children once parsing is done; this runs
                // on the worker thread.
                this.clear();
                this.addEntries(group.getChildren());
                // The callback runs on the thread started by loadAsync, not on the caller's
                // thread, both on success and on failure.
                callback.onLoaded(this);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onLoaded(this);
            }
        }

        @Override
        public void setSortType(String sortKey) {
            try {
                AppSettings.putString(this.context, "MARKETS_LIST_SORT_TYPE", sortKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void loadAsync(DatasetManager manager, WatchlistListFragment.WatchlistCallback callback) {
            // Each call starts its own thread and returns at once; results arrive only through the
            // callback.
            new Thread(() -> refreshFromApi(callback)).start();
        }

        /**
         * Labels shown to the user and saved by setSortType. refreshFromApi matches them by
         * position, so reordering this array changes which API order each label sends.
         */
        final static public String[] sortOptions = new String[] {
                "Market Capitalization",
                "Volume 24h",
                "%-Change (Descending)",
                "%-Change (Ascending)"
        };

        @Override
        public String[] getSortOptions() {
            return sortOptions;
        }

        /**
         * limit is stored as given and sent unchanged in the request URL.
         */
        public CryptoWatchlist(Context cx, String name, CryptoCategory category, int limit) {
            super(cx, name);
            this.category = category;
            this.limit = limit;
        }
    }

    public static class MarketWatchlistGroup extends WatchlistSettings {

        /**
         * Used for string resources and, in CryptoWatchlist, for reading and writing settings.
         */
        protected Context context;

        /**
         * Adds an entry labelled with the crypto security string. It then replaces the entry's
         * security and quote with the CryptoCompare series built from symbol and name, and turns
         * on pairing with the base setting. The security argument is forwarded to addEntry as
         * given.
         */
        public WatchlistEntry addPinnedSymbol(String symbol, String name, String security) {
            WatchlistEntry entry = super.addEntry(symbol, this.context.getString(R.string.label_crypto_security), name, security);
            Suggestion suggestion = CryptoCompareProvider.createSeries(symbol, name);
            entry.security = suggestion.label;
            entry.quote = suggestion.record;
            entry.pairWithBaseSetting.setValue(true);
            return entry;
        }

        /**
         * Works like addPinnedSymbol, but the quote is a Yahoo request for the symbol and the
         * pairing flag is left as addEntry set it.
         */
        public WatchlistEntry addSymbol(String symbol, String name, String security) {
            WatchlistEntry entry = super.addEntry(symbol, this.context.getString(R.string.label_symbol_security), name, security);
            Suggestion suggestion = YahooProvider.buildRequest(symbol, name);
            entry.security = suggestion.label;
            entry.quote = suggestion.record;
            return entry;
        }

        public MarketWatchlistGroup(Context cx, String name) {
            // The name fills both the first and third parts of the identifier under category
            // MARKETS_WATCHLIST, so groups with equal names get equal identifiers.
            super(new Identifier(name, "MARKETS_WATCHLIST", name));
            this.context = cx;
        }
    }

    /**
     * Creates new groups on every call and returns seven in a fixed order: Summary, Americas,
     * Europe, Asia-Pacific, Commodities, Currencies and the crypto list. The third argument of
     * each add call is a region code or a class such as COMMODITY or CURRENCY.
     */
    public static WatchlistSettings[] getDefaultWatchlists(Context context) {

        // Summary mixes Yahoo-quoted indices, commodities, bonds and currencies with one
        // CryptoCompare entry, Bitcoin, which is added last through addPinnedSymbol.
        MarketWatchlistGroup summaryWatchlist = new MarketWatchlistGroup(context, "Summary");
        summaryWatchlist.addSymbol("^DJI", "Dow 30", "US");
        summaryWatchlist.addSymbol("^GSPC", "S&P 500", "US");
        summaryWatchlist.addSymbol("^IXIC", "Nasdaq Composite", "US");
        summaryWatchlist.addSymbol("000001.SS", "SSE Composite", "CN");
        summaryWatchlist.addSymbol("^N225", "Nikkei 225", "JP");
        summaryWatchlist.addSymbol("^STOXX50E", "Euro Stoxx 50", "EU");
        summaryWatchlist.addSymbol("^GDAXI", "Dax", "DE");
        summaryWatchlist.addSymbol("^FTSE", "FTSE 100", "GB");
        summaryWatchlist.addSymbol("CL=F", "Crude Oil", "COMMODITY");
        summaryWatchlist.addSymbol("BZ=F", "Brent Crude Oil", "COMMODITY");
        summaryWatchlist.addSymbol("GC=F", "Gold", "COMMODITY");
        summaryWatchlist.addSymbol("SI=F", "Silver", "COMMODITY");
        summaryWatchlist.addSymbol("^IRX", "13-Week Bond", "US");
        summaryWatchlist.addSymbol("^FVX", "5-Years Bond", "US");
        summaryWatchlist.addSymbol("^TNX", "10-Years Bond", "US");
        summaryWatchlist.addSymbol("^TYX", "30-Years Bond", "US");
        summaryWatchlist.addSymbol("EURUSD=X", "EUR/USD", "CURRENCY");
        summaryWatchlist.addSymbol("JPY=X", "USD/JPY", "CURRENCY");
        summaryWatchlist.addSymbol("GBPUSD=X", "GBP/USD", "CURRENCY");
        summaryWatchlist.addPinnedSymbol("BTC", "Bitcoin", "CURRENCY");

        MarketWatchlistGroup globalMarkets = new MarketWatchlistGroup(context, "Global Markets");
        globalMarkets.addSymbol("^DJI", "Dow 30", "US");
        globalMarkets.addSymbol("^GSPC", "S&P 500", "US");
        globalMarkets.addSymbol("^IXIC", "Nasdaq Composite", "US");
        globalMarkets.addSymbol("000001.SS", "SSE Composite", "CN");
        globalMarkets.addSymbol("^HSI", "Hang Seng", "HK");
        globalMarkets.addSymbol("^N225", "Nikkei 225", "JP");
        globalMarkets.addSymbol("^BSESN", "BSE Sensex", "IN");
        globalMarkets.addSymbol("^KS11", "KOSPI", "KR");
        globalMarkets.addSymbol("^STOXX50E", "Euro Stoxx 50", "EU");
        globalMarkets.addSymbol("^GDAXI", "Dax", "DE");
        globalMarkets.addSymbol("^FTSE", "FTSE 100", "GB");
        globalMarkets.addSymbol("^FCHI", "CAC 40", "FR");
        globalMarkets.addSymbol("FTSEMIB.MI", "FTSE MIB", "IT");
        globalMarkets.addSymbol("CL=F", "Crude Oil", "COMMODITY");
        globalMarkets.addSymbol("BZ=F", "Brent Crude Oil", "COMMODITY");
        globalMarkets.addSymbol("GC=F", "Gold", "COMMODITY");
        globalMarkets.addSymbol("SI=F", "Silver", "COMMODITY");
        globalMarkets.addSymbol("^IRX", "13-Week Bond", "US");
        globalMarkets.addSymbol("^FVX", "5-Years Bond", "US");
        globalMarkets.addSymbol("^TNX", "10-Years Bond", "US");
        globalMarkets.addSymbol("^TYX", "30-Years Bond", "US");
        globalMarkets.addSymbol("EURUSD=X", "EUR/USD", "CURRENCY");
        globalMarkets.addSymbol("JPY=X", "USD/JPY", "CURRENCY");
        globalMarkets.addSymbol("GBPUSD=X", "GBP/USD", "CURRENCY");
        globalMarkets.addSymbol("AUDUSD=X", "AUD/USD", "CURRENCY");
        globalMarkets.addSymbol("CAD=X", "USD/CAD", "CURRENCY");
        globalMarkets.addSymbol("CHF=X", "USD/CHF", "CURRENCY");

        MarketWatchlistGroup americasMarket = new MarketWatchlistGroup(context, "Americas");
        americasMarket.addSymbol("^DJI", "Dow 30", "US");
        americasMarket.addSymbol("^GSPC", "S&P 500", "US");
        americasMarket.addSymbol("^RUT", "Russell 2000", "US");
        americasMarket.addSymbol("^NDX", "Nasdaq 100", "US");
        americasMarket.addSymbol("^IXIC", "Nasdaq Composite", "US");
        americasMarket.addSymbol("^VIX", "Vix", "US");
        americasMarket.addSymbol("^BVSP", "Ibovespa", "BR");
        americasMarket.addSymbol("^GSPTSE", "S&P/TSX", "CA");
        americasMarket.addSymbol("^MXX", "IPC Mexico", "MX");
        americasMarket.addSymbol("M.BA", "S&P Merval", "AR");

        MarketWatchlistGroup europeMarket = new MarketWatchlistGroup(context, "Europe");
        europeMarket.addSymbol("^STOXX50E", "Euro Stoxx 50", "EU");
        europeMarket.addSymbol("^GDAXI", "Dax", "DE");
        europeMarket.addSymbol("^MDAXI", "MDax", "DE");
        europeMarket.addSymbol("^TECDAX", "TecDax", "DE");
        europeMarket.addSymbol("^GDAXI", "Dax", "DE");
        europeMarket.addSymbol("^FTSE", "FTSE 100", "GB");
        europeMarket.addSymbol("^FCHI", "CAC 40", "FR");
        europeMarket.addSymbol("FTSEMIB.MI", "FTSE MIB", "IT");
        europeMarket.addSymbol("^IBEX", "IBEX 35", "ES");
        europeMarket.addSymbol("^AEX", "AEX", "NL");
        europeMarket.addSymbol("^BFX", "BEL 20", "BE");
        europeMarket.addSymbol("^SSMI", "SMI", "CH");
        europeMarket.addSymbol("^ATX", "ATX", "AT");
        europeMarket.addSymbol("WIG20.WA", "WIG 20", "PL");
        europeMarket.addSymbol("^OMX", "OMX Stockholm 30", "SE");
        europeMarket.addSymbol("^OMXC20", "OMX Copenhagen 20", "DK");
        europeMarket.addSymbol("^OMXH25", "OMX Helsinki 25", "FI");
        europeMarket.addSymbol("OSEAX.OL", "Oslo Bors All-share", "NO");

        MarketWatchlistGroup asiaMarket = new MarketWatchlistGroup(context, "Asia-Pacific");
        asiaMarket.addSymbol("000001.SS", "SSE Composite", "CN");
        asiaMarket.addSymbol("^HSI", "Hang Seng", "HK");
        asiaMarket.addSymbol("^N225", "Nikkei 225", "JP");
        asiaMarket.addSymbol("^BSESN", "BSE Sensex", "IN");
        asiaMarket.addSymbol("^KS11", "KOSPI", "KR");
        asiaMarket.addSymbol("^AXJO", "S&P/ASX 200", "AU");
        asiaMarket.addSymbol("^JKSE", "Jakarta Composite", "ID");
        asiaMarket.addSymbol("^TWII", "TSEC", "TW");
        asiaMarket.addSymbol("^STI", "STI", "SG");
        asiaMarket.addSymbol("^SET.BK", "SET", "TH");
        asiaMarket.addSymbol("PSEI.PS", "PSEi", "PH");
        asiaMarket.addSymbol("^KLSE", "FBM KLCI", "MY");

        MarketWatchlistGroup commodityMarket = new MarketWatchlistGroup(context, "Commodities");
        commodityMarket.addSymbol("CL=F", "Crude Oil", "COMMODITY");
        commodityMarket.addSymbol("BZ=F", "Brent Crude Oil", "COMMODITY");
        commodityMarket.addSymbol("RB=F", "Gasoline", "COMMODITY");
        commodityMarket.addSymbol("NG=F", "Natural Gas", "COMMODITY");
        commodityMarket.addSymbol("HO=F", "Heating Oil", "COMMODITY");
        commodityMarket.addSymbol("GC=F", "Gold", "COMMODITY");
        commodityMarket.addSymbol("SI=F", "Silver", "COMMODITY");
        commodityMarket.addSymbol("HG=F", "Copper", "COMMODITY");
        commodityMarket.addSymbol("PL=F", "Platinum", "COMMODITY");
        commodityMarket.addSymbol("PA=F", "Palladium", "COMMODITY");

        // Each pair's label states its direction; the symbol does not always show it, e.g. JPY=X
        // is labelled USD/JPY.
        MarketWatchlistGroup currencyMarket = new MarketWatchlistGroup(context, "Currencies");
        currencyMarket.addSymbol("EURUSD=X", "EUR/USD", "CURRENCY");
        currencyMarket.addSymbol("JPY=X", "USD/JPY", "CURRENCY");
        currencyMarket.addSymbol("GBPUSD=X", "GBP/USD", "CURRENCY");
        currencyMarket.addSymbol("AUDUSD=X", "AUD/USD", "CURRENCY");
        currencyMarket.addSymbol("CAD=X", "USD/CAD", "CURRENCY");
        currencyMarket.addSymbol("CHF=X", "USD/CHF", "CURRENCY");
        currencyMarket.addSymbol("NZDUSD=X", "NZD/USD", "CURRENCY");
        currencyMarket.addSymbol("EURJPY=X", "EUR/JPY", "CURRENCY");
        currencyMarket.addSymbol("EURGBP=X", "EUR/GBP", "CURRENCY");
        currencyMarket.addSymbol("GBPJPY=X", "GBP/JPY", "CURRENCY");

        MarketWatchlistGroup bondMarket = new MarketWatchlistGroup(context, "Bonds");
        bondMarket.addSymbol("^IRX", "13-Week US. Bond", "US");
        bondMarket.addSymbol("^TNX", "10-Years US. Bond", "US");
        bondMarket.addSymbol("^TYX", "30-Years US. Bond", "US");

        // The crypto list starts with no entries; up to 20 coins are filled in only when loadAsync
        // runs.
        return new WatchlistSettings[] {
                summaryWatchlist,
                americasMarket,
                europeMarket,
                asiaMarket,
                commodityMarket,
                currencyMarket,
                new CryptoWatchlist(context, "Crypto", CryptoWatchlist.CryptoCategory.Crypto, 20)
        };
    }

}
