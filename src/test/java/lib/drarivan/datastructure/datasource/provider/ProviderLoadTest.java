/*
 * Copies the bundled datasource definitions into a temporary folder and opens them as a
 * FileRepository. It then loads provider series, symbol searches and polled quotes through them,
 * with UrlFetcher pointed at a local StandInServer. A typical test loads a provider Datasource by
 * name with type PROVIDER. It creates a Dataset from a record holding the symbol under that
 * provider's key (SYMBOL or TICKER). DatasourceFiles.updateStringValue then fills one named
 * resource and returns whether data came. Repository and server are shared by all tests, and the
 * IEX test stores an api-key into the copied file, which stays for the rest of the class.
 */
package lib.drarivan.datastructure.datasource.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.drarivan.standin.StandInServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.dataset.Dataset;
import app.datasource.xml.Datasource;
import app.datasource.xml.DatasourceFiles;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.QueryAutocompleter;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.SubscriptionImpl;
import lib.drarivan.datastructure.io.file.FileRepository;

/** A provider from the bundled datasource files loads a series into a dataset (D3), against the stand-in server. */
public class ProviderLoadTest {

    /**
     * A class rule, so the copied files last for all tests and are removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static StandInServer server;
    private static FileRepository datasources;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        // Working on a copy lets a test store changed datasources without touching the source
        // tree.
        File dir = folder.newFolder("datasource");
        // A relative path, so the tests must run with the project root as working directory.
        Path content = Paths.get("src/main/content/datasource/v1");
        try (Stream<Path> files = Files.walk(content)) {
            // Files.walk yields each directory before its contents, so every target directory
            // exists before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                // Maps each walked path to the same relative place under the temporary folder.
                Path target = dir.toPath().resolve(content.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        datasources = DatasourceFiles.openRepository(dir);
    }

    @AfterClass
    public static void tearDown() {
        // Resets the mapping installed in setUp before the server stops.
        UrlFetcher.setHostMapping(null);
        server.stop();
    }

    /**
     * Loads the provider by name and puts the symbol under that provider's record key. It creates
     * a dataset identified by the symbol, with the datasource name as type; nothing is fetched
     * yet.
     */
    private static Dataset create(String datasource, String symbolKey, String symbol) throws Exception {
        Identifier source = new Identifier(datasource, "PROVIDER");
        KeyValueMap record = new KeyValueMap();
        record.put(symbolKey, symbol);
        return ((Datasource) datasources.load(source)).createDataset(new Identifier(symbol, datasource), source, record);
    }

    private static Dataset load(String datasource, String symbolKey, String symbol, String resource) throws Exception {
        // Fetches one resource into the new dataset and fails the test unless updateStringValue
        // reports true.
        Dataset dataset = create(datasource, symbolKey, symbol);
        assertTrue(DatasourceFiles.updateStringValue(dataset, resource, false, datasources, null));
        return dataset;
    }

    @Test
    public void yahooDailyHistoryLoadsIntoADataset() throws Exception {
        Dataset dataset = load("YAHOO", "SYMBOL", "AAPL", "HISTORICAL");
        assertEquals("FINANCIAL", dataset.getType());
        DataSeries series = (DataSeries) dataset.getSeries("HISTORICAL");
        assertTrue("rows: " + series.size(), series.size() > 250);
        // The last row is read by index size - 1; its close must be positive and no higher than
        // that row's high.
        double close = ((Number) series.getValue(OhlcvSeries.closeColumn, series.size() - 1)).doubleValue();
        double high = ((Number) series.getValue(OhlcvSeries.highColumn, series.size() - 1)).doubleValue();
        assertTrue(close > 0 && close <= high);
    }

    @Test
    public void eachProviderTypeOfTheBundledFilesLoadsItsSeries() throws Exception {
        // Each case gives datasource name, record key, symbol and resource name; the resource name
        // is also the series read back.
        String[][] cases = {{"YAHOO", "SYMBOL", "AAPL", "INTRADAY"}, {"STOOQ", "SYMBOL", "AAPL.US", "HISTORICAL"},
                {"FRED", "SYMBOL", "GDP", "SERIES"}, {"CRYPTO COMPARE", "TICKER", "BTC", "HISTORICAL"},
                {"CRYPTO HOURLY", "TICKER", "BTC", "HISTORICAL"}};
        for (String[] c : cases) {
            DataSeries series = (DataSeries) load(c[0], c[1], c[2], c[3]).getSeries(c[3]);
            // The provider name in the message shows which case failed.
            assertTrue(c[0] + " rows: " + series.size(), series.size() > 100);
        }
    }

    @Test
    public void unknownSymbolsLeaveTheDatasetEmpty() throws Exception {
        // Yahoo answers 404 with a chart error object, CryptoCompare "Response":"Error" without Data
        for (String[] c : new String[][] {{"YAHOO", "SYMBOL"}, {"CRYPTO COMPARE", "TICKER"}}) {
            // NOSUCH is unknown to both providers: the update must report false and leave the
            // HISTORICAL series present but empty, not null.
            Dataset dataset = create(c[0], c[1], "NOSUCH");
            assertFalse(c[0], DatasourceFiles.updateStringValue(dataset, "HISTORICAL", false, datasources, null));
            assertEquals(0, ((DataSeries) dataset.getSeries("HISTORICAL")).size());
        }
    }

    private static List<Suggestion> search(String datasource, String query) throws Exception {
        Datasource source = (Datasource) datasources.load(new Identifier(datasource, "PROVIDER"));
        // The provider's last data resource is cast to QueryAutocompleter and asked for at most 10
        // suggestions, given the provider's attributes.
        return ((QueryAutocompleter) source.findLastDataResource()).query(source.getAttributes(), query, 10);
    }

    @Test
    public void stooqAndCryptoCompareSearchesFindSymbolsWhoseRecordLoadsTheirSeries() throws Exception {
        // Set here because the CryptoCompare suggestion pairs the coin with this static default
        // currency.
        Datasource.defaultCurrency = "USD";
        // Stooq: window.cmp_r('SYM~Label~Exch|...') with the matched part in <b></b>
        Suggestion stooq = search("STOOQ", "apple").get(0);
        // toKey joins type and id with a colon, giving STOOQ:AAPL.US; label and description come
        // from the suggestion.
        assertEquals("STOOQ:AAPL.US Apple Inc. NMS", stooq.id.toKey() + " " + stooq.id.getLabel() + " " + stooq.id.getDescription());
        // CryptoCompare: {"Data":[{"nodeName":"Bitcoin (BTC)","group":...}]}, paired with the default currency
        Suggestion coin = search("CRYPTO COMPARE", "bit").get(0);
        // The id joins coin and currency with '-': BTC and USD give BTC-USD.
        assertEquals("BTC-USD Bitcoin / USD", coin.id.getId() + " " + coin.id.getLabel());
        for (Suggestion s : new Suggestion[] {stooq, coin}) {
            // A suggestion holds all createDataset needs: its label is the provider identifier to
            // load, getRecord the symbol record.
            Dataset dataset = ((Datasource) datasources.load(s.label)).createDataset(s.id, s.label, s.getRecord());
            assertTrue(s.id.toKey(), DatasourceFiles.updateStringValue(dataset, "HISTORICAL", false, datasources, null));
            assertTrue(((DataSeries) dataset.getSeries("HISTORICAL")).size() > 100);
        }
        // A query that matches nothing gives an empty list, not an exception.
        assertTrue(search("STOOQ", "zzzz").isEmpty());
        assertTrue(search("CRYPTO COMPARE", "zzzz").isEmpty());
    }

    @Test
    public void iexIntradayLoadsOnlyWithTheSavedApiKey() throws Exception {
        Identifier iex = new Identifier("IEX", "PROVIDER");
        KeyValueMap record = new KeyValueMap();
        record.put("SYMBOL", "AAPL");
        Dataset dataset = ((Datasource) datasources.load(iex)).createDataset(new Identifier("AAPL", "IEX"), iex, record);
        // Without api-key in the provider attributes the intraday fetch reports false.
        assertFalse(DatasourceFiles.updateStringValue(dataset, "INTRADAY", false, datasources, null));
        Datasource source = (Datasource) datasources.load(iex);
        // The key is stored through the repository; the same dataset, created before, then loads
        // its intraday series.
        source.getAttributes().put("api-key", "test-key");
        datasources.store(source);
        assertTrue(DatasourceFiles.updateStringValue(dataset, "INTRADAY", false, datasources, null));
        assertTrue(((DataSeries) dataset.getSeries("INTRADAY")).size() > 0);
    }

    @Test
    public void yahooQuotesArePolledThroughTheDatasourceRestResource() throws Exception {
        Identifier yahoo = new Identifier("YAHOO", "PROVIDER");
        // The Yahoo provider is cast to FinancialDatasource to obtain its live source.
        LiveDataSource stream = ((Datasource.FinancialDatasource) datasources.load(yahoo)).getStreamingSource();
        KeyValueMap options = new KeyValueMap();
        options.put("SYMBOL", "MSFT");
        BlockingQueue<Quote> quotes = new LinkedBlockingQueue<>();
        stream.subscribe(new SubscriptionImpl(new Identifier("MSFT", "YAHOO"), yahoo, options, (key, quote) -> quotes.offer(quote)));
        stream.start2();
        try {
            // Waits at most 20 seconds; null means no polled quote arrived.
            Quote quote = quotes.poll(20, TimeUnit.SECONDS);
            assertNotNull("no quote polled", quote);
            assertEquals("MSFT", quote.getIdentifier());
            assertEquals("USD", quote.getStringValue(Quote.currency));
            assertTrue(quote.getDoubleValue(Quote.lastPrice) > 0);
        } finally {
            stream.stop();
        }
    }

    @Test
    public void cryptoCompareRestQuotesArePolledPerTargetCurrency() throws Exception {
        Datasource source = (Datasource) datasources.load(new Identifier("CRYPTO COMPARE", "PROVIDER"));
        // This stream comes from the provider's last event resource, not from getStreamingSource.
        LiveDataSource stream = source.findLastEventResource().getStream();
        Map<String, Quote> quotes = new ConcurrentHashMap<>();
        // Two coins with different target currencies: BTC in EUR and ETH in USD.
        for (String[] pair : new String[][] {{"BTC", "EUR"}, {"ETH", "USD"}}) {
            KeyValueMap options = new KeyValueMap();
            options.put("TICKER", pair[0]);
            options.put("fiat_currency", pair[1]);
            // Quotes are stored by identifier, so a repeated quote for a pair replaces the earlier
            // one and the map size counts distinct pairs.
            stream.subscribe(new SubscriptionImpl(new Identifier(pair[0], "CRYPTO COMPARE"), source.getIdentifier(), options,
                    (key, quote) -> quotes.put(quote.getIdentifier(), quote)));
        }
        stream.start2();
        try {
            // Waits in 100 ms steps, for at most 20 seconds, until both pairs have a quote.
            long end = System.currentTimeMillis() + 20000;
            while (quotes.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(100);
            // One request per target currency; each quote's id is SYMBOL=CURRENCY, as the subscriptions are keyed.
            assertEquals(quotes.keySet().toString(), 2, quotes.size());
            assertEquals("EUR", quotes.get("BTC=EUR").getStringValue(Quote.currency));
            // Only the ETH quote's delayed flag is checked.
            assertTrue(quotes.get("ETH=USD").delayed);
        } finally {
            stream.stop();
        }
    }
}
