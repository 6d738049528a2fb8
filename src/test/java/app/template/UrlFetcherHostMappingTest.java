package app.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.drarivan.standin.StandInServer;
import org.junit.After;
import org.junit.Test;

/**
 * The host setting sends a fixed outside address (the coin search of the CryptoCompare autocomplete) to the
 * stand-in server on this machine; without it the address stays as written, and the app's own billing hosts always do.
 */
public class UrlFetcherHostMappingTest {

    private StandInServer server;

    @After
    public void tearDown() {
        UrlFetcher.setHostMapping(null);
        if (server != null) server.stop();
    }

    @Test
    public void fetchUrlReachesStandInThroughHostSetting() throws Exception {
        String url = "https://tools-api.cryptocompare.com/search/coins?maxRows=5&q=bit";
        assertEquals(url, UrlFetcher.mapUrl(url));

        server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());

        assertEquals(server.baseUrl() + "/tools-api.cryptocompare.com/search/coins?maxRows=5&q=bit", UrlFetcher.mapUrl(url));
        assertEquals(server.socketUrl() + "/", UrlFetcher.mapUrl("https://streamer.cryptocompare.com/"));
        UrlFetcher.setHostMapping("billing-api.example=" + server.baseUrl() + "," + server.hostMapping());
        String billing = "https://billing-api.example/api/gps-payment/verify-signature.php?data=x";
        assertEquals(billing, UrlFetcher.mapUrl(billing));
        String text = UrlFetcher.fetchUrl(url, 5);
        assertTrue(text, text.contains("\"nodeName\":\"Bitcoin (BTC)\""));
    }
}
