/*
 * Drives the Stooq and CryptoCompare live sources against a local StandInServer and feeds their
 * two message parsers literal text. The server is started once for the class, its hostMapping is
 * given to UrlFetcher, and the shared default currency is set to USD, which the currency
 * assertions rely on. Network tests wait on blocking queues for quotes handed to subscription
 * listeners, for at most 20 seconds each. They stop their source in a finally block so no stream
 * outlives its test.
 */
package lib.drarivan.datastructure.datasource.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.drarivan.standin.StandInServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.UrlFetcher;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.SubscriptionImpl;

/** Live quotes (D4) from the Stooq event stream and the CryptoCompare socket.io streamer, and their message parsers. */
public class LiveQuotesTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the mapping installed next points the providers'
        // fetches at this server instead of their real hosts.
        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        // Static and shared: the USD assertions below expect it set before any test runs.
        Datasource.defaultCurrency = "USD";
    }

    @AfterClass
    public static void stopServer() {
        // The host setting stays on the stopped stand-in: snapshot fetches still running must not reach outside hosts.
        server.stop();
    }

    /**
     * Builds a one-entry option map; the tests pass the exchange symbol under SYMBOL or the coin
     * under TICKER.
     */
    private static KeyValueMap options(String key, String value) {
        KeyValueMap options = new KeyValueMap();
        options.put(key, value);
        return options;
    }

    /** Subscribes one symbol and collects every LAST_PRICE the listener is handed. */
    private static List<Double> subscribe(LiveDataSource source, String symbol, KeyValueMap options) {
        // Copy-on-write, since the listener may be called from another thread than the test thread
        // that reads the list.
        List<Double> prices = new CopyOnWriteArrayList<>();
        // The subscription's second identifier is null; the listener keeps only lastPrice from
        // each quote.
        source.subscribe(new SubscriptionImpl(new Identifier(symbol, "TEST"), null, options,
                (key, quote) -> prices.add(quote.getDoubleValue(Quote.lastPrice))));
        return prices;
    }

    @Test
    public void stooqEventStreamDeliversQuotes() throws Exception {
        BlockingQueue<Double> streamed = new LinkedBlockingQueue<>();
        // Runs the normal parsing first, then takes the eighth space-separated field of the first
        // '|'-separated record as the expected price. For example, 'AAPL.US2 20240102 153000 100.5
        // 101 102 99 101.5 12345' gives fields[7] = 101.5, the last price checked in the parsing
        // test below.
        StooqProvider.StooqStreaming stream = new StooqProvider.StooqStreaming() {
            @Override
            protected void onEventData(String data) {
                super.onEventData(data);
                String[] fields = data.split("\\|")[0].split(" ");
                // Records with eight or fewer fields carry no last price and are skipped, so a
                // short record cannot throw here.
                if (fields.length > 7) streamed.offer(Double.valueOf(fields[7]));
            }
        };
        List<Double> prices = subscribe(stream, "AAPL", options("SYMBOL", "AAPL.US"));
        stream.start2();
        try {
            // poll returns null after 20 seconds without an event, which the next assertion
            // reports.
            Double last = streamed.poll(20, TimeUnit.SECONDS);
            assertNotNull("no server-sent event", last);
            // Only the first record's price is checked, and only that it is among the prices the
            // listener received.
            assertTrue(prices.contains(last));
        } finally {
            stream.stop();
        }
    }

    @Test
    public void stooqSnapshotQuoteIsFetchedOnSubscribe() throws Exception {
        StooqProvider.StooqStreaming stream = new StooqProvider.StooqStreaming();
        BlockingQueue<Quote> quotes = new LinkedBlockingQueue<>();
        // Subscribing also connects the event stream, whose quotes (no exchange) can come first and are merged into
        // the same quote the listener is handed: only the exchange marks the snapshot, copied as it is delivered.
        stream.subscribe(new SubscriptionImpl(new Identifier("MSFT", "TEST"), null, options("SYMBOL", "MSFT.US"),
                (key, quote) -> {
                    if (!quote.containsField(Quote.exchange)) return;
                    // A fresh Quote receives the merge, so later stream events merged into the
                    // delivered quote cannot change what the assertions read.
                    Quote snapshot = new Quote();
                    snapshot.merge(quote);
                    quotes.offer(snapshot);
                }));
        try {
            Quote quote = quotes.poll(20, TimeUnit.SECONDS);
            assertNotNull("no snapshot", quote);
            // the third line of the quote page, '~'-separated: exchange, date, time, prices, 52-week range, currency
            assertEquals("MSFT.US2", quote.getIdentifier());
            assertEquals("USD", quote.getStringValue(Quote.currency));
            // A valid snapshot always has week52High at or above the last price, so this checks
            // that the range was parsed alongside the price.
            assertTrue(quote.getDoubleValue(Quote.lastPrice) > 0 && quote.getDoubleValue(Quote.week52High) >= quote.getDoubleValue(Quote.lastPrice));
        } finally {
            stream.stop();
        }
    }

    @Test
    public void cryptoCompareSocketDeliversQuotes() throws Exception {
        // No start2 call follows: the test expects subscribe alone to lead to socket messages.
        CryptoCompareStreamProvider.CryptoCompareSocket socket = new CryptoCompareStreamProvider.CryptoCompareSocket();
        BlockingQueue<Quote> quotes = new LinkedBlockingQueue<>();
        socket.subscribe(new SubscriptionImpl(new Identifier("BTC", "TEST"), null, options("TICKER", "BTC"),
                (key, quote) -> quotes.offer(quote)));
        try {
            Quote quote = quotes.poll(20, TimeUnit.SECONDS);
            assertNotNull("no socket.io message", quote);
            // The identifier is the bare ticker from the TICKER option, not a coin-currency pair.
            assertEquals("BTC", quote.getIdentifier());
            assertEquals("USD", quote.getStringValue(Quote.currency));
            assertTrue(quote.getDoubleValue(Quote.lastPrice) > 0);
        } finally {
            socket.stop();
        }
    }

    @Test
    public void stooqRecordsAreParsedAndBadOnesSkipped() {
        List<Quote> parsed = new CopyOnWriteArrayList<>();
        // onQuote is overridden to capture each parsed quote, so parsing is checked without any
        // subscription.
        StooqProvider.StooqStreaming stream = new StooqProvider.StooqStreaming() {
            @Override
            public synchronized void onQuote(Quote quote) {
                parsed.add(quote);
            }
        };

        // There are three '|'-separated records. AAPL has nine fields: symbol, date, time,
        // previous close 100.5, three unchecked values, last price 101.5 at index 7 and volume
        // 12345. The middle record is malformed, and MSFT stops after its previous close of 300.
        stream.onEventData("AAPL.US2 20240102 153000 100.5 101 102 99 101.5 12345|BROKEN|MSFT.US2 20240102 153000 300");

        // BROKEN yields no quote and does not stop the record after it, so exactly two quotes
        // arrive, in input order.
        assertEquals(2, parsed.size());
        Quote aapl = parsed.get(0);
        assertEquals("AAPL.US2", aapl.getIdentifier());
        assertEquals(100.5, aapl.getDoubleValue(Quote.previousClose), 0);
        assertEquals(101.5, aapl.getDoubleValue(Quote.lastPrice), 0);
        assertEquals(12345.0, aapl.getDoubleValue(Quote.volume), 0);
        // Only the fields present are set: MSFT has a previous close and no last price.
        Quote msft = parsed.get(1);
        assertEquals(300.0, msft.getDoubleValue(Quote.previousClose), 0);
        assertFalse(msft.containsField(Quote.lastPrice));
    }

    @Test
    public void cryptoCompareMessagesAreDecodedByTheirMask() throws Exception {
        CryptoCompareStreamProvider.CryptoCompareSocket socket = new CryptoCompareStreamProvider.CryptoCompareSocket();
        try {
            // Mask 9 = PRICE (1) and LASTUPDATE (8).
            Quote quote = socket.parseQuote("5~CCCAGG~btc~USD~4~43000.5~1700000000~9");
            assertEquals("BTC", quote.getIdentifier());
            assertEquals(43000.5, quote.getDoubleValue(Quote.lastPrice), 0);
            // LASTUPDATE is in seconds and the timestamp in milliseconds: 1700000000 becomes
            // 1700000000000.
            assertEquals(new Date(1700000000000L), quote.getDateValue(Quote.timestamp));
            // The message holds no bid value, so the field stays unset rather than zero.
            assertFalse(quote.containsField(Quote.bid));

            // A bad field is left unset, the rest of the message still counts.
            Quote partial = socket.parseQuote("5~CCCAGG~ETH~USD~4~abc~1700000000~9");
            assertFalse(partial.containsField(Quote.lastPrice));
            assertEquals("ETH", partial.getIdentifier());

            // Only type 5 messages are quotes.
            assertNull(socket.parseQuote("3~LOADCOMPLETE"));
            assertNull(socket.parseQuote("garbage"));
        } finally {
            socket.stop();
        }
    }
}
