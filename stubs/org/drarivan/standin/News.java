// Stand-in (stubs/): the news part of the local stand-in server (StandInServer): RSS 2.0 feeds for any feed
// address (items from news.csv picked by the words in the address or the search query, dated back from now, each
// with an image the server draws), the economic calendar (GET /events, from events.csv over the requested dates
// and currencies, in date order) and the earnings calendar (POST /v1/finance/visualization, over securities.csv, the body's date
// range and region). Not part of the app.
package org.drarivan.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class News {

    static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Market market;
    private final Map<String, Map<String, String>> items = Market.readTable("news.csv", "title");
    private final Map<String, Map<String, String>> events = Market.readTable("events.csv", "indicator");

    News(Market market) {
        this.market = market;
    }

    /** Serves the calendar and any feed-like address; false when the request is neither. */
    boolean route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        if (path.equals("/events")) {
            economicEvents(ex, q);
            return true;
        }
        String lower = (host + path).toLowerCase(Locale.ROOT);
        if (lower.contains("rss") || lower.contains("feed") || lower.endsWith(".xml") || lower.contains("atom")) {
            feed(ex, host, path, q);
            return true;
        }
        return false;
    }

    /**
     * Every item here comes from news.csv and is dated back from the current hour, so the same
     * item can appear under many hosts and its pubDate moves forward each hour, unlike a real
     * feed, whose items belong to that host and keep the date they were published.
     */
    private void feed(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        String address = (host + path + " " + q.getOrDefault("id", "")).toLowerCase(Locale.ROOT);
        String search = q.getOrDefault("q", "");
        List<Map<String, String>> picked = new ArrayList<>();
        for (Map<String, String> item : items.values()) {
            if (search.isBlank() ? address.contains(item.get("topic"))
                    : StandInServer.matches(search, item.get("title"), item.get("description"), item.get("topic"))) {
                picked.add(item);
            }
        }
        if (picked.isEmpty() && search.isBlank()) picked.addAll(items.values());
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0);
        String site = "https://" + host;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n")
                .append("<title>").append(xml(host + (search.isBlank() ? "" : " - " + search))).append("</title>\n")
                .append("<link>").append(site).append("/</link>\n")
                .append("<description>News from ").append(xml(host)).append("</description>\n")
                .append("<image><url>").append(site).append("/logo.png</url><title>").append(xml(host))
                .append("</title><link>").append(site).append("/</link></image>\n");
        int i = 0;
        for (Map<String, String> item : picked) {
            String slug = item.get("title").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            // each feed dates its items differently, newest first
            ZonedDateTime date = hour.minusHours(i * 3L + (Market.hash(host + path) & 3));
            rss.append("<item>\n<title>").append(xml(item.get("title"))).append("</title>\n")
                    .append("<link>").append(site).append("/news/").append(slug).append("</link>\n")
                    .append("<guid>").append(site).append("/news/").append(slug).append("</guid>\n")
                    .append("<description>").append(xml(item.get("description"))).append("</description>\n")
                    .append("<pubDate>").append(RFC822.format(date)).append("</pubDate>\n")
                    .append("<source url=\"").append(site).append("/\">").append(xml(host)).append("</source>\n")
                    .append("<media:content medium=\"image\" url=\"").append(site).append("/img/").append(slug).append(".png\"/>\n")
                    .append("</item>\n");
            i++;
        }
        rss.append("</channel>\n</rss>\n");
        StandInServer.send(ex, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** {"result":[{date, importance, indicator, title, ...}]} for the events from "from" to "to" (at most 60 days), by date. */
    private void economicEvents(HttpExchange ex, Map<String, String> q) throws IOException {
        Instant from = parseInstant(q.get("from"), Instant.now().minusSeconds(3 * 86400L));
        Instant to = parseInstant(q.get("to"), from.plusSeconds(60 * 86400L));
        if (to.isAfter(from.plusSeconds(60 * 86400L))) to = from.plusSeconds(60 * 86400L);
        List<String> currencies = q.containsKey("currencies") ? Arrays.asList(q.get("currencies").split(",")) : null;
        int minImportance = Integer.parseInt(q.getOrDefault("minImportance", "-1"));
        ObjectNode root = StandInServer.JSON.createObjectNode();
        root.put("status", "ok");
        ArrayNode result = root.putArray("result");
        Instant now = Instant.now();
        YearMonth first = YearMonth.from(from.atZone(ZoneOffset.UTC));
        YearMonth last = YearMonth.from(to.atZone(ZoneOffset.UTC));
        for (YearMonth month = first; !month.isAfter(last); month = month.plusMonths(1)) {
            for (Map<String, String> e : events.values()) {
                if (currencies != null && !currencies.contains(e.get("currency"))) continue;
                int importance = Integer.parseInt(e.get("importance"));
                if (importance < minImportance) continue;
                LocalDate day = month.atDay(Math.min(Integer.parseInt(e.get("day")), month.lengthOfMonth()));
                while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.plusDays(1);
                Instant date = day.atTime(LocalTime.parse(e.get("time"))).toInstant(ZoneOffset.UTC);
                if (date.isBefore(from) || date.isAfter(to)) continue;
                double base = Market.number(e, "base"), step = Market.number(e, "step");
                int k = Market.hash(e.get("indicator") + month) & 7;
                ObjectNode o = result.addObject();
                o.put("id", Integer.toHexString(Market.hash(e.get("indicator") + date)));
                o.put("title", e.get("title"));
                o.put("country", e.get("country"));
                o.put("indicator", e.get("indicator"));
                o.put("period", month.minusMonths(1).getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH));
                o.put("source", e.get("source"));
                o.put("comment", e.get("title") + " as published by " + e.get("source") + ".");
                o.put("currency", e.get("currency"));
                o.put("unit", e.get("unit"));
                o.put("importance", importance);
                o.put("date", ISO_MILLIS.format(date));
                o.put("previous", Market.round(base + step * ((k + 3) % 8 - 4)));
                o.put("forecast", Market.round(base + step * (k - 4)));
                if (date.isBefore(now)) o.put("actual", Market.round(base + step * ((k * 5) % 8 - 4)));
                else o.putNull("actual");
            }
        }
        // in date order, as a calendar service answers (the data file lists the events by indicator)
        List<JsonNode> byDate = new ArrayList<>();
        result.forEach(byDate::add);
        byDate.sort(Comparator.comparing(e -> e.get("date").asText()));
        result.removeAll().addAll(byDate);
        StandInServer.json(ex, 200, root);
    }

    static Instant parseInstant(String s, Instant fallback) {
        try {
            return s == null ? fallback : Instant.parse(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Earnings dates of the EQUITY securities of the body's region: one per quarter, spread over the quarter in the
     * order of the list (a day or two drawn from the symbol).
     * Rows follow the body's includeFields order (ticker, companyshortname, startdatetime, startdatetimetype,
     * epsestimate, epsactual, epssurprisepct, timeZoneShortName, gmtOffsetMilliSeconds).
     */
    void earnings(HttpExchange ex) throws IOException {
        JsonNode body = StandInServer.JSON.readTree(ex.getRequestBody());
        LocalDate from = LocalDate.now(ZoneOffset.UTC).minusDays(7), to = LocalDate.now(ZoneOffset.UTC).plusDays(14);
        String region = "us";
        for (JsonNode op : body.path("query").path("operands")) {
            String name = op.path("operator").asText().toLowerCase(Locale.ROOT);
            String field = op.path("operands").path(0).asText();
            String value = op.path("operands").path(1).asText();
            if (field.equals("startdatetime") && name.equals("gte")) from = LocalDate.parse(value);
            if (field.equals("startdatetime") && name.equals("lt")) to = LocalDate.parse(value);
            if (field.equals("region")) region = value;
        }
        List<String> fields = new ArrayList<>();
        body.path("includeFields").forEach(f -> fields.add(f.asText()));
        ObjectNode root = StandInServer.JSON.createObjectNode();
        ObjectNode fin = root.putObject("finance");
        ObjectNode doc = fin.putArray("result").addObject().putArray("documents").addObject();
        fin.putNull("error");
        ArrayNode columns = doc.putArray("columns");
        fields.forEach(f -> columns.addObject().put("id", f));
        ArrayNode rows = doc.putArray("rows");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Map<String, String>> equities = new ArrayList<>();
        for (Map<String, String> sec : market.securities.values()) {
            if (sec.get("type").equals("EQUITY") && sec.get("region").equalsIgnoreCase(region)) equities.add(sec);
        }
        for (int n = 0; n < equities.size(); n++) {
            Map<String, String> sec = equities.get(n);
            int h = Market.hash(sec.get("symbol")) & 0x7fffffff;
            for (YearMonth m = YearMonth.from(from).minusMonths(3); !m.isAfter(YearMonth.from(to)); m = m.plusMonths(1)) {
                if (m.getMonthValue() % 3 != 1) continue;
                // the region's companies report one after another through the quarter, so every three weeks hold one
                LocalDate day = m.atDay(1).plusDays(n * 90L / equities.size() + h % 3);
                if (day.isBefore(from) || !day.isBefore(to)) continue;
                String code = new String[]{"BMO", "AMC", "TNS"}[h % 3];
                double estimate = Market.round(1 + (h % 300) / 100.0);
                boolean past = day.isBefore(today);
                double actual = Market.round(estimate * (1 + ((h >> 8) % 21 - 10) / 100.0));
                ArrayNode row = rows.addArray();
                for (String f : fields) {
                    switch (f) {
                        case "ticker": row.add(sec.get("symbol")); break;
                        case "companyshortname": row.add(sec.get("name")); break;
                        case "startdatetime": row.add(ISO_MILLIS.format(day.atTime(code.equals("AMC") ? 21 : 12, 0).toInstant(ZoneOffset.UTC))); break;
                        case "startdatetimetype": row.add(code); break;
                        case "epsestimate": row.add(estimate); break;
                        case "epsactual": if (past) row.add(actual); else row.addNull(); break;
                        case "epssurprisepct": if (past) row.add(Market.round((actual / estimate - 1) * 100)); else row.addNull(); break;
                        case "timeZoneShortName": row.add("UTC"); break;
                        case "gmtOffsetMilliSeconds": row.add(0); break;
                        default: row.addNull();
                    }
                }
            }
        }
        doc.put("total", rows.size());
        StandInServer.json(ex, 200, root);
    }
}
