/*
 * Represents one subscribed feed as a config node: user settings live in named Parameters
 * registered at construction, while fetched data such as items, channel metadata and the channel
 * image live in plain fields filled by FeedParser. Items start in a CopyOnWriteArrayList, and each
 * added item gets a back-reference to this feed. Getters fall back from settings to fetched data,
 * as the title falls back to the title metadata and the image URL to the channel image.
 * removeDuplicateItems drops repeated titles and sortItems orders items newest first through
 * FeedItem.compareTo.
 */
package app.rss;

import app.config.ConfigNode;
import app.model.Identifier;
import app.params.Parameter;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.DataTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RssFeed extends ConfigNode.BaseConfigNode {
    private ImageInfo image;
    /**
     * Starts as a CopyOnWriteArrayList, but setItems swaps in whatever list the caller passes.
     */
    private List items;
    /**
     * Channel tag text keyed by trimmed, lower-cased name.
     */
    private HashMap metadata;
    public final Parameter showDescription;
    public final Parameter showImage;
    public final Parameter title;
    public final Parameter url;
    public final Parameter color;
    public final Parameter thumbnailUrl;

    /**
     * Registers the six parameters under RSS keys; the other constructor does the same and then
     * also sets the identifier.
     */
    public RssFeed() {
        super("RSS-FEED");
        this.items = new CopyOnWriteArrayList();
        this.title = addParameter("RSS:TITLE", "Feed Title", DataTypes.textType, null);
        this.url = addParameter("RSS:URL", "Feed URL", DataTypes.textType, "");
        this.showImage = addParameter("RSS:IMAGE", "Display Title Image", DataTypes.bigDecimalType, Boolean.TRUE);
        this.showDescription = addParameter("RSS:TEXT", "Display Description", DataTypes.bigDecimalType, Boolean.TRUE);
        this.color = addParameter("RSS:COLOR", "Color", DataTypes.colorType, Color2.BLACK);
        this.thumbnailUrl = addParameter("RSS:THUMBNAIL_URL", null, DataTypes.textType, null);
        this.metadata = new HashMap();
    }

    public RssFeed(Identifier id) {
        super("RSS-FEED");
        this.items = new CopyOnWriteArrayList();
        this.title = addParameter("RSS:TITLE", "Feed Title", DataTypes.textType, null);
        this.url = addParameter("RSS:URL", "Feed URL", DataTypes.textType, "");
        this.showImage = addParameter("RSS:IMAGE", "Display Title Image", DataTypes.bigDecimalType, Boolean.TRUE);
        this.showDescription = addParameter("RSS:TEXT", "Display Description", DataTypes.bigDecimalType, Boolean.TRUE);
        this.color = addParameter("RSS:COLOR", "Color", DataTypes.colorType, Color2.BLACK);
        this.thumbnailUrl = addParameter("RSS:THUMBNAIL_URL", null, DataTypes.textType, null);
        this.metadata = new HashMap();
        setIdentifier(id);
    }

    /**
     * Builds a configured feed with no items; a null thumbnail URL lets getImageUrl fall back to
     * the channel image.
     */
    public static RssFeed create(Identifier id, String url, String title, Color2 color, boolean showImage, boolean showDescription, String thumbnailUrl) {
        RssFeed rssFeed = new RssFeed(id);
        rssFeed.setUrl(url);
        rssFeed.setTitle(title);
        rssFeed.setColor(color);
        rssFeed.setShowImage(showImage);
        rssFeed.setShowDescription(showDescription);
        rssFeed.setThumbnailUrl(thumbnailUrl);
        return rssFeed;
    }

    /**
     * Appends the item and points it back at this feed, replacing any feed it referred to before.
     */
    public void addItem(FeedItem item) {
        this.items.add(item);
        item.setFeed(this);
    }

    /**
     * Order of the subscription groups: the ordering identifiers of the two feeds.
     */
    public int compareWith(RssFeed feed) {
        return compareOrdering(feed);
    }

    /**
     * Feed-level image: the catalog logo, else the channel image.
     */
    public String getImageUrl() {
        // With no thumbnail and a parsed channel image, returns image.url; with neither, returns
        // null; a set thumbnail wins even when an image exists.
        String thumbnail = getThumbnailUrl();
        return thumbnail != null || this.image == null ? thumbnail : this.image.url;
    }

    public Color2 getColor() {
        return (Color2) this.color.getValue();
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl.getStringOrNull();
    }

    public String getUrl() {
        return this.url.getStringOrNull();
    }

    public ImageInfo getImage() {
        return this.image;
    }

    public List<FeedItem> getItems() {
        return this.items;
    }

    public String getTitle() {
        // An unset title parameter falls back to the title tag text the parser stored in metadata.
        return this.title.isNull() ? getMetadata("title") : this.title.getStringOrNull();
    }

    public String getMetadata(String metadata) {
        HashMap hashMap = this.metadata;
        // Normalises the key the same way putMetadata does, so lookups ignore case and surrounding
        // spaces.
        String lowerCase = metadata.trim().toLowerCase();
        return (String) hashMap.get(lowerCase);
    }

    public boolean isShowDescription() {
        // An unset parameter counts as true.
        return this.showDescription.isNull() ? true : this.showDescription.getBoolean().booleanValue();
    }

    public boolean isShowImage() {
        return this.showImage.isNull() ? true : this.showImage.getBoolean().booleanValue();
    }

    /**
     * Keeps the first item for each title compared after trimming and upper-casing, so Foo and FOO
     * collide; items with a null or blank title are never removed. FeedItem does not override
     * equals, so removeAll matches the marked items by identity. Any exception is printed and
     * swallowed.
     */
    public void removeDuplicateItems() {
        try {
            HashMap seenTitles = new HashMap();
            List duplicatesToRemove = new ArrayList();
            for (Object obj : this.items) {
                FeedItem feedItem = (FeedItem)obj;
                String title = feedItem.getTitle();
                if (title != null && !title.trim().isEmpty()) {
                    String titleUpper = title.trim().toUpperCase();
                    if (seenTitles.containsKey(titleUpper)) {
                        duplicatesToRemove.add(feedItem);
                    } else {
                        seenTitles.put(titleUpper, feedItem);
                    }
                }
            }
            this.items.removeAll(duplicatesToRemove);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setColor(Color2 color) {
        this.color.setValue(color);
    }

    public void setThumbnailUrl(String str) {
        this.thumbnailUrl.setValue(str);
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription.setValue(showDescription);
    }

    public void setShowImage(boolean showImage) {
        this.showImage.setValue(showImage);
    }

    public void setUrl(String str) {
        this.url.setValue(str);
    }

    public void setImage(ImageInfo imageInfo) {
        this.image = imageInfo;
    }

    /**
     * Uses the given list itself, so later changes by the caller show here; each item's feed is
     * repointed to this one.
     */
    public void setItems(List<FeedItem> feed) {
        this.items = feed;
        for (FeedItem feedItem : feed) {
            feedItem.setFeed(this);
        }
    }

    /**
     * Writes both the parameter and the title metadata so the two agree.
     */
    public void setTitle(String str) {
        this.title.setValue(str);
        putMetadata("title", str);
    }

    public void putMetadata(String key, String metadata) {
        this.metadata.put(key.trim().toLowerCase(), metadata);
    }

    /**
     * Orders by FeedItem.compareTo, so dated items come newest first and undated ones last.
     */
    public void sortItems() {
        try {
            Collections.sort(this.items);
        } catch (Exception e) {
            // Fall back to sorting a copy when the list cannot be sorted in place
            try {
                List<?> list = this.items;
                // Copies into an array, sorts it there, then clears the list and refills it in
                // sorted order.
                Object[] array = list.toArray(new FeedItem[list.size()]);
                Object[] objArr = (Object[]) array;
                Arrays.sort(objArr);
                this.items.clear();
                this.items.addAll(Arrays.asList((FeedItem[]) objArr));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fields of a channel image tag; each stays null when that child tag is absent.
     */
    public static class ImageInfo {
        public String title;
        public String link;
        public String url;
    }
}
