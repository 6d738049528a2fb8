/*
 * Builds an RssFeed by walking a jsoup element tree; the SAX DefaultHandler it extends plays no
 * part here. parseFeed visits the direct children of each channel element: item children become
 * FeedItems, an image child becomes the feed's ImageInfo, and every other element is stored as
 * feed metadata. For each item, parseImages collects img sources from the item's content so that
 * FeedItem.getImageUrl has a last fallback.
 */
package app.rss;

import java.io.IOException;
import java.util.List;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.xml.sax.helpers.DefaultHandler;

import web.HtmlClient;

public class FeedParser extends DefaultHandler {
    public static String[] parseImages(String html) {
        // Null html yields an empty array rather than null, so parseFeed never passes null to
        // setCategories.
        if (html == null) return new String[0];

        Elements images = HtmlClient.parse(html).select("img");

        // One entry per img tag in document order; an img without src gives an empty string, since
        // jsoup's attr does not return null.
        String[] result = new String[images.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Element) images.get(i)).attr("src");
        }
        return result;
    }

    /**
     * I/O failures from the fetch propagate as IOException and nothing is caught; the url is
     * stored on the feed before the fetch starts.
     */
    public static RssFeed parseFeed(String url) throws IOException {
        RssFeed feed = new RssFeed();
        feed.setUrl(url);
        // Every channel element at any depth is selected, but only its direct children are
        // examined below.
        Elements channel = HtmlClient.connect(url).ignoreContentType(true).timeout(12000).followRedirects(true).get().select("channel");

        for (Element channelElement : channel) {
            for (Node element : (List<Node>) channelElement.childNodes()) {
                if (element.nodeName().trim().equalsIgnoreCase("item")) {
                    FeedItem item = new FeedItem();

                    // Parse item elements
                    for (Node itemElement : (List<Node>) element.childNodes()) {
                        // Text and other non-element nodes inside an item are skipped.
                        if (itemElement instanceof Element) {
                            // Handle special elements
                            if (itemElement.nodeName().trim().equalsIgnoreCase("enclosure")) {
                                // An enclosure is recorded here and, lacking the media: prefix,
                                // also falls into the else branch below, storing its text under
                                // the key enclosure.
                                FeedItem.Enclosure enclosure = new FeedItem.Enclosure();
                                enclosure.url = itemElement.attr("url");
                                enclosure.type = itemElement.attr("type");
                                enclosure.length = itemElement.attr("length");
                                item.getEnclosures().add(enclosure);
                            }

                            // Media tags are keyed by their name as written, so a second tag with
                            // the same name, such as another media:content, replaces the first.
                            if (itemElement.nodeName().trim().toLowerCase().startsWith("media:")) {
                                FeedItem.MediaElement mediaElement = new FeedItem.MediaElement();
                                for (Attribute o : (Iterable<Attribute>) itemElement.attributes()) {
                                    mediaElement.attributes.put(o.getKey(), o.getValue());
                                }
                                mediaElement.text = ((Element) itemElement).text();
                                item.getMediaElements().put(itemElement.nodeName(), mediaElement);
                            } else {
                                String text = ((Element) itemElement).text();
                                // putElement lower-cases the name, and a repeated tag overwrites
                                // the earlier value, so the last one wins.
                                item.putElement(itemElement.nodeName(), text);
                            }
                        }
                    }

                    // Must run after every child is stored, because getContent reads
                    // content:encoded or description.
                    String[] images = parseImages(item.getContent());
                    item.setCategories(images);
                    item.setFeed(feed);
                    feed.addItem(item);
                } else if (element instanceof Element) {

                    if (element.nodeName().trim().equalsIgnoreCase("image")) {
                        Element imageElement = (Element) element;
                        // getElementsByTag also matches descendants at any depth, and
                        // Elements.text joins the text of all matches, so several title tags
                        // inside image yield one combined string.
                        Elements title = imageElement.getElementsByTag("title");
                        Elements link = imageElement.getElementsByTag("link");
                        Elements imageUrl = imageElement.getElementsByTag("url");

                        RssFeed.ImageInfo imageInfo = new RssFeed.ImageInfo();
                        if (!title.isEmpty()) imageInfo.title = title.text();
                        if (!link.isEmpty()) imageInfo.link = link.text();
                        if (!imageUrl.isEmpty()) imageInfo.url = imageUrl.text();

                        feed.setImage(imageInfo);
                    } else {
                        Element e = (Element) element;
                        String value = e.text();
                        // Every other channel child, title included, goes into metadata; a title
                        // is also written to the title parameter through setTitle.
                        feed.putMetadata(element.nodeName(), value);
                        if (element.nodeName().trim().equalsIgnoreCase("title")) {
                            feed.setTitle(e.text());
                        }
                    }
                }
            }
        }

        return feed;
    }
}
