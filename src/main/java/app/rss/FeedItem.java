/*
 * Holds one feed entry: free-form text elements keyed by trimmed, lower-cased name, plus the media
 * tags and enclosures FeedParser stores, plus a categories array the parser fills with image
 * sources from the item's content. Getters derive content, source, publication date and an image
 * URL by trying several stored fields in a fixed order of fallbacks. The date is parsed on demand
 * from the pubDate element against five shared static formats, and compareTo orders items by it,
 * newest first, which RssFeed.sortItems relies on. The back-reference to the owning RssFeed is set
 * by RssFeed.addItem or setItems.
 */
package app.rss;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedItem implements Comparable {
    private RssFeed feed;
    private static final SimpleDateFormat isoDateTime;
    private static final SimpleDateFormat plainDateTime;
    private static final SimpleDateFormat rfc822;
    private static final SimpleDateFormat rfc822NoZone;
    private static final SimpleDateFormat rfc822WithSeconds;
    /**
     * Element text keyed by name after trimming and lower-casing, so lookups ignore case; a second
     * put under the same name replaces the first value.
     */
    private HashMap elements;
    /**
     * Starts empty; FeedParser stores the img src values found in the content here, and
     * getImageUrl returns the first one as its last fallback.
     */
    private String[] categories;
    private List enclosures;
    /**
     * Keyed by the tag name exactly as the parser passes it, unlike elements; the getters look up
     * the literal names media:content and media:thumbnail.
     */
    private HashMap mediaElements;

    public FeedItem() {
        this.elements = new HashMap();
        this.mediaElements = new HashMap();
        this.enclosures = new ArrayList();
        this.categories = new String[0];
    }

    public FeedItem(String title, String description) {
        this();
        setTitle(title);
        setDescription(description);
    }

    /**
     * Returns null for null input or any parse failure so callers can chain formats; parse reads
     * from the start of the string and may leave trailing text unread.
     */
    private Date parseDate(String str, SimpleDateFormat dateFormat) {
        Date date = null;
        if (str != null) {
            try {
                date = dateFormat.parse(str);
            } catch (Exception e) {
            }
        }
        return date;
    }

    public void setTitle(String str) {
        putElement("title", str);
    }

    public void putElement(String element, String str) {
        this.elements.put(element.trim().toLowerCase(), str);
    }

    /**
     * Negates the natural date order so a later date sorts first: if this item is dated later than
     * item, compareTo gives 1 and the result becomes -1.
     */
    public int compareDates(FeedItem item) {
        // Items without a parsable date sort after all dated items and equal to each other.
        Date pubDate = getPubDate();
        Date otherPubDate = item.getPubDate();
        if (pubDate == null || otherPubDate == null) {
            return pubDate == null ? (otherPubDate == null ? 0 : 1) : -1;
        }
        return pubDate.compareTo(otherPubDate) * -1;
    }

    public String getContent() {
        String contentEncoded = getElement("content:encoded");
        // A null or whitespace-only content:encoded falls back to the description, which may
        // itself be null.
        return (contentEncoded == null || contentEncoded.trim().isEmpty()) ? getDescription() : contentEncoded;
    }

    public String getDescription() {
        return getElement("description");
    }

    @Override
    public int compareTo(Object o) {
        return compareDates((FeedItem) o);
    }

    public List getEnclosures() {
        return this.enclosures;
    }

    public RssFeed getFeed() {
        return this.feed;
    }

    public String getLink() {
        return getElement("link");
    }

    /**
     * Returns the url attribute of media:content only when its medium attribute equals image in
     * any letter case; attribute names themselves are matched exactly.
     */
    public String getMediaImage() {
        MediaElement mediaContent = (MediaElement) this.mediaElements.get("media:content");
        if (mediaContent == null) return null;

        String medium = (String) mediaContent.attributes.get("medium");
        return (medium != null && medium.equalsIgnoreCase("image")) ? (String) mediaContent.attributes.get("url") : null;
    }

    public HashMap getMediaElements() {
        return this.mediaElements;
    }

    /**
     * Gives the url attribute of media:thumbnail, or null when the item has no such element.
     */
    public String getMediaThumbnail() {
        MediaElement thumbnail = (MediaElement) this.mediaElements.get("media:thumbnail");
        return thumbnail != null ? (String) thumbnail.attributes.get("url") : null;
    }

    /**
     * Tries the formats from most to least specific and keeps the first success; for instance a
     * time with hours and minutes but no seconds fails the first pattern at the missing colon and
     * is taken by the second. The lookup key pubDate matches an element stored as pubdate.
     */
    public Date getPubDate() {
        String pubDate = getElement("pubDate");
        Date date = parseDate(pubDate, rfc822WithSeconds);
        if (date == null) date = parseDate(pubDate, rfc822);
        if (date == null) date = parseDate(pubDate, rfc822NoZone);
        if (date == null) date = parseDate(pubDate, plainDateTime);
        if (date == null) date = parseDate(pubDate, isoDateTime);
        return date;
    }

    /**
     * Falls back from source to News:Source to author; since keys are lower-cased, each matches
     * its tag in any letter case.
     */
    public String getSource() {
        String source = getElement("source");
        if (source == null) source = getElement("News:Source");
        return source != null ? source : getElement("author");
    }

    public String getTitle() {
        return getElement("title");
    }

    /**
     * Returns the first hit in the order below, or null when no source applies.
     */
    public String getImageUrl() {
        // Check media content image
        String mediaImage = getMediaImage();
        if (mediaImage != null) return mediaImage;

        // Check media thumbnail
        String thumbnail = getMediaThumbnail();
        if (thumbnail != null) return thumbnail;

        // Check enclosures for images
        for (Enclosure enclosure : (List<Enclosure>) enclosures) {
            String type = enclosure.type;
            // Only enclosures whose trimmed, lower-cased type starts with image and whose url is
            // not blank count, so an audio enclosure is skipped.
            if (type != null && type.trim().toLowerCase().startsWith("image") &&
                    enclosure.url != null && !enclosure.url.trim().isEmpty()) {
                return enclosure.url;
            }
        }

        // Check News:Image element
        String newsImage = getElement("News:Image");
        if (newsImage != null) return newsImage;

        // Check categories
        if (categories.length != 0) return categories[0];

        return null;
    }

    /**
     * Normalises the key exactly as putElement does, so the two always agree on spelling; a null
     * key throws NullPointerException at trim.
     */
    public String getElement(String str) {
        HashMap hashMap = this.elements;
        String lowerCase = str.trim().toLowerCase();
        return (String) hashMap.get(lowerCase);
    }

    /**
     * Keeps the passed array itself without copying, so later changes to it show through
     * getImageUrl.
     */
    public void setCategories(String... strArr) {
        this.categories = strArr;
    }

    public void setDescription(String str) {
        putElement("description", str);
    }

    public void setFeed(RssFeed rssFeed) {
        this.feed = rssFeed;
    }

    public void setLink(String str) {
        putElement("link", str);
    }

    public void setSource(String str) {
        putElement("source", str);
    }

    static {
        // Day and month names are English in every format that has them.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        rfc822WithSeconds = simpleDateFormat;
        rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.ENGLISH);
        rfc822NoZone = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        plainDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        isoDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // The three patterns without a zone field read their times as UTC, while the two RFC 822
        // patterns with Z take the offset from the text.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        rfc822NoZone.setTimeZone(timeZone);

        TimeZone timeZone2 = TimeZone.getTimeZone("UTC");
        plainDateTime.setTimeZone(timeZone2);

        TimeZone timeZone3 = TimeZone.getTimeZone("UTC");
        isoDateTime.setTimeZone(timeZone3);

    }

    /**
     * One media tag as the parser found it: its full attribute map and its text content.
     */
    public static class MediaElement {
        public String text;
        public HashMap attributes = new HashMap();
    }

    /**
     * Attributes copied from an enclosure tag; jsoup's attr gives an empty string for a missing
     * attribute, so after parsing these are empty rather than null.
     */
    public static class Enclosure {
        public String url;
        public String type;
        public String length;
    }
}
