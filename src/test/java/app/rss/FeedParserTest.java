package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.template.UrlFetcher;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.drarivan.standin.StandInServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Feeds are read by FeedParser over the host setting (stand-in server); item dates are read in English whatever
 * the default locale is.
 */
public class FeedParserTest {

    /**
     * The locale that was in effect before the class ran, restored once all tests are done.
     */
    private static Locale defaultLocale;

    @BeforeClass
    public static void germanDefault() {
        defaultLocale = Locale.getDefault();
        // With a German default, any date parsing that depends on the locale would reject English
        // names such as "Tue".
        Locale.setDefault(Locale.GERMANY);
    }

    @AfterClass
    public static void restore() {
        Locale.setDefault(defaultLocale);
        // Cleared here as well, so the static host setting cannot leak into other test classes.
        UrlFetcher.setHostMapping(null);
    }

    @Test
    public void feedOfSeveralItemsIsParsedAndSortedNewestFirst() throws Exception {
        StandInServer server = new StandInServer().start(0, 0);
        try {
            UrlFetcher.setHostMapping(server.hostMapping());
            RssFeed feed = FeedParser.parseFeed("https://www.investing.com/rss/markets.rss");
            List<FeedItem> items = feed.getItems();
            assertTrue(items.size() > 2);
            // channel text, not the title of the channel image
            assertEquals("www.investing.com", feed.getTitle());
            assertEquals("News from www.investing.com", feed.getMetadata("description"));
            assertEquals("https://www.investing.com/logo.png", feed.getImageUrl());
            // The loop reads items after sorting, so it relies on items being the same list that
            // sortItems reorders.
            feed.sortItems();
            for (int i = 0; i < items.size(); i++) {
                FeedItem item = items.get(i);
                assertNotNull(item.getTitle());
                assertTrue(item.getLink(), item.getLink().startsWith("https://www.investing.com/news/"));
                assertTrue(item.getImageUrl(), item.getImageUrl().endsWith(".png"));
                assertEquals("www.investing.com", item.getSource());
                assertNotNull(item.getPubDate());
                // Strictly after: the items must be in descending date order, newest first, with
                // no two sharing a date.
                if (i > 0) assertTrue(items.get(i - 1).getPubDate().after(item.getPubDate()));
            }
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }

    @Test
    public void imagesAndMalformedItemsOfAHandWrittenFeed() throws Exception {
        // Item A has a thumbnail and an enclosure, and the thumbnail is expected to win. Item B
        // has images only inside escaped HTML in its description, and a date that cannot be
        // parsed. Item C has an unclosed title.
        String rss = "<rss version=\"2.0\"><channel><title>Hand</title>"
                + "<item><title>A</title><media:thumbnail url=\"http://x/t.jpg\"/>"
                + "<enclosure url=\"http://x/e.jpg\" type=\"image/jpeg\" length=\"1\"/></item>"
                + "<item><title>B</title><description>&lt;p&gt;&lt;img src=\"http://x/1.png\"&gt;&lt;img src=\"http://x/2.png\"&gt;</description>"
                + "<pubDate>not a date</pubDate></item>"
                + "<item><title>C<link>http://x/c</link></item>"
                + "</channel></rss>";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same feed; the content length is the UTF-8 byte count.
        http.createContext("/", ex -> {
            byte[] b = rss.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            RssFeed feed = FeedParser.parseFeed("http://127.0.0.1:" + http.getAddress().getPort() + "/feed.xml");
            List<FeedItem> items = feed.getItems();
            assertEquals("Hand", feed.getTitle());
            assertEquals(3, items.size());
            assertEquals("http://x/t.jpg", items.get(0).getImageUrl());
            assertEquals("http://x/1.png", items.get(1).getImageUrl());
            assertNull(items.get(1).getPubDate());
            // Neither A nor B has a date, and two items without a date compare as equal.
            assertEquals(0, items.get(1).compareTo(items.get(0)));
            // the unclosed title swallows the link
            assertNull(items.get(2).getLink());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void everyDateFormatReadsEnglishNames() {
        // All five formats give the same instant, so the forms without an offset are read as
        // +0000.
        assertEquals(1748959500000L, date("Tue, 03 Jun 2025 14:05:00 +0000"));
        assertEquals(1748959500000L, date("Tue, 03 Jun 2025 14:05 +0000"));
        assertEquals(1748959500000L, date("Tue, 03 Jun 2025 14:05:00"));
        assertEquals(1748959500000L, date("2025-06-03 14:05:00"));
        assertEquals(1748959500000L, date("2025-06-03T14:05:00"));
        // A German day name matches no format and gives a null date, not an exception.
        assertNull(item("Di, 03 Jun 2025 14:05:00 +0000").getPubDate());
        // null input gives an empty array, not null.
        assertEquals(0, FeedParser.parseImages(null).length);
    }

    /**
     * An item with only pubDate set, so getPubDate has to parse the given string.
     */
    private static FeedItem item(String pubDate) {
        FeedItem item = new FeedItem("t", null);
        item.putElement("pubDate", pubDate);
        return item;
    }

    private static long date(String pubDate) {
        return item(pubDate).getPubDate().getTime();
    }
}
