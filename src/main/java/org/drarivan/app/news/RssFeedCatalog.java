/*
 * Builds a fixed catalog of RSS feed sources as seven RssFeedGroups, each tagged with an
 * Identifier and filled with feeds keyed by a Locale. buildFeeds first turns logo file names into
 * full logo addresses through logoImage and copies the shared accentColor once. It then registers
 * every feed with addNewFeed, one locale block after another per group. Cryptocurrency feeds go
 * onto the currencies group after the bonds and ETF groups have been filled, and all seven groups
 * come back in one array. The static locales and accentColor are only read, and each call builds
 * new group objects, so no state is carried between calls.
 */
package org.drarivan.app.news;

import java.util.Locale;
import lib.drarivan.datastructure.datasource.resource.RssResource;
import lib.drarivan.datastructure.datasource.resource.RssResource.RssFeedGroups;
import app.model.Identifier;
import app.style.Color2;

/**
 * Holds no instance state; every member is static, so the catalog is reached through
 * RssFeedCatalog.buildFeeds() without creating an object. The static fields are initialised once
 * when the class loads, before any buildFeeds call can read them.
 */
public class RssFeedCatalog
{
    /**
     * Locale(language, country) builds the India locale from language en and country IN.
     * java.util.Locale has no predefined constant for this country or for the four built below, so
     * these five are constructed here while the other eight regions use constants such as
     * Locale.US. The field is not final, but nothing in this class reassigns it.
     */
    private static Locale indiaLocale = new Locale("en", "IN");
    /**
     * Brazil locale, language pt and country BR. Every group's Brazil block passes this one
     * instance to addNewFeed.
     */
    private static Locale brazilLocale = new Locale("pt", "BR");
    /**
     * Spain locale, language es and country ES. It shares the language es with mexicoLocale, so
     * only the country part tells the Spain and Mexico blocks apart.
     */
    private static Locale spainLocale = new Locale("es", "ES");
    /**
     * Australia locale, language en and country AU. Together with Locale.US, Locale.UK,
     * Locale.CANADA and indiaLocale, it is one of five English-language locales used here, which
     * differ only by country.
     */
    private static Locale australiaLocale = new Locale("en", "AU");
    /**
     * Mexico locale, language es and country MX. Its block comes last in every group, including
     * the cryptocurrency block, right after the australiaLocale block.
     */
    private static Locale mexicoLocale = new Locale("es", "MX");
    /**
     * Accent colour handed to every feed entry. It is public, static and not final, so other code
     * can replace it. buildFeeds reads it into a local before creating any group, so a replacement
     * takes effect only for calls that start afterwards. Color2.fromHex runs once, when the class
     * is initialised, not on each buildFeeds call.
     */
    public static Color2 accentColor = Color2.fromHex("#80252633");

    /**
     * Builds a logo address by appending fileName to a fixed prefix that ends in a slash. No
     * separator is added and nothing is encoded, so the file name must already be the exact final
     * path segment. For example, logoImage("bbc.jpg") yields the prefix followed directly by
     * bbc.jpg. A null fileName is not rejected: StringBuilder.append(String) writes the text
     * "null" in its place.
     */
    private static String logoImage(String fileName)
    {
        // A new StringBuilder is made per call, and the result is an ordinary String equal to
        // prefix + fileName, the same value plain string concatenation would give.
        return new StringBuilder().append("https://app-vendor.example/resources/rss-logos/").append(fileName).toString();
    }

    /**
     * Creates and fills a fresh set of groups on every call. Nothing is cached, so each caller
     * gets its own RssFeedGroups objects, and every call repeats all 278 addNewFeed calls. The
     * method takes no input and has no branches, so apart from the current accentColor, the
     * content and order of every group is fixed. Feeds reach addNewFeed strictly in source order,
     * locale block by locale block, group by group.
     */
    public static RssResource.RssFeedGroups[] buildFeeds()
    {
        // Each logo address is built once per call and shared by every entry of that source across
        // all groups. Sources with no variable here are added through the six-argument addNewFeed, which takes no
        // logo argument.
        final String nasdaqLogo = RssFeedCatalog.logoImage("nasdaq.png");
        final String cnbcLogo = RssFeedCatalog.logoImage("cnbc.png");
        // googleNewsLogo is used only in the top-news group, once for each of the 13 locales
        // there. The addresses it accompanies differ in their hl and ned query values, one pair
        // per locale.
        final String googleNewsLogo = RssFeedCatalog.logoImage("google-news.jpg");
        final String fxstreetLogo = RssFeedCatalog.logoImage("fxstreet.png");
        // dailyfxLogo is used twice, in the currencies group, for Locale.US and Locale.UK entries
        // that share one feed address.
        final String dailyfxLogo = RssFeedCatalog.logoImage("dailyfx.png");
        final String finanzNachrichtenLogo = RssFeedCatalog.logoImage("finanznachrichten.png");
        final String bbcLogo = RssFeedCatalog.logoImage("bbc.jpg");
        final String guardianLogo = RssFeedCatalog.logoImage("guardian.png");
        // investingLogo is the most widely used of these values. Every group has at least one
        // entry with it for each locale that group covers, and most locale blocks begin with such
        // entries.
        final String investingLogo = RssFeedCatalog.logoImage("investing.png");
        final String yahooLogo = RssFeedCatalog.logoImage("yahoo.jpg");
        final String financialTimesLogo = RssFeedCatalog.logoImage("financial-times.png");
        final String wsjLogo = RssFeedCatalog.logoImage("wsj.png");
        final String economistLogo = RssFeedCatalog.logoImage("economist.png");
        // etfComLogo is used by a single entry, in the ETF group for Locale.US.
        final String etfComLogo = RssFeedCatalog.logoImage("etf.com.png");
        final String moneycontrolLogo = RssFeedCatalog.logoImage("moneycontrol.jpg");
        final String economicTimesLogo = RssFeedCatalog.logoImage("economictimes.png");
        final String businessStandardLogo = RssFeedCatalog.logoImage("business_standard.png");

        // Copied once so that every entry built in this call receives the same Color2 reference,
        // even if accentColor is reassigned while the method runs. No addNewFeed call below reads
        // the static field directly.
        final Color2 accent = accentColor;

        // Each of the seven groups is built from an Identifier of three strings, and the second
        // string is "RSS" for all of them. Here the third string is the spaced, mixed-case form of
        // the first.
        final RssFeedGroups topNewsGroup = new RssFeedGroups(
                new Identifier("TOP-NEWS", "RSS", "Top News"));

        // Top-news entries for Locale.US, six in all. The seven-argument addNewFeed receives, in
        // order: locale, feed address, display name, colour, two booleans and a logo address.
        // Every call in this method passes true as the second boolean.
        topNewsGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        // Same display name and logo as the previous entry with a different address, so one source
        // can add several feeds to one locale in one group. This pair of a plain address followed
        // by a numbered one recurs for every locale in this group except Locale.GERMANY, which has
        // only the numbered form.
        topNewsGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.US, "https://search.cnbc.com/rs/search/combinedcms/view.xml?partnerId=wrss01&id=100003114", "CNBC", accent, true, true, cnbcLogo);
        topNewsGroup.addNewFeed(Locale.US, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=en&ned=US", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(Locale.US, "https://feeds.a.dj.com/rss/RSSWorldNews.xml", "Wall Street Journal", accent, true, true, wsjLogo);
        topNewsGroup.addNewFeed(Locale.US, "https://feeds.a.dj.com/rss/WSJcomUSBusiness.xml", "Wall Street Journal", accent, true, true, wsjLogo);

        // Locale.JAPAN holds language ja and country JP. This block has three entries, all
        // carrying a logo.
        topNewsGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.JAPAN, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=jp&ned=JP", "Google News", accent, true, true, googleNewsLogo);

        topNewsGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.GERMANY, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=de&ned=DE", "Google News", accent, true, true, googleNewsLogo);
        // First call in this method to the six-argument addNewFeed. Every such call keeps the same
        // positions for locale, address, name, colour and both booleans, and differs only in
        // omitting the trailing logo.
        topNewsGroup.addNewFeed(Locale.GERMANY, "https://www.handelsblatt.com/contentexport/feed/marktberichte", "Handelsblatt", accent, true, true);

        // Locale.UK holds language en and country GB, so a Locale built from the country code UK
        // is not equal to it. This block has six entries, all with logos.
        topNewsGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        // The only entry in the method that uses bbcLogo.
        topNewsGroup.addNewFeed(Locale.UK, "http://feeds.bbci.co.uk/news/business/rss.xml", "BBC", accent, true, true, bbcLogo);
        topNewsGroup.addNewFeed(Locale.UK, "https://www.ft.com/uk-business-economy?format=rss", "Financial Times", accent, true, true, financialTimesLogo);
        topNewsGroup.addNewFeed(Locale.UK, "https://www.ft.com/world/uk?format=rss", "Financial Times", accent, true, true, financialTimesLogo);
        topNewsGroup.addNewFeed(Locale.UK, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=en&ned=UK", "Google News", accent, true, true, googleNewsLogo);

        // Locale.FRANCE block of eight entries, the largest in this group together with the
        // australiaLocale block. Its last five use the six-argument overload and therefore carry
        // no logo.
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=fr&ned=FR", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://www.lefigaro.fr/rss/figaro_economie.xml", "Le Figaro", accent, true, true);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://www.lemonde.fr/economie/rss_full.xml", "Le Monde", accent, true, true);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://www.challenges.fr/economie/rss.xml", "Challenges", accent, true, true);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://services.lesechos.fr/rss/les-echos-economie.xml", "LesEchos", accent, true, true);
        topNewsGroup.addNewFeed(Locale.FRANCE, "https://www.latribune.fr/rss/rubriques/actualite.html", "La Tribune", accent, true, true);

        // First use of a custom locale. Locale.equals compares language, country and the remaining
        // parts, so these entries match only a Locale equal to en_IN, not other English locales.
        topNewsGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(indiaLocale, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=en-IN&ned=IN", "Google News", accent, true, true, googleNewsLogo);
        // Every entry that carries moneycontrolLogo passes false as the first boolean, and it is
        // the only kind of entry in buildFeeds that does; all other calls pass true there. There
        // are four such entries: this one, two in the markets group and one in the economy group.
        topNewsGroup.addNewFeed(indiaLocale, "https://www.moneycontrol.com/rss/business.xml", "Moneycontrol", accent, false, true, moneycontrolLogo);
        topNewsGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/rssfeedstopstories.cms", "Economic Times", accent, true, true, economicTimesLogo);
        topNewsGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/home_page_top_stories.rss", "Business Standard", accent, true, true, businessStandardLogo);

        // Locale.ITALY block of six entries: three with logos, then three from the six-argument
        // overload.
        topNewsGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.ITALY, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=it&ned=IT", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/finanza--business.xml", "Il Sole 24 ORE", accent, true, true);
        topNewsGroup.addNewFeed(Locale.ITALY, "http://www.repubblica.it/rss/economia/rss2.0.xml", "la Repubblica", accent, true, true);
        topNewsGroup.addNewFeed(Locale.ITALY, "https://www.ansa.it/sito/notizie/economia/economia_rss.xml", "ANSA.it", accent, true, true);

        // Brazil block of five entries; the last two have no logo.
        topNewsGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(brazilLocale, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=pt&ned=BR", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(brazilLocale, "https://pox.globo.com/rss/valor", "globo.com", accent, true, true);
        topNewsGroup.addNewFeed(brazilLocale, "https://noticias.r7.com/economia/feed.xml", "R7", accent, true, true);

        // Locale.CANADA holds language en and country CA. This block has seven entries, four of
        // them without a logo.
        topNewsGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.CANADA, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=en&ned=CA", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(Locale.CANADA, "https://business.financialpost.com/rss", "Financial Post", accent, true, true);
        topNewsGroup.addNewFeed(Locale.CANADA, "https://www.theglobeandmail.com/arc/outboundfeeds/rss/category/business/", "The Globe and Mail", accent, true, true);
        topNewsGroup.addNewFeed(Locale.CANADA, "http://www.ctvnews.ca/rss/business/ctv-news-business-headlines-1.867648", "CTV News", accent, true, true);
        topNewsGroup.addNewFeed(Locale.CANADA, "https://rss.cbc.ca/lineup/business.xml", "CBC", accent, true, true);

        // Locale.KOREA holds language ko and country KR. Like Locale.JAPAN, this block has only
        // three entries: investingLogo twice and googleNewsLogo once.
        topNewsGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(Locale.KOREA, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=kr&ned=KR", "Google News", accent, true, true, googleNewsLogo);

        // Spain block of seven entries; the four after the logo entries use the six-argument
        // overload.
        topNewsGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(spainLocale, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=es&ned=ES", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(spainLocale, "https://e00-elmundo.uecdn.es/elmundo/rss/economia.xml", "El Mundo", accent, true, true);
        topNewsGroup.addNewFeed(spainLocale, "https://feeds.elpais.com/mrss-s/pages/ep/site/elpais.com/section/economia/portada", "El Pais", accent, true, true);
        topNewsGroup.addNewFeed(spainLocale, "http://www.abc.es/rss/feeds/abc_Economia.xml", "ABC", accent, true, true);
        topNewsGroup.addNewFeed(spainLocale, "https://rss.elconfidencial.com/economia/", "El Confidencial", accent, true, true);

        // Australia block of eight entries; the last five have no logo.
        topNewsGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(australiaLocale, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=en&ned=AU", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(australiaLocale, "https://www.news.com.au/content-feeds/latest-news-finance/", "NEWS.com.au", accent, true, true);
        topNewsGroup.addNewFeed(australiaLocale, "https://www.abc.net.au/news/feed/51892/rss.xml", "ABC", accent, true, true);
        topNewsGroup.addNewFeed(australiaLocale, "https://www.smh.com.au/rss/business.xml", "The Sydney Morning Herald", accent, true, true);
        topNewsGroup.addNewFeed(australiaLocale, "http://www.dailytelegraph.com.au/business/breaking-news/rss", "The Daily Telegraph", accent, true, true);
        topNewsGroup.addNewFeed(australiaLocale, "https://www.theguardian.com/au/business/rss", "The Guardian", accent, true, true);

        // Mexico block of seven entries, four without a logo. With it, topNewsGroup ends at 75
        // addNewFeed calls.
        topNewsGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_285.rss", "Investing", accent, true, true, investingLogo);
        topNewsGroup.addNewFeed(mexicoLocale, "https://news.google.com/news/rss/headlines/section/topic/BUSINESS?num=20&hl=es-419&ned=MX", "Google News", accent, true, true, googleNewsLogo);
        topNewsGroup.addNewFeed(mexicoLocale, "https://www.informador.mx/rss/economia.xml", "El Informador", accent, true, true);
        topNewsGroup.addNewFeed(mexicoLocale, "https://www.jornada.com.mx/rss/economia.xml?v=1", "La Jornada", accent, true, true);
        // This display name and the next contain Java unicode escapes, which keeps the source in
        // ASCII. The resulting strings hold the accented character, not the escape text.
        topNewsGroup.addNewFeed(mexicoLocale, "https://heraldodemexico.com.mx/rss/feed.html?r=6", "El Heraldo de M\u00e9xico", accent, true, true);
        topNewsGroup.addNewFeed(mexicoLocale, "http://expansion.mx/rss/economia", "Expansi\u00f3n", accent, true, true);

        ///////////////////////////////////////////////////////////////////////
        // MARKETS
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups marketsGroup = new RssFeedGroups(
                new Identifier("MARKETS", "RSS", "Markets"));

        // The markets group is filled in the same locale order as top news: US, JAPAN, GERMANY,
        // UK, FRANCE, India, ITALY, Brazil, CANADA, KOREA, Spain, Australia, Mexico. Every group
        // in the method follows this order, and bonds simply has no JAPAN block. This group
        // receives 69 entries, starting with five for Locale.US.
        marketsGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/investing_news.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.US, "http://www.cnbc.com/id/10000664/device/rss", "CNBC", accent, true, true, cnbcLogo);
        // Passes a complete logo address string instead of a logoImage result, so this entry does
        // not depend on the shared prefix and is unaffected by changes to nasdaqLogo.
        marketsGroup.addNewFeed(Locale.US, "https://www.nasdaq.com/feed/rssoutbound?category=Markets", "Nasdaq", accent, true, true, "https://www.nasdaq.com/apple-touch-icon.png");
        marketsGroup.addNewFeed(Locale.US, "https://feeds.a.dj.com/rss/RSSMarketsMain.xml", "Wall Street Journal", accent, true, true, wsjLogo);
        marketsGroup.addNewFeed(Locale.US, "https://finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);

        marketsGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        // Unlike the other markets entries with this display name, which pass yahooLogo, this one
        // uses the six-argument overload, so the Locale.JAPAN entry has no logo.
        marketsGroup.addNewFeed(Locale.JAPAN, "https://news.yahoo.co.jp/rss/topics/top-picks.xml", "Yahoo Finance", accent, true, true);

        // Locale.GERMANY block of six entries. Only the first two and the last carry logos, so
        // entries with and without logos can be mixed in any order inside a block.
        marketsGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.GERMANY, "https://de.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(Locale.GERMANY, "http://www.handelsblatt.com/contentexport/feed/finanzen", "Handelsblatt", accent, true, true);
        marketsGroup.addNewFeed(Locale.GERMANY, "https://www.wiwo.de/contentexport/feed/rss/finanzen", "WirtschaftsWoche", accent, true, true);
        marketsGroup.addNewFeed(Locale.GERMANY, "http://www.deraktionaer.de/aktionaer-news.rss", "Der Aktion\u00e4r", accent, true, true);
        marketsGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-marktberichte", "FinanzNachrichten.de", accent, true, true, finanzNachrichtenLogo);

        // Locale.UK block of seven entries. Its three six-argument entries sit between the
        // guardianLogo entry and the financialTimesLogo entry.
        marketsGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.UK, "https://uk.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(Locale.UK, "https://www.theguardian.com/business/stock-markets/rss", "The Guardian", accent, true, true, guardianLogo);
        marketsGroup.addNewFeed(Locale.UK, "https://www.dailymail.co.uk/money/markets/index.rss", "Daily Mail", accent, true, true);
        marketsGroup.addNewFeed(Locale.UK, "https://www.telegraph.co.uk/business/rss.xml", "Telegraph", accent, true, true);
        marketsGroup.addNewFeed(Locale.UK, "https://www.insider.co.uk/all-about/markets/?service=rss", "BusinessInsider", accent, true, true);
        marketsGroup.addNewFeed(Locale.UK, "https://www.ft.com/markets?format=rss", "Financial Times", accent, true, true, financialTimesLogo);

        // Locale.FRANCE block of eight entries, tied with India and Brazil for the most in this
        // group. Only the first two pass a logo.
        marketsGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://fr.finance.yahoo.com/news/rssindex/", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://www.lefigaro.fr/rss/figaro_bourse.xml", "Le Figaro", accent, true, true);
        // The address is split across source lines only for length; the call is still the
        // six-argument form. Its query string packs comma-separated lists into single parameters,
        // and the whole literal goes to addNewFeed as one string.
        marketsGroup.addNewFeed(Locale.FRANCE,
                "https://feed.prismamediadigital.com/v1/cap/rss?sources=capital,polemik,xerfi,capital-avec-agence-france-presse,capital-avec-aof,capital-avec-reuters,capital-avec-optimaretraite&categories=entreprises-marches",
                "Capital", accent, true, true);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://www.lemonde.fr/entreprises/rss_full.xml", "Le Monde", accent, true, true);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://www.challenges.fr/entreprise/rss.xml", "Challenges", accent, true, true);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://services.lesechos.fr/rss/les-echos-finance-marches.xml", "LesEchos", accent, true, true);
        marketsGroup.addNewFeed(Locale.FRANCE, "https://www.latribune.fr/rss/rubriques/vos-finances.html", "La Tribune", accent, true, true);

        // India block of seven entries: three sources contribute two feeds each, and each of those
        // sources passes its same logo variable to both.
        marketsGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/rssfeeds/1977021501.cms", "Economic Times", accent, true, true, economicTimesLogo);
        marketsGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/stocks/rssfeeds/2146842.cms", "Economic Times", accent, true, true, economicTimesLogo);
        // This entry and the next, both carrying moneycontrolLogo, pass false as the first
        // boolean, as the matching top-news entry does.
        marketsGroup.addNewFeed(indiaLocale, "https://www.moneycontrol.com/rss/marketreports.xml", "Moneycontrol", accent, false, true, moneycontrolLogo);
        marketsGroup.addNewFeed(indiaLocale, "https://www.moneycontrol.com/rss/internationalmarkets.xml", "Moneycontrol", accent, false, true, moneycontrolLogo);
        marketsGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/markets-106.rss", "Business Standard", accent, true, true, businessStandardLogo);
        marketsGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/markets-stocks-10618.rss", "Business Standard", accent, true, true, businessStandardLogo);

        // Locale.ITALY block of six entries. Two entries share a display name with different
        // addresses and no logo, so identical names do not require a logo.
        marketsGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.ITALY, "https://it.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/finanza--quotate-italia.xml", "Il Sole 24 ORE", accent, true, true);
        marketsGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/finanza--quotate-mondo.xml", "Il Sole 24 ORE", accent, true, true);
        marketsGroup.addNewFeed(Locale.ITALY, "https://www.teleborsa.it/feed/rss", "Teleborsa", accent, true, true);
        marketsGroup.addNewFeed(Locale.ITALY, "https://www.borse.it/rss/news.rss", "Borse.it", accent, true, true);

        // Brazil block of seven entries; only the first two pass a logo.
        marketsGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(brazilLocale, "https://br.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(brazilLocale, "https://www.infomoney.com.br/feed", "InfoMoney", accent, true, true);
        marketsGroup.addNewFeed(brazilLocale, "https://investnews.com.br/rss", "InvestNews", accent, true, true);
        marketsGroup.addNewFeed(brazilLocale, "https://exame.com/feed/", "Exame", accent, true, true);
        marketsGroup.addNewFeed(brazilLocale, "https://veja.abril.com.br/feed", "Veja", accent, true, true);
        marketsGroup.addNewFeed(brazilLocale, "https://feeds.folha.uol.com.br/mercado/rss091.xml", "Folha de S.Paulo", accent, true, true);

        // Locale.CANADA block of six entries, four of them from the six-argument overload.
        marketsGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(Locale.CANADA, "https://ca.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(Locale.CANADA, "https://globalnews.ca/money/feed/", "Global News", accent, true, true);
        marketsGroup.addNewFeed(Locale.CANADA, "https://www.theglobeandmail.com/arc/outboundfeeds/rss/category/investing/", "The Globe and Mail", accent, true, true);
        marketsGroup.addNewFeed(Locale.CANADA, "https://financialpost.com/feed", "Financial Post", accent, true, true);
        marketsGroup.addNewFeed(Locale.CANADA, "https://www.fool.ca/feed/", "The Motley Fool", accent, true, true);

        // Locale.KOREA has a single markets entry, the smallest block in this group.
        marketsGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);

        // Spain block of five entries; the last three carry no logo.
        marketsGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(spainLocale, "https://es.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(spainLocale, "https://rss.elconfidencial.com/mercados/", "El Confidencial", accent, true, true);
        marketsGroup.addNewFeed(spainLocale, "https://e00-expansion.uecdn.es/rss/mercados.xml", "Expansion", accent, true, true);
        marketsGroup.addNewFeed(spainLocale, "https://cincodias.elpais.com/seccion/rss/mercados/", "El Pais", accent, true, true);

        // Australia block of three entries, the last without a logo.
        marketsGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        marketsGroup.addNewFeed(australiaLocale, "https://au.finance.yahoo.com/news/rssindex", "Yahoo Finance", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(australiaLocale, "https://www.moneymorning.com.au/feed", "Money Morning", accent, true, true);

        marketsGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_25.rss", "Investing", accent, true, true, investingLogo);
        // The logo and the display name are separate arguments, so one logo variable can serve
        // entries with different display names, as this one does for the Mexico block.
        marketsGroup.addNewFeed(mexicoLocale, "https://es-us.finanzas.yahoo.com/news/rssindex", "Yahoo Finanzas", accent, true, true, yahooLogo);
        marketsGroup.addNewFeed(mexicoLocale, "https://www.informador.mx/rss/empresas.xml", "El Informador", accent, true, true);
        marketsGroup.addNewFeed(mexicoLocale, "https://www.jornada.com.mx/rss/capital.xml?v=1", "La Jornada", accent, true, true);
        marketsGroup.addNewFeed(mexicoLocale, "https://www.elfinanciero.com.mx/arc/outboundfeeds/rss/?outputType=xml", "El Financiero", accent, true, true);
        marketsGroup.addNewFeed(mexicoLocale, "https://www.eleconomista.com.mx/rss/ultimas-noticias", "El Economista", accent, true, true);

        ///////////////////////////////////////////////////////////////////////
        // ECONOMY
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups economyGroup = new RssFeedGroups(
                new Identifier("ECONOMY", "RSS", "Economy"));

        // The economy group receives 42 entries. Most blocks open with two investingLogo entries
        // whose addresses differ only in a numbered path segment. For Locale.JAPAN, brazilLocale,
        // Locale.CANADA, Locale.KOREA and australiaLocale, that pair is the whole block.
        economyGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.US, "http://www.cnbc.com/id/10000825/device/rss", "CNBC", accent, true, true, cnbcLogo);
        economyGroup.addNewFeed(Locale.US, "http://www.cnbc.com/id/20910258/device/rss", "CNBC", accent, true, true, cnbcLogo);
        // First use of economistLogo, which appears once more in the Locale.UK block of this group
        // and nowhere else.
        economyGroup.addNewFeed(Locale.US, "https://www.economist.com/finance-and-economics/rss.xml", "The Economist", accent, true, true, economistLogo);

        economyGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);

        economyGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // finanzNachrichtenLogo is used here and in later groups for Locale.GERMANY entries only.
        economyGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-nachrichten-wirtschaft-konjunktur", "FinanzNachrichten.de", accent, true, true, finanzNachrichtenLogo);

        economyGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // Second and last use of guardianLogo; the two entries are in different groups, both for
        // Locale.UK.
        economyGroup.addNewFeed(Locale.UK, "http://www.theguardian.com/business/economics/rss", "The Guardian", accent, true, true, guardianLogo);
        economyGroup.addNewFeed(Locale.UK, "https://www.economist.com/britain/rss.xml", "The Economist", accent, true, true, economistLogo);
        economyGroup.addNewFeed(Locale.UK, "https://www.insider.co.uk/all-about/economy/?service=rss", "BusinessInsider", accent, true, true);
        economyGroup.addNewFeed(Locale.UK, "https://www.ft.com/global-economy?format=rss", "Financial Times", accent, true, true, financialTimesLogo);

        economyGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // Locale.FRANCE has one non-investing economy entry, added through the six-argument
        // overload.
        economyGroup.addNewFeed(Locale.FRANCE, "https://www.lemonde.fr/economie-francaise/rss_full.xml", "Le Monde", accent, true, true);

        economyGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // The last of the four entries passing false as the first boolean; it carries
        // moneycontrolLogo like the other three.
        economyGroup.addNewFeed(indiaLocale, "https://www.moneycontrol.com/rss/economy.xml", "Moneycontrol", accent, false, true, moneycontrolLogo);
        // Shares its display name with entries that pass economicTimesLogo, but is registered
        // through the six-argument overload, so this economy entry has no logo.
        economyGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/news/economy/rssfeeds/1373380680.cms", "Economic Times", accent, true, true);
        economyGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/economy-policy-102.rss", "Business Standard", accent, true, true, businessStandardLogo);

        economyGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/economia.xml", "Il Sole 24 ORE", accent, true, true);

        economyGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);

        economyGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);

        economyGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);

        economyGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // Spain gets two economy entries beyond the investing pair, both without a logo.
        economyGroup.addNewFeed(spainLocale, "https://e00-expansion.uecdn.es/rss/economia.xml", "Expansion", accent, true, true);
        economyGroup.addNewFeed(spainLocale, "https://www.eleconomista.es/rss/rss-economia.php", "El Economista", accent, true, true);

        economyGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);

        economyGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_14.rss", "Investing", accent, true, true, investingLogo);
        economyGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_95.rss", "Investing", accent, true, true, investingLogo);
        // Closes the economy group with a Mexico entry that has no logo, bringing the group to 42
        // calls.
        economyGroup.addNewFeed(mexicoLocale, "https://www.informador.mx/rss/economia-mexicana.xml", "El Informador", accent, true, true);

        ///////////////////////////////////////////////////////////////////////
        // COMMODITIES
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups commoditiesGroup = new RssFeedGroups(
                new Identifier("COMMODITIES", "RSS", "Commodities"));

        // The commodities group receives 20 entries. Most locales have a single investingLogo
        // entry; only Locale.US, Locale.GERMANY, Locale.UK, indiaLocale and Locale.ITALY have
        // more.
        commoditiesGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        // The only call in the method that passes nasdaqLogo.
        commoditiesGroup.addNewFeed(Locale.US, "https://www.nasdaq.com/feed/rssoutbound?category=Commodities", "Nasdaq", accent, true, true, nasdaqLogo);

        commoditiesGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        commoditiesGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-nachrichten-rohstoffe", "FinanzNachrichten.de", accent, true, true, finanzNachrichtenLogo);

        commoditiesGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        // Locale.UK is given both its regional address and the exact address used by the Locale.US
        // entry above, so one feed is registered under two locales. Any handling of such repeats
        // happens inside RssFeedGroups.addNewFeed.
        commoditiesGroup.addNewFeed(Locale.UK, "https://www.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        commoditiesGroup.addNewFeed(Locale.UK, "https://www.ft.com/commodities?format=rss", "Financial Times", accent, true, true, financialTimesLogo);

        commoditiesGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        // India block of three commodities entries, each with its own source's logo variable.
        commoditiesGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        commoditiesGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/commodities/rssfeeds/1808152121.cms", "Economic Times", accent, true, true, economicTimesLogo);
        commoditiesGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/markets-commodities-10608.rss", "Business Standard", accent, true, true, businessStandardLogo);

        commoditiesGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);
        commoditiesGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/finanza--commodities.xml", "Il Sole 24 ORE", accent, true, true);

        commoditiesGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        commoditiesGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_11.rss", "Investing", accent, true, true, investingLogo);

        ///////////////////////////////////////////////////////////////////////
        // FOREX
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups forexGroup = new RssFeedGroups(
                new Identifier("FOREX", "RSS", "Currencies"));

        // The currencies group gets 22 entries here and 17 cryptocurrency entries later, 39 in
        // total. Locale.US starts with three entries, each with a logo.
        forexGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);
        forexGroup.addNewFeed(Locale.US, "https://www.dailyfx.com/feeds/market-news", "DailyFX", accent, true, true, dailyfxLogo);
        // This address and the one before it are registered again, unchanged, for Locale.UK below,
        // so those two feeds appear under both locales in this group.
        forexGroup.addNewFeed(Locale.US, "http://xml.fxstreet.com/index.xml", "FXStreet", accent, true, true, fxstreetLogo);

        forexGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        // Locale.GERMANY block of three entries, all with logos; the last passes
        // finanzNachrichtenLogo while using a different display name.
        forexGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);
        forexGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-nachrichten-medien-fxstreet", "FXStreet", accent, true, true, fxstreetLogo);
        forexGroup.addNewFeed(Locale.GERMANY, "https://www.wallstreet-online.de/rss/nachrichten-devisen.xml", "Reuters", accent, true, true, finanzNachrichtenLogo);

        forexGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);
        // Passes a full logo address string rather than a logoImage result, like the Nasdaq
        // entries, so the shared prefix does not apply.
        forexGroup.addNewFeed(Locale.UK, "https://www.currencynews.co.uk/feed/", "CurrencyNews.co.uk", accent, true, true, "https://www.currencynews.co.uk/images2/logo.png");
        forexGroup.addNewFeed(Locale.UK, "https://www.dailyfx.com/feeds/market-news", "DailyFX", accent, true, true, dailyfxLogo);
        forexGroup.addNewFeed(Locale.UK, "http://xml.fxstreet.com/index.xml", "FXStreet", accent, true, true, fxstreetLogo);
        // Locale.UK block of five entries ends here, the largest currencies block before the
        // cryptocurrency entries are added.
        forexGroup.addNewFeed(Locale.UK, "https://www.ft.com/currencies?format=rss", "Financial Times", accent, true, true, financialTimesLogo);

        forexGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);
        // Second entry for indiaLocale; every other non-US, non-GERMANY, non-UK locale in this
        // block has only its investingLogo entry.
        forexGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/forex/rssfeeds/1150221130.cms", "Economic Times", accent, true, true, economicTimesLogo);

        forexGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_1.rss", "Investing", accent, true, true, investingLogo);

        ///////////////////////////////////////////////////////////////////////
        // BONDS
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups bondsGroup = new RssFeedGroups(
                new Identifier("Bonds", "RSS", "Bonds"));

        // The bonds group receives 15 entries and has no Locale.JAPAN entry, while each of the
        // other six groups has one. Its Identifier first string is "Bonds", not all capitals like
        // the other six groups, so code that looks groups up by that string must use this exact
        // spelling.
        bondsGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        // The same address is registered again in the ETF group's Locale.GERMANY block, so this
        // feed belongs to two groups. It uses the six-argument overload, unlike the two entries
        // after it.
        bondsGroup.addNewFeed(Locale.GERMANY, "https://www.boerse-online.de/rss/etfs", "B\u00f6rse Online", accent, true, true);
        bondsGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);
        bondsGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-nachrichten-anleihen", "finanznachrichten.de", accent, true, true, finanzNachrichtenLogo);

        bondsGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);
        // Second indiaLocale entry, the only locale besides Locale.GERMANY with more than one
        // bonds entry.
        bondsGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/bonds/rssfeeds/2146846.cms", "Economic Times", accent, true, true, economicTimesLogo);

        bondsGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        bondsGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/bonds.rss", "Investing", accent, true, true, investingLogo);

        ///////////////////////////////////////////////////////////////////////
        // ETF
        ///////////////////////////////////////////////////////////////////////
        final RssFeedGroups etfGroup = new RssFeedGroups(
                new Identifier("ETF", "RSS", "ETF"));

        // The ETF group receives 18 entries. Its investingLogo addresses differ from each other
        // only in the regional subdomain.
        etfGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);
        // The only entry that uses etfComLogo.
        etfGroup.addNewFeed(Locale.US, "https://www.etf.com/home.feed", "ETF.com", accent, true, true, etfComLogo);
        // Passes the same literal logo address as the Nasdaq entry in the markets group, not
        // nasdaqLogo.
        etfGroup.addNewFeed(Locale.US, "https://www.nasdaq.com/feed/rssoutbound?category=ETFs", "Nasdaq", accent, true, true, "https://www.nasdaq.com/apple-touch-icon.png");

        etfGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        // Repeats the bonds group's Locale.GERMANY address with the same display name, again
        // without a logo.
        etfGroup.addNewFeed(Locale.GERMANY, "https://www.boerse-online.de/rss/etfs", "B\u00f6rse Online", accent, true, true);
        etfGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);
        etfGroup.addNewFeed(Locale.GERMANY, "https://www.finanznachrichten.de/rss-nachrichten-fonds", "finanznachrichten.de", accent, true, true, finanzNachrichtenLogo);

        etfGroup.addNewFeed(Locale.UK, "https://uk.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(indiaLocale, "https://in.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);
        // Second indiaLocale entry, carrying economicTimesLogo; every other locale except
        // Locale.US and Locale.GERMANY has a single ETF entry.
        etfGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/wealth/mutual-funds/rssfeeds/49995327.cms", "Economic Times", accent, true, true, economicTimesLogo);

        etfGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(Locale.CANADA, "https://ca.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(australiaLocale, "https://au.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        etfGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/320.rss", "Investing", accent, true, true, investingLogo);

        ///////////////////////////////////////////////////////////////////////
        // CRYPTOCURRENCIES
        ///////////////////////////////////////////////////////////////////////
        // Cryptocurrency feeds are added to the currencies group.

        forexGroup.addNewFeed(Locale.US, "https://www.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);
        // These cryptocurrency entries extend forexGroup, which already holds 22 entries, up to
        // 39. They run after bondsGroup and etfGroup are filled, which does not change the
        // returned group order because the array lists the groups explicitly. This entry passes a
        // literal logo address.
        forexGroup.addNewFeed(Locale.US, "https://www.nasdaq.com/feed/rssoutbound?category=Cryptocurrencies", "Nasdaq", accent, true, true, "https://www.nasdaq.com/apple-touch-icon.png");

        forexGroup.addNewFeed(Locale.JAPAN, "https://jp.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.GERMANY, "https://de.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        // Locale.UK, indiaLocale, Locale.CANADA and australiaLocale use the same address as the
        // Locale.US entry instead of a regional one, so that feed is registered under five locales
        // in this group.
        forexGroup.addNewFeed(Locale.UK, "https://www.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.FRANCE, "https://fr.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(indiaLocale, "https://www.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);
        // India has three cryptocurrency entries, the most of any locale in this block; the two
        // after the investing entry use their own source's logo variables.
        forexGroup.addNewFeed(indiaLocale, "https://economictimes.indiatimes.com/markets/cryptocurrency/rssfeeds/82519373.cms", "Economic Times", accent, true, true, economicTimesLogo);
        forexGroup.addNewFeed(indiaLocale, "https://www.business-standard.com/rss/markets-cryptocurrency-10622.rss", "Business Standard", accent, true, true, businessStandardLogo);

        forexGroup.addNewFeed(Locale.ITALY, "https://it.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);
        // Locale.ITALY adds a second cryptocurrency entry through the six-argument overload, so it
        // has no logo.
        forexGroup.addNewFeed(Locale.ITALY, "https://www.ilsole24ore.com/rss/finanza--criptovalute.xml", "Il Sole 24 ORE", accent, true, true);

        forexGroup.addNewFeed(brazilLocale, "https://br.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.CANADA, "https://www.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(Locale.KOREA, "https://kr.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(spainLocale, "https://es.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(australiaLocale, "https://www.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        forexGroup.addNewFeed(mexicoLocale, "https://mx.investing.com/rss/news_301.rss", "Investing", accent, true, true, investingLogo);

        // The array order fixes the group order seen by the caller: top news, markets, economy,
        // commodities, currencies, bonds, ETF. A new group must be both filled above and listed
        // here; any group left out of this array is built and then discarded when the method
        // returns.
        return new RssFeedGroups[] { topNewsGroup, marketsGroup, economyGroup, commoditiesGroup,
                forexGroup, bondsGroup, etfGroup };
    }

}
