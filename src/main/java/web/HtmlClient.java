package web;

import app.template.UrlFetcher;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * jsoup entry points of the feed reader: feeds are fetched and read as XML (the HTML parser drops item links and
 * turns the channel image into an img element), item HTML is read as HTML.
 */
public class HtmlClient {

    public static Document parse(String html) {
        return Jsoup.parse(html);
    }

    public static Connection connect(String url) {
        return Jsoup.connect(UrlFetcher.mapUrl(url)).parser(Parser.xmlParser());
    }
}
