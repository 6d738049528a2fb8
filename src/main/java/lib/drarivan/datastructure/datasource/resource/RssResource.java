/*
 * Stores RSS feeds as an XML-serializable configuration tree grouped by locale. An RssFeedGroups
 * root holds one LocalizedRssFeedGroup per locale, keyed by the serialized locale, and each of
 * those holds RssFeed children keyed by language and value type. RssResource exposes the root as
 * its record: getRecord hands it out for saving, getSchema supplies the registry that maps element
 * names to classes for reading, and applyRecord swaps in the loaded tree.
 */
package lib.drarivan.datastructure.datasource.resource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.config.ConfigGroup;
import app.config.XmlConfigSerializer;
import app.datasource.xml.AbstractDatasource;
import app.model.Identifier;
import app.rss.RssFeed;
import app.style.Color2;
import lib.drarivan.datastructure.datatype.ColumnType;

public class RssResource extends AbstractDatasource implements AbstractDatasource.DatasourceCallback {

    public static class LocalizedRssFeedGroup extends ConfigGroup.BaseConfigGroup {

        /**
         * The id is the hash code of the trimmed, uppercased language, so " en " and "EN" give the
         * same key; combined with "RSS" and the value type, it identifies a feed.
         */
        public static Identifier createGroupKey(final String language, final String valueType) {
            return new Identifier(String.valueOf(language.trim().toUpperCase().hashCode()), "RSS", valueType);
        }

        /**
         * Uses the element name registered in createRegistry and leaves the identifier unset.
         */
        public LocalizedRssFeedGroup() {
            super("LOCALIZED-RSS-FEED-GROUP");
        }

        public LocalizedRssFeedGroup(final Identifier key) {
            super("LOCALIZED-RSS-FEED-GROUP");
            setIdentifier(key);
        }

        public void addFeed(final RssFeed feed) {
            addChild(feed);
        }

        public boolean containsFeed(final Identifier feedKey) {
            return hasChild(feedKey);
        }

        /**
         * Sorts the children in place before copying them, so the group's own order changes as
         * well.
         */
        public RssFeed[] getFeeds() {
            sortNaturally();
            return (RssFeed[]) toObjectArray(new RssFeed[childCount()]);
        }

        public void removeFeed(final Identifier feedKey) {
            removeChildren(feedKey);
        }

    }

    /**
     * Root of the feed tree; its children are the LocalizedRssFeedGroup instances created by
     * getOrCreateGroup.
     */
    public static class RssFeedGroups extends ConfigGroup.BaseConfigGroup {

        public RssFeedGroups() {
            super("RSS-FEED-GROUPS");
        }

        public RssFeedGroups(final Identifier key) {
            super("RSS-FEED-GROUPS");
            setIdentifier(key);
        }

        /**
         * The id is the locale serialized by the locale column type, which getLocales deserializes
         * back.
         */
        public static Identifier createLocaleKey(final Locale locale) {
            return new Identifier(ColumnType.localeType.serialize(locale), "Locale");
        }

        /**
         * Creates and attaches an empty group when the locale has none, so the read-only methods
         * check hasGroup first to avoid this side effect.
         */
        private LocalizedRssFeedGroup getOrCreateGroup(final Locale locale) {
            final Identifier localeKey = createLocaleKey(locale);
            LocalizedRssFeedGroup locGroup = (LocalizedRssFeedGroup) findChild(localeKey);
            if (locGroup == null) {
                locGroup = new LocalizedRssFeedGroup(localeKey);
                addChild(locGroup);
            }
            return locGroup;
        }

        public void addFeed(final Locale locale, final RssFeed feed) {
            getOrCreateGroup(locale).addFeed(feed);
        }

        /**
         * Passes a null thumbnail URL to the full overload.
         */
        public void addNewFeed(final Locale locale, final String language, final String valueType, final Color2 color,
                               final boolean generateTopLevelDomains, final boolean tokenAsAlternatives) {
            addNewFeed(locale, language, valueType, color, generateTopLevelDomains, tokenAsAlternatives, null);
        }

        public void addNewFeed(final Locale locale, final String language, final String valueType, final Color2 color,
                               final boolean generateTopLevelDomains, final boolean tokenAsAlternatives, final String thumbnailUrl) {
            // A feed's key depends only on language and value type, so two feeds with the same
            // pair share a key within a locale.
            final Identifier feedKey = LocalizedRssFeedGroup.createGroupKey(language, valueType);
            addFeed(locale, RssFeed.create(feedKey, language, valueType, color,
                    generateTopLevelDomains, tokenAsAlternatives, thumbnailUrl));
        }

        public boolean containsFeed(final Locale locale, final RssFeed feed) {
            return hasGroup(locale) ? getOrCreateGroup(locale).containsFeed(feed.getIdentifier()) : false;
        }

        public boolean hasGroup(final Locale locale) {
            return hasChild(createLocaleKey(locale));
        }

        /**
         * Each child's identifier id must be a serialized locale, which holds for groups added
         * through getOrCreateGroup; the array follows child order.
         */
        public Locale[] getLocales() {
            final Locale[] locales = new Locale[childCount()];
            for (int i = 0; i < locales.length; i++) {
                final ConfigGroup child = (ConfigGroup) getChild(i);
                final Identifier id = child.getIdentifier();
                locales[i] = (Locale) ColumnType.localeType.deserialize(id.getId());
            }
            return locales;
        }

        public RssFeed[] getFeeds(final Locale locale) {
            return hasGroup(locale) ? getOrCreateGroup(locale).getFeeds() : new RssFeed[0];
        }

        /**
         * Does nothing for an unknown locale; otherwise removes each given key from that locale's
         * group.
         */
        public void removeFeedKeys(final Locale locale, final Identifier... feedKeys) {
            if (!hasGroup(locale)) {
                return;
            }
            for (final Identifier feedKey : feedKeys) {
                getOrCreateGroup(locale).removeFeed(feedKey);
            }
        }

        public void removeFeeds(final Locale locale, final RssFeed... feeds) {
            for (final RssFeed feed : feeds) {
                removeFeedKeys(locale, feed.getIdentifier());
            }
        }

        /**
         * Replaces the feed that has the same identifier, creating the locale's group if needed;
         * the old entry is removed before the new one is added.
         */
        public void refreshFeed(final Locale locale, final RssFeed feed) {
            getOrCreateGroup(locale).removeFeed(feed.getIdentifier());
            addFeed(locale, feed);
        }

    }

    /**
     * Replaced wholesale by applyRecord, so references to the previous tree no longer reflect the
     * resource after a load.
     */
    public RssFeedGroups groups;

    public RssResource() {
        this("Unnamed");
    }

    /**
     * The subgroup name also becomes the root's identifier, with the type "Resource".
     */
    public RssResource(final String subgroup) {
        super("RSS", subgroup);
        groups = new RssFeedGroups(new Identifier(subgroup, "Resource"));
    }

    /**
     * Maps each XML element name to the class to instantiate, using the names passed to the group
     * constructors; a new serializer is built on every call.
     */
    public static XmlConfigSerializer createRegistry() {
        final Map registry = new HashMap<>();
        registry.put("RSS-FEED", RssFeed.class);
        registry.put("RSS-FEED-GROUPS", RssFeedGroups.class);
        registry.put("LOCALIZED-RSS-FEED-GROUP", LocalizedRssFeedGroup.class);
        return new XmlConfigSerializer(registry);
    }

    @Override
    public void applyRecord(final ConfigGroup record) {
        // The cast throws ClassCastException if the record is not an RssFeedGroups.
        groups = (RssFeedGroups) record;
    }

    @Override
    public XmlConfigSerializer getSchema() {
        return createRegistry();
    }

    @Override
    public ConfigGroup getRecord() {
        return groups;
    }

}
