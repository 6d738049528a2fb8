package lib.drarivan.datastructure.datasource.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import app.model.Identifier;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.SubscriptionImpl;

/** The simulation provider's live quotes (D4): one ticker thread per subscribed symbol. */
public class SimulationStreamerTest {

    @Test
    public void eachSymbolGetsAMovingQuoteEveryHalfSecond() throws Exception {
        SimulationStreamer streamer = new SimulationStreamer();
        List<Quote> aapl = new CopyOnWriteArrayList<>();
        List<Quote> msft = new CopyOnWriteArrayList<>();
        streamer.subscribe(new SubscriptionImpl(new Identifier("AAPL", "SIM"), null, new KeyValueMap(), (key, quote) -> aapl.add(quote)));
        // A second subscribe starts only its own ticker; before the mend it started AAPL's again.
        streamer.subscribe(new SubscriptionImpl(new Identifier("MSFT", "SIM"), null, new KeyValueMap(), (key, quote) -> msft.add(quote)));
        Thread.sleep(1800);
        streamer.stop();

        assertTrue("AAPL quotes: " + aapl.size(), aapl.size() >= 2 && aapl.size() <= 4);
        assertTrue("MSFT quotes: " + msft.size(), msft.size() >= 2 && msft.size() <= 4);
        Quote quote = aapl.get(0);
        assertEquals("AAPL", quote.getIdentifier());
        assertEquals("Simulation", quote.getStringValue(Quote.exchange));
        // The price starts at 100 and takes a normal step each tick (it stayed at 100 before the mend).
        assertTrue(aapl.stream().anyMatch(q -> q.getDoubleValue(Quote.lastPrice) != 100.0));
        assertTrue(Math.abs(quote.getDoubleValue(Quote.lastPrice) - 100.0) < 10);
    }

    /** Connecting again while the tickers run, or right after a stop, keeps one quote every half second. */
    @Test
    public void reconnectingKeepsOneTickerPerSymbol() throws Exception {
        SimulationStreamer streamer = new SimulationStreamer();
        List<Quote> quotes = new CopyOnWriteArrayList<>();
        streamer.subscribe(new SubscriptionImpl(new Identifier("AAPL", "SIM"), null, new KeyValueMap(), (key, quote) -> quotes.add(quote)));
        streamer.start2();
        Thread.sleep(1800);
        streamer.stop();
        streamer.start2();
        quotes.clear();
        Thread.sleep(1800);
        streamer.stop();

        assertTrue("AAPL quotes: " + quotes.size(), quotes.size() >= 2 && quotes.size() <= 4);
    }
}
