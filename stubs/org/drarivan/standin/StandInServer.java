// Stand-in (stubs/): a local web server that stands in for the outside data hosts the app reaches (Yahoo chart,
// quote, search, screener, earnings and quote summary (Fundamentals); Stooq snapshot, autocomplete, CSV history and its server-sent events; IEX
// intraday, quote and search; CryptoCompare REST, history, search, top list and coin icons; FRED CSV; the feedback address; through
// News, RSS feeds and the economic calendar; through CryptoStreamer, the CryptoCompare socket.io streamer). It answers on 127.0.0.1 only, computing each answer from the request over its data files (Market).
// The app reaches it through its host setting (app.template.UrlFetcher.setHostMapping, "DATA:HOSTS" in
// drarivan.cfg), set to hostMapping(). Run it alone with main (see README). Not part of the app.
package org.drarivan.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();

    final Market market = new Market();
    final News news = new News(market);
    private HttpServer http;
    private ExecutorService executor;
    private CryptoStreamer streamer;
    private volatile boolean running;

    /** Starts the web server on httpPort and the socket.io streamer on socketPort (0 = any free port). */
    public StandInServer start(int httpPort, int socketPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        running = true;
        http.start();
        streamer = new CryptoStreamer(this, loopback.getHostAddress(), socketPort);
        streamer.start();
        return this;
    }

    public void stop() {
        running = false;
        if (streamer != null) streamer.stop();
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + streamer.port();
    }

    /** The value of the app's host setting that sends every outside host here: "host=base" pairs, "*" for the rest. */
    public String hostMapping() {
        return "streamer.cryptocompare.com=" + socketUrl() + ", *=" + baseUrl();
    }

    /** Usage: StandInServer [port [socket.io port]]; prints the host mapping to give the app. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : (port == 0 ? 0 : port + 1);
        StandInServer server = new StandInServer().start(port, socketPort);
        System.out.println("stand-in server: " + server.baseUrl() + " (socket.io " + server.socketUrl() + ")");
        System.out.println("host setting (DATA:HOSTS): " + server.hostMapping());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------------------
    // Routing: a request for https://HOST/PATH arrives as /HOST/PATH

    private void handle(HttpExchange ex) {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = raw.substring(1).split("/", 2);
            String host = parts[0].toLowerCase(Locale.ROOT);
            String path = "/" + (parts.length > 1 ? parts[1] : "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            route(ex, host, path, q);
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q) throws Exception {
        if (host.endsWith("finance.yahoo.com")) {
            if (path.startsWith("/v8/finance/chart/")) {
                yahooChart(ex, decode(path.substring("/v8/finance/chart/".length())), q);
            } else if (path.startsWith("/v7/finance/quote")) {
                yahooQuote(ex, q);
            } else if (path.startsWith("/v1/finance/search")) {
                yahooSearch(ex, q);
            } else if (path.startsWith("/v1/finance/screener")) {
                yahooScreener(ex);
            } else if (path.startsWith("/v1/finance/visualization")) {
                news.earnings(ex);
            } else if (path.startsWith("/v10/finance/quoteSummary/")) {
                yahooQuoteSummary(ex, decode(path.substring("/v10/finance/quoteSummary/".length())), q);
            } else if (!news.route(ex, host, path, q)) {
                notFound(ex);
            }
        } else if (host.equals("mobile.stooq.com")) {
            if (path.startsWith("/cmp")) stooqAutocomplete(ex, q);
            else stooqSnapshot(ex, q);
        } else if (host.equals("aq.stooq.com")) {
            stooqEvents(ex, q);
        } else if (host.endsWith("stooq.com") && path.startsWith("/q/d/l")) {
            stooqCsv(ex, q);
        } else if (host.equals("cloud.iexapis.com") && path.endsWith("/intraday-prices")) {
            iexIntraday(ex, decode(path.split("/")[3]), q);
        } else if (host.equals("cloud.iexapis.com") && path.startsWith("/stable/stock/") && path.endsWith("/quote")) {
            iexQuote(ex, decode(path.split("/")[3]), q);
        } else if (host.equals("cloud.iexapis.com") && path.startsWith("/stable/search/")) {
            iexSearch(ex, decode(path.substring("/stable/search/".length())), q);
        } else if (host.equals("min-api.cryptocompare.com")) {
            if (path.startsWith("/data/pricemultifull")) ccPriceMulti(ex, q);
            else if (path.equals("/data/price")) ccPrice(ex, q);
            else if (path.startsWith("/data/top/")) ccTopList(ex, path.substring("/data/top/".length()), q);
            else if (path.startsWith("/data/v2/histo")) ccHistory(ex, path.substring("/data/v2/histo".length()), q);
            else notFound(ex);
        } else if (host.equals("tools-api.cryptocompare.com") && path.startsWith("/search/coins")) {
            ccSearch(ex, q);
        } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
            image(ex, host + path);
        } else if (host.equals("fred.stlouisfed.org") && path.startsWith("/graph/fredgraph.csv")) {
            fredCsv(ex, q);
        } else if (host.equals("app.example") && path.startsWith("/resources/send-message")) {
            send(ex, 200, "text/plain", ("received " + q.getOrDefault("subject", "")).getBytes(StandardCharsets.UTF_8));
        } else if (!news.route(ex, host, path, q)) {
            notFound(ex);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Yahoo

    private static final Map<String, Long> RANGES = new LinkedHashMap<>();
    static {
        long day = 86400L;
        RANGES.put("1d", day); RANGES.put("5d", 5 * day); RANGES.put("1mo", 31 * day); RANGES.put("3mo", 92 * day);
        RANGES.put("6mo", 183 * day); RANGES.put("1y", 366 * day); RANGES.put("2y", 731 * day);
        RANGES.put("5y", 1827 * day); RANGES.put("10y", 3653 * day); RANGES.put("ytd", 366 * day);
        RANGES.put("max", 100 * 366 * day);
    }

    /** Seconds of an intraday interval (1m..90m, 1h), or 0 for 1d/1wk/1mo, -1 if unknown. */
    static int intervalSeconds(String interval) {
        if (interval.equals("1d") || interval.equals("1wk") || interval.equals("1mo")) return 0;
        if (interval.matches("\\d+m")) return Integer.parseInt(interval.substring(0, interval.length() - 1)) * 60;
        if (interval.matches("\\d+h")) return Integer.parseInt(interval.substring(0, interval.length() - 1)) * 3600;
        return -1;
    }

    private void yahooChart(HttpExchange ex, String symbol, Map<String, String> q) throws IOException {
        Map<String, String> sec = market.security(symbol);
        String interval = q.getOrDefault("interval", "1d");
        int seconds = intervalSeconds(interval);
        if (sec == null || seconds < 0) {
            ObjectNode err = JSON.createObjectNode();
            ObjectNode chart = err.putObject("chart");
            chart.putNull("result");
            ObjectNode e = chart.putObject("error");
            e.put("code", sec == null ? "Not Found" : "Unprocessable Entity");
            e.put("description", sec == null ? "No data found, symbol may be delisted" : "Invalid input - interval=" + interval + " is not supported.");
            json(ex, sec == null ? 404 : 422, err);
            return;
        }
        long now = Instant.now().getEpochSecond();
        long from, to;
        if (q.containsKey("period1")) {
            from = Long.parseLong(q.get("period1"));
            to = Math.min(now, Long.parseLong(q.getOrDefault("period2", String.valueOf(now))));
        } else {
            to = now;
            from = now - RANGES.getOrDefault(q.getOrDefault("range", "1mo"), RANGES.get("1mo"));
        }
        String sym = sec.get("symbol");
        double base = Market.number(sec, "price");
        LocalDate first = LocalDate.parse(sec.get("since"));
        List<Market.Bar> bars = seconds > 0
                ? Market.intradayBars(sym, base, Math.max(from, Market.sessionOpen(first)), to, seconds, false)
                : aggregate(Market.dailyBars(sym, base, first, from, to), interval);

        ObjectNode root = JSON.createObjectNode();
        ObjectNode chart = root.putObject("chart");
        ObjectNode result = chart.putArray("result").addObject();
        chart.putNull("error");
        ObjectNode meta = result.putObject("meta");
        meta.put("currency", sec.get("currency"));
        meta.put("symbol", sym);
        meta.put("exchangeName", sec.get("exchange"));
        meta.put("instrumentType", sec.get("type"));
        meta.put("regularMarketPrice", Market.price(sym, base, now));
        meta.put("dataGranularity", interval);
        meta.put("range", q.getOrDefault("range", ""));
        ArrayNode ts = result.putArray("timestamp");
        ObjectNode quote = result.putObject("indicators").putArray("quote").addObject();
        ArrayNode open = quote.putArray("open"), high = quote.putArray("high"), low = quote.putArray("low"),
                close = quote.putArray("close"), volume = quote.putArray("volume");
        for (Market.Bar b : bars) {
            ts.add(b.time); open.add(b.open); high.add(b.high); low.add(b.low); close.add(b.close); volume.add(b.volume);
        }
        String events = q.getOrDefault("events", "");
        if (seconds == 0 && (events.contains("div") || events.contains("split"))) {
            ObjectNode ev = result.putObject("events");
            double dividend = Market.number(sec, "dividend");
            if (events.contains("div") && dividend > 0) {
                ObjectNode divs = ev.putObject("dividends");
                for (long d : Market.dividendDates(first, from, to)) {
                    ObjectNode o = divs.putObject(String.valueOf(d));
                    o.put("amount", dividend);
                    o.put("date", d);
                }
            }
            String split = sec.get("split");
            if (events.contains("split") && !split.isEmpty()) {
                String[] s = split.split(":");
                long d = Market.sessionOpen(LocalDate.parse(s[0]));
                if (d >= from && d <= to) {
                    ObjectNode o = ev.putObject("splits").putObject(String.valueOf(d));
                    o.put("date", d);
                    o.put("numerator", Integer.parseInt(s[1]));
                    o.put("denominator", Integer.parseInt(s[2]));
                    o.put("splitRatio", s[1] + ":" + s[2]);
                }
            }
        }
        json(ex, 200, root);
    }

    /** Daily bars joined per ISO week (1wk) or calendar month (1mo); 1d returns them as they are. */
    static List<Market.Bar> aggregate(List<Market.Bar> daily, String interval) {
        if (interval.equals("1d")) return daily;
        List<Market.Bar> out = new ArrayList<>();
        Market.Bar cur = null;
        String curKey = null;
        for (Market.Bar b : daily) {
            LocalDate d = Instant.ofEpochSecond(b.time).atZone(ZoneOffset.UTC).toLocalDate();
            String key = interval.equals("1wk") ? d.getYear() + "-" + (d.getDayOfYear() - d.getDayOfWeek().getValue() + 7) / 7
                    : d.getYear() + "-" + d.getMonthValue();
            if (cur != null && key.equals(curKey)) {
                cur = new Market.Bar(cur.time, cur.open, Math.max(cur.high, b.high), Math.min(cur.low, b.low), b.close, cur.volume + b.volume);
                out.set(out.size() - 1, cur);
            } else {
                cur = b;
                curKey = key;
                out.add(b);
            }
        }
        return out;
    }

    /** Today's figures of a security at now: last, previous close, open, high, low, volume, 52-week range. */
    Map<String, Double> quoteValues(Map<String, String> sec, long now) {
        String sym = sec.get("symbol");
        double base = Market.number(sec, "price");
        LocalDate today = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC).toLocalDate();
        while (!Market.tradingDay(today) || Market.sessionOpen(today) > now) today = today.minusDays(1);
        long open = Market.sessionOpen(today);
        long end = Math.min(now, open + Market.SESSION_MINUTES * 60L);
        LocalDate prevDay = today.minusDays(1);
        while (!Market.tradingDay(prevDay)) prevDay = prevDay.minusDays(1);
        Market.Bar day = Market.bar(sym, base, open, Math.max(60, end - open));
        double prev = Market.price(sym, base, Market.sessionOpen(prevDay) + Market.SESSION_MINUTES * 60L - 1);
        double hi = day.high, lo = day.low;
        for (Market.Bar b : Market.dailyBars(sym, base, LocalDate.parse(sec.get("since")), now - 365 * 86400L, now)) {
            hi = Math.max(hi, b.high);
            lo = Math.min(lo, b.low);
        }
        Map<String, Double> v = new LinkedHashMap<>();
        v.put("last", day.close);
        v.put("time", (double) end);
        v.put("prev", prev);
        v.put("open", day.open);
        v.put("high", day.high);
        v.put("low", day.low);
        v.put("volume", (double) day.volume);
        v.put("high52", hi);
        v.put("low52", lo);
        v.put("marketCap", (double) Math.round(day.close * Fundamentals.shares(sym)));
        v.put("avgVolume3m", (double) Market.bar(sym, base, open - 86400L * 30, Market.SESSION_MINUTES * 60L).volume);
        return v;
    }

    private void yahooQuote(HttpExchange ex, Map<String, String> q) throws IOException {
        long now = Instant.now().getEpochSecond();
        ObjectNode root = JSON.createObjectNode();
        ObjectNode resp = root.putObject("quoteResponse");
        ArrayNode result = resp.putArray("result");
        resp.putNull("error");
        for (String s : q.getOrDefault("symbols", "").split(",")) {
            Map<String, String> sec = market.security(s.trim());
            if (sec == null) continue;
            Map<String, Double> v = quoteValues(sec, now);
            ObjectNode o = result.addObject();
            o.put("symbol", sec.get("symbol"));
            o.put("shortName", sec.get("name"));
            o.put("longName", sec.get("name"));
            o.put("quoteType", sec.get("type"));
            o.put("currency", sec.get("currency"));
            o.put("exchange", sec.get("exchange"));
            o.put("fullExchangeName", sec.get("exchange"));
            o.put("region", sec.get("region"));
            o.put("regularMarketPrice", v.get("last"));
            o.put("regularMarketTime", v.get("time").longValue());
            o.put("regularMarketChange", Market.round(v.get("last") - v.get("prev")));
            o.put("regularMarketChangePercent", (v.get("last") / v.get("prev") - 1) * 100);
            o.put("regularMarketPreviousClose", v.get("prev"));
            o.put("regularMarketOpen", v.get("open"));
            o.put("regularMarketDayHigh", v.get("high"));
            o.put("regularMarketDayLow", v.get("low"));
            o.put("regularMarketVolume", v.get("volume").longValue());
            o.put("fiftyTwoWeekHigh", v.get("high52"));
            o.put("fiftyTwoWeekLow", v.get("low52"));
            if ("EQUITY".equals(sec.get("type"))) o.put("marketCap", v.get("marketCap").longValue());
        }
        json(ex, 200, root);
    }

    /** Key statistics and statements of a stock (Fundamentals); other symbols have none. */
    private void yahooQuoteSummary(HttpExchange ex, String symbol, Map<String, String> q) throws IOException {
        Map<String, String> sec = market.security(symbol);
        ObjectNode root = JSON.createObjectNode();
        ObjectNode summary = root.putObject("quoteSummary");
        if (sec == null || !sec.get("type").equals("EQUITY")) {
            summary.putNull("result");
            summary.putObject("error").put("code", "Not Found").put("description", "No fundamentals data found for " + symbol);
            json(ex, 404, root);
            return;
        }
        long now = Instant.now().getEpochSecond();
        LocalDate today = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC).toLocalDate();
        summary.putArray("result").add(new Fundamentals(sec).summary(q.getOrDefault("modules", ""), today, quoteValues(sec, now).get("last")));
        summary.putNull("error");
        json(ex, 200, root);
    }

    /**
     * Only the quotes list and its count are returned, unlike Yahoo's search, whose answer also
     * carries news and other lists beside the quotes.
     */
    private void yahooSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(q.getOrDefault("quotesCount", "10"));
        ObjectNode root = JSON.createObjectNode();
        ArrayNode quotes = root.putArray("quotes");
        for (Map<String, String> sec : market.securities.values()) {
            if (quotes.size() >= limit || term.isEmpty()) break;
            if (!matches(term, sec.get("symbol"), sec.get("name"))) continue;
            ObjectNode o = quotes.addObject();
            o.put("symbol", sec.get("symbol"));
            o.put("shortname", sec.get("name"));
            o.put("longname", sec.get("name"));
            o.put("exchange", sec.get("exchange"));
            o.put("exchDisp", sec.get("exchange"));
            o.put("quoteType", sec.get("type"));
            o.put("typeDisp", sec.get("type").charAt(0) + sec.get("type").substring(1).toLowerCase(Locale.ROOT));
        }
        root.put("count", quotes.size());
        json(ex, 200, root);
    }

    /** Every word of the term occurs in one of the texts, ignoring case. */
    static boolean matches(String term, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String w : term.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!all.contains(w)) return false;
        }
        return true;
    }

    /** Value of a screener field for a security: known fields from its data, any other one derived from the symbol. */
    Object screenerField(Map<String, String> sec, Map<String, Double> v, String field) {
        switch (field.toLowerCase(Locale.ROOT)) {
            case "region": return sec.get("region");
            case "exchange": return sec.get("exchange");
            case "sector": return sec.get("sector");
            case "performanceratingoverall": return sec.get("rating");
            case "quotetype": return sec.get("type");
            case "intradayprice": return v.get("last");
            case "intradaymarketcap": case "marketcapitalvaluelong": case "fundnetassets": return v.get("marketCap");
            case "percentchange": return (v.get("last") / v.get("prev") - 1) * 100;
            case "dayvolume": return v.get("volume");
            case "avgdailyvol3m": return v.get("avgVolume3m");
            default: return (double) ((Market.hash(sec.get("symbol") + field) & 0x7fffffff) % 20000) / 100 - 50;
        }
    }

    boolean evaluate(JsonNode filter, Map<String, String> sec, Map<String, Double> v) {
        String op = filter.path("operator").asText().toUpperCase(Locale.ROOT);
        JsonNode ops = filter.path("operands");
        if (op.equals("AND") || op.equals("OR")) {
            for (JsonNode o : ops) {
                boolean r = evaluate(o, sec, v);
                if (op.equals("OR") && r) return true;
                if (op.equals("AND") && !r) return false;
            }
            return op.equals("AND") || ops.size() == 0;
        }
        Object value = screenerField(sec, v, ops.path(0).asText());
        if (op.equals("EQ")) return String.valueOf(value).equalsIgnoreCase(ops.path(1).asText());
        if (!(value instanceof Double)) return false;
        double d = (Double) value;
        switch (op) {
            case "GT": return d > ops.path(1).asDouble();
            case "GTE": return d >= ops.path(1).asDouble();
            case "LT": return d < ops.path(1).asDouble();
            case "LTE": return d <= ops.path(1).asDouble();
            case "BTWN": return d >= ops.path(1).asDouble() && d <= ops.path(2).asDouble();
            default: return false;
        }
    }

    private void yahooScreener(HttpExchange ex) throws IOException {
        JsonNode body = JSON.readTree(ex.getRequestBody());
        long now = Instant.now().getEpochSecond();
        String quoteType = body.path("quoteType").asText("EQUITY");
        String sortField = body.path("sortField").asText("intradaymarketcap");
        boolean asc = body.path("sortType").asText("DESC").equalsIgnoreCase("ASC");
        List<Map<String, String>> hits = new ArrayList<>();
        Map<Map<String, String>, Map<String, Double>> values = new LinkedHashMap<>();
        for (Map<String, String> sec : market.securities.values()) {
            if (!sec.get("type").equalsIgnoreCase(quoteType)) continue;
            Map<String, Double> v = quoteValues(sec, now);
            if (body.has("query") && !evaluate(body.get("query"), sec, v)) continue;
            hits.add(sec);
            values.put(sec, v);
        }
        Comparator<Map<String, String>> order = Comparator.comparingDouble(s -> {
            Object f = screenerField(s, values.get(s), sortField);
            return f instanceof Double ? (Double) f : 0;
        });
        hits.sort(asc ? order : order.reversed());
        int offset = body.path("offset").asInt(0), size = body.path("size").asInt(25);
        ObjectNode root = JSON.createObjectNode();
        ObjectNode fin = root.putObject("finance");
        ObjectNode result = fin.putArray("result").addObject();
        fin.putNull("error");
        result.put("start", offset);
        result.put("total", hits.size());
        ArrayNode quotes = result.putArray("quotes");
        for (Map<String, String> sec : hits.subList(Math.min(offset, hits.size()), Math.min(offset + size, hits.size()))) {
            Map<String, Double> v = values.get(sec);
            ObjectNode o = quotes.addObject();
            o.put("symbol", sec.get("symbol"));
            o.put("shortName", sec.get("name"));
            o.put("longName", sec.get("name"));
            o.put("exchange", sec.get("exchange"));
            o.put("currency", sec.get("currency"));
            o.put("quoteType", sec.get("type"));
            o.put("region", sec.get("region"));
            formatted(o, "regularMarketPrice", v.get("last"));
            formatted(o, "regularMarketChangePercent", (v.get("last") / v.get("prev") - 1) * 100);
            formatted(o, "regularMarketVolume", v.get("volume"));
            formatted(o, "marketCap", v.get("marketCap"));
            formatted(o, "averageDailyVolume3Month", v.get("avgVolume3m"));
            String range = String.format(Locale.US, "%.2f - %.2f", v.get("low52"), v.get("high52"));
            o.putObject("fiftyTwoWeekRange").put("raw", range).put("fmt", range);
        }
        result.put("count", quotes.size());
        json(ex, 200, root);
    }

    static void formatted(ObjectNode o, String name, double value) {
        o.putObject(name).put("raw", value).put("fmt", String.format(Locale.US, "%,.2f", value));
    }

    // ------------------------------------------------------------------------------------------------------
    // Stooq

    private void stooqAutocomplete(HttpExchange ex, Map<String, String> q) throws IOException {
        String term = q.getOrDefault("q", "");
        StringBuilder out = new StringBuilder();
        for (Map<String, String> sec : market.securities.values()) {
            if (term.isBlank() || !matches(term, sec.get("stooq"), sec.get("name"))) continue;
            if (out.length() > 0) out.append('|');
            String name = sec.get("name");
            int i = name.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
            if (i >= 0) name = name.substring(0, i) + "<b>" + name.substring(i, i + term.length()) + "</b>" + name.substring(i + term.length());
            out.append(sec.get("stooq")).append('~').append(name).append('~').append(sec.get("exchange"));
        }
        send(ex, 200, "text/javascript", ("window.cmp_r('" + out + "');").getBytes(StandardCharsets.UTF_8));
    }

    static final DateTimeFormatter STOOQ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter STOOQ_TIME = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC);

    /** Line 3 of the snapshot: fields 0-23 separated by '~' (2 exchange, 3 date, 4 time, 5-10 prices, 15/16 52w, 23 currency). */
    private void stooqSnapshot(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> sec = market.stooqSecurity(q.getOrDefault("s", ""));
        if (sec == null) {
            send(ex, 200, "text/plain", ("N/D\n" + q.getOrDefault("s", "") + "\n\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = Instant.now().getEpochSecond();
        Map<String, Double> v = quoteValues(sec, now);
        Instant t = Instant.ofEpochSecond(v.get("time").longValue());
        String[] f = new String[24];
        java.util.Arrays.fill(f, "");
        f[0] = sec.get("stooq");
        f[1] = sec.get("name");
        f[2] = sec.get("exchange");
        f[3] = STOOQ_DATE.format(t);
        f[4] = STOOQ_TIME.format(t);
        f[5] = num(v.get("prev")); f[6] = num(v.get("open")); f[7] = num(v.get("high")); f[8] = num(v.get("low"));
        f[9] = num(v.get("last")); f[10] = String.valueOf(v.get("volume").longValue());
        f[15] = num(v.get("high52")); f[16] = num(v.get("low52"));
        f[23] = sec.get("currency") + "|" + sec.get("region");
        String text = sec.get("stooq") + "\n" + sec.get("name") + "\n" + String.join("~", f) + "\n";
        send(ex, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    static String num(double d) {
        return String.valueOf(Market.round(d));
    }

    /** The Stooq stream: every second one event whose data holds a record per requested id ("SYMBOL" + one suffix char). */
    private void stooqEvents(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> ids = new ArrayList<>();
        for (String id : q.getOrDefault("q", "").split("[+ ]")) {
            if (!id.isBlank()) ids.add(id.trim());
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(": stand-in stream\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (running) {
                long now = Instant.now().getEpochSecond();
                StringBuilder data = new StringBuilder();
                for (String id : ids) {
                    Map<String, String> sec = market.stooqSecurity(id.substring(0, id.length() - 1));
                    if (sec == null) continue;
                    String sym = sec.get("symbol");
                    double base = Market.number(sec, "price");
                    Map<String, Double> v = quoteValues(sec, now);
                    double last = Market.price(sym, base, now);
                    Instant t = Instant.ofEpochSecond(now);
                    if (data.length() > 0) data.append('|');
                    data.append(id).append(' ').append(STOOQ_DATE.format(t)).append(' ').append(STOOQ_TIME.format(t))
                            .append(' ').append(num(v.get("prev"))).append(' ').append(num(v.get("open")))
                            .append(' ').append(num(Math.max(v.get("high"), last))).append(' ').append(num(Math.min(v.get("low"), last)))
                            .append(' ').append(num(last)).append(' ').append(v.get("volume").longValue());
                }
                out.write(("event: q\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away or the server stops
        }
    }

    /** Stooq's CSV download: Date,Open,High,Low,Close,Volume per day (i=d), week (w) or month (m). */
    private void stooqCsv(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> sec = market.stooqSecurity(q.getOrDefault("s", ""));
        if (sec == null) {
            send(ex, 200, "text/plain", "No data".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String interval = Map.of("w", "1wk", "m", "1mo").getOrDefault(q.getOrDefault("i", "d"), "1d");
        StringBuilder csv = new StringBuilder("Date,Open,High,Low,Close,Volume\n");
        for (Market.Bar b : aggregate(Market.dailyBars(sec.get("symbol"), Market.number(sec, "price"),
                LocalDate.parse(sec.get("since")), 0, Instant.now().getEpochSecond()), interval)) {
            csv.append(Instant.ofEpochSecond(b.time).atZone(ZoneOffset.UTC).toLocalDate()).append(',')
                    .append(b.open).append(',').append(b.high).append(',').append(b.low).append(',')
                    .append(b.close).append(',').append(b.volume).append('\n');
        }
        send(ex, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An economic series as CSV: DATE,VALUE on the first day of each month since 2015, from the series id. */
    private void fredCsv(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("id", "");
        if (id.isBlank()) {
            send(ex, 400, "text/plain", "Bad Request. Variable id is required.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder csv = new StringBuilder("DATE,VALUE\n");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (LocalDate d = LocalDate.of(2015, 1, 1); d.isBefore(today); d = d.plusMonths(1)) {
            csv.append(d).append(',').append(Market.price(id, 100, d.atStartOfDay(ZoneOffset.UTC).toEpochSecond())).append('\n');
        }
        send(ex, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------------------
    // IEX

    /** True once a request without an API key is answered (401). */
    private boolean iexKeyMissing(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!q.getOrDefault("token", "").isBlank()) return false;
        send(ex, 401, "text/plain", "The API key provided is not valid.".getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** The security an IEX request asks for, or null once a missing key (401) or an unknown symbol (404) is answered. */
    private Map<String, String> iexSecurity(HttpExchange ex, String symbol, Map<String, String> q) throws IOException {
        if (iexKeyMissing(ex, q)) return null;
        Map<String, String> sec = market.security(symbol);
        if (sec == null) send(ex, 404, "text/plain", "Unknown symbol".getBytes(StandardCharsets.UTF_8));
        return sec;
    }

    private void iexIntraday(HttpExchange ex, String symbol, Map<String, String> q) throws IOException {
        Map<String, String> sec = iexSecurity(ex, symbol, q);
        if (sec == null) return;
        long now = Instant.now().getEpochSecond();
        LocalDate day = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC).toLocalDate();
        while (!Market.tradingDay(day) || Market.sessionOpen(day) > now) day = day.minusDays(1);
        ArrayNode rows = JSON.createArrayNode();
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);
        for (Market.Bar b : Market.intradayBars(sec.get("symbol"), Market.number(sec, "price"),
                Market.sessionOpen(day), Math.min(now, Market.sessionOpen(day) + Market.SESSION_MINUTES * 60L), 60, false)) {
            ObjectNode o = rows.addObject();
            o.put("date", day.toString());
            o.put("minute", minute.format(Instant.ofEpochSecond(b.time)));
            o.put("label", minute.format(Instant.ofEpochSecond(b.time)));
            o.put("open", b.open); o.put("high", b.high); o.put("low", b.low); o.put("close", b.close);
            o.put("volume", b.volume / 390);
        }
        json(ex, 200, rows);
    }

    /** IEX quote of one symbol: today's figures at now (quoteValues), latestUpdate in milliseconds, changePercent a fraction. */
    private void iexQuote(HttpExchange ex, String symbol, Map<String, String> q) throws IOException {
        Map<String, String> sec = iexSecurity(ex, symbol, q);
        if (sec == null) return;
        Map<String, Double> v = quoteValues(sec, Instant.now().getEpochSecond());
        ObjectNode o = JSON.createObjectNode();
        o.put("symbol", sec.get("symbol"));
        o.put("companyName", sec.get("name"));
        o.put("primaryExchange", sec.get("exchange"));
        o.put("currency", sec.get("currency"));
        o.put("open", v.get("open"));
        o.put("high", v.get("high"));
        o.put("low", v.get("low"));
        o.put("latestPrice", v.get("last"));
        o.put("latestUpdate", v.get("time").longValue() * 1000);
        o.put("latestVolume", v.get("volume").longValue());
        o.put("previousClose", v.get("prev"));
        o.put("change", Market.round(v.get("last") - v.get("prev")));
        o.put("changePercent", v.get("last") / v.get("prev") - 1);
        o.put("marketCap", v.get("marketCap").longValue());
        o.put("week52High", v.get("high52"));
        o.put("week52Low", v.get("low52"));
        json(ex, 200, o);
    }

    /** IEX symbol search: at most 10 US stocks and ETFs whose symbol or name holds every word of the fragment. */
    private void iexSearch(HttpExchange ex, String fragment, Map<String, String> q) throws IOException {
        if (iexKeyMissing(ex, q)) return;
        ArrayNode rows = JSON.createArrayNode();
        for (Map<String, String> sec : market.securities.values()) {
            if (rows.size() >= 10 || fragment.isBlank()) break;
            if (!sec.get("region").equals("us") || !sec.get("type").matches("EQUITY|ETF")
                    || !matches(fragment, sec.get("symbol"), sec.get("name"))) continue;
            ObjectNode o = rows.addObject();
            o.put("symbol", sec.get("symbol"));
            o.put("securityName", sec.get("name"));
            o.put("securityType", sec.get("type").equals("ETF") ? "et" : "cs");
            o.put("region", "US");
            o.put("exchange", sec.get("exchange"));
        }
        json(ex, 200, rows);
    }

    // ------------------------------------------------------------------------------------------------------
    // CryptoCompare

    /** Figures of a coin in a currency at a time; null if either is unknown. */
    Map<String, Object> coinValues(String ticker, String currency, long now) {
        Map<String, String> coin = market.coin(ticker);
        double rate = market.perUsd(currency);
        if (coin == null || rate == 0) return null;
        double base = Market.number(coin, "price") * rate;
        String key = coin.get("ticker") + "-" + currency.toUpperCase(Locale.ROOT);
        double price = Market.price(key, base, now);
        double open = Market.price(key, base, now - 86400);
        Market.Bar day = Market.bar(key, base, now - 86400, 86400);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("TYPE", "5");
        v.put("MARKET", "CCCAGG");
        v.put("FROMSYMBOL", coin.get("ticker"));
        v.put("TOSYMBOL", currency.toUpperCase(Locale.ROOT));
        v.put("FLAGS", "1");
        v.put("PRICE", price);
        v.put("LASTUPDATE", now);
        v.put("LASTVOLUME", 0.01 + (now % 97) / 100.0);
        v.put("VOLUMEHOUR", day.volume / 24.0 / 1000);
        v.put("VOLUME24HOUR", day.volume / 1000.0);
        v.put("VOLUME24HOURTO", day.volume / 1000.0 * price);
        v.put("OPEN24HOUR", open);
        v.put("HIGH24HOUR", Math.max(day.high, price));
        v.put("LOW24HOUR", Math.min(day.low, price));
        v.put("LASTMARKET", "Coinbase");
        v.put("CHANGE24HOUR", Market.round(price - open));
        v.put("CHANGEPCT24HOUR", (price / open - 1) * 100);
        v.put("SUPPLY", Market.number(coin, "supply"));
        v.put("MKTCAP", price * Market.number(coin, "supply"));
        v.put("IMAGEURL", imageUrl(coin));
        return v;
    }

    static String imageUrl(Map<String, String> coin) {
        return "/media/" + coin.get("id") + "/" + coin.get("ticker").toLowerCase(Locale.ROOT) + ".png";
    }

    /** Exchange rates of one currency or coin: {"USD": 1.09, ...}; pairs the market lacks are left out. */
    private void ccPrice(HttpExchange ex, Map<String, String> q) throws IOException {
        String from = q.getOrDefault("fsym", "").trim();
        long now = Instant.now().getEpochSecond();
        ObjectNode root = JSON.createObjectNode();
        for (String to : q.getOrDefault("tsyms", "").split(",")) {
            to = to.trim().toUpperCase(Locale.ROOT);
            Map<String, Object> coin = coinValues(from, to, now);
            double fromRate = market.perUsd(from), toRate = market.perUsd(to);
            if (coin != null) root.put(to, (Double) coin.get("PRICE"));
            else if (fromRate != 0 && toRate != 0) root.put(to, toRate / fromRate);
        }
        json(ex, 200, root);
    }

    private void ccPriceMulti(HttpExchange ex, Map<String, String> q) throws IOException {
        long now = Instant.now().getEpochSecond();
        ObjectNode root = JSON.createObjectNode();
        ObjectNode raw = root.putObject("RAW");
        for (String from : q.getOrDefault("fsyms", "").split(",")) {
            for (String to : q.getOrDefault("tsyms", "").split(",")) {
                Map<String, Object> v = coinValues(from.trim(), to.trim(), now);
                if (v == null) continue;
                ObjectNode o = (raw.has(from.trim()) ? (ObjectNode) raw.get(from.trim()) : raw.putObject(from.trim())).putObject(to.trim());
                v.forEach((k, val) -> o.putPOJO(k, val));
            }
        }
        if (raw.size() == 0) {
            root.removeAll();
            root.put("Response", "Error");
            root.put("Message", "cccagg_or_exchange market does not exist for this coin pair");
        }
        json(ex, 200, root);
    }

    private void ccTopList(HttpExchange ex, String order, Map<String, String> q) throws IOException {
        long now = Instant.now().getEpochSecond();
        String tsym = q.getOrDefault("tsym", "USD");
        String assetClass = q.getOrDefault("assetClass", "all");
        String field = order.equals("totalvol") ? "VOLUME24HOURTO" : order.equals("percent") ? "CHANGEPCT24HOUR" : "MKTCAP";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> coin : market.coins.values()) {
            if (!assetClass.equals("all") && !coin.get("class").equals(assetClass)) continue;
            Map<String, Object> v = coinValues(coin.get("ticker"), tsym, now);
            if (v != null) rows.add(v);
        }
        Comparator<Map<String, Object>> cmp = Comparator.comparingDouble(v -> ((Number) v.get(field)).doubleValue());
        // as the app asks for its top lists: ascending=true puts the largest first, false the smallest
        rows.sort(Boolean.parseBoolean(q.getOrDefault("ascending", "true")) ? cmp.reversed() : cmp);
        int limit = Integer.parseInt(q.getOrDefault("limit", "10")), page = Integer.parseInt(q.getOrDefault("page", "0"));
        ObjectNode root = JSON.createObjectNode();
        root.put("Message", "Success");
        root.put("Type", 100);
        ArrayNode data = root.putArray("Data");
        for (Map<String, Object> v : rows.subList(Math.min(page * limit, rows.size()), Math.min((page + 1) * limit, rows.size()))) {
            Map<String, String> coin = market.coin((String) v.get("FROMSYMBOL"));
            ObjectNode item = data.addObject();
            ObjectNode info = item.putObject("CoinInfo");
            info.put("Id", coin.get("id"));
            info.put("Name", coin.get("ticker"));
            info.put("FullName", coin.get("name"));
            info.put("ImageUrl", imageUrl(coin));
            ObjectNode raw = item.putObject("RAW").putObject(tsym);
            v.forEach((k, val) -> raw.putPOJO(k, val));
        }
        json(ex, 200, root);
    }

    /** histoday / histohour / histominute: Data.Data[] with time, open, high, low, close, volumefrom, volumeto. */
    private void ccHistory(HttpExchange ex, String unit, Map<String, String> q) throws IOException {
        int seconds = unit.equals("day") ? 86400 : unit.equals("hour") ? 3600 : 60;
        Map<String, String> coin = market.coin(q.get("fsym"));
        double rate = market.perUsd(q.getOrDefault("tsym", "USD"));
        ObjectNode root = JSON.createObjectNode();
        if (coin == null || rate == 0) {
            root.put("Response", "Error");
            root.put("Message", "cccagg_or_exchange market does not exist for this coin pair");
            json(ex, 200, root);
            return;
        }
        long to = q.containsKey("toTs") ? Long.parseLong(q.get("toTs")) : Instant.now().getEpochSecond();
        to -= to % seconds;
        int limit = Math.min(2000, Integer.parseInt(q.getOrDefault("limit", "30")));
        String key = coin.get("ticker") + "-" + q.getOrDefault("tsym", "USD").toUpperCase(Locale.ROOT);
        double base = Market.number(coin, "price") * rate;
        root.put("Response", "Success");
        ObjectNode data = root.putObject("Data");
        data.put("TimeFrom", to - (long) limit * seconds);
        data.put("TimeTo", to);
        ArrayNode rows = data.putArray("Data");
        for (long t = to - (long) limit * seconds; t <= to; t += seconds) {
            Market.Bar b = Market.bar(key, base, t, seconds);
            ObjectNode o = rows.addObject();
            o.put("time", t); o.put("open", b.open); o.put("high", b.high); o.put("low", b.low); o.put("close", b.close);
            o.put("volumefrom", b.volume / 1000.0);
            o.put("volumeto", b.volume / 1000.0 * b.close);
        }
        json(ex, 200, root);
    }

    private void ccSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        String term = q.getOrDefault("q", "");
        int max = Integer.parseInt(q.getOrDefault("maxRows", "20"));
        ObjectNode root = JSON.createObjectNode();
        ArrayNode data = root.putArray("Data");
        for (Map<String, String> coin : market.coins.values()) {
            if (data.size() >= max || term.isBlank()) break;
            if (!matches(term, coin.get("ticker"), coin.get("name"))) continue;
            ObjectNode o = data.addObject();
            o.put("nodeName", coin.get("name") + " (" + coin.get("ticker") + ")");
            o.put("group", "Coins");
            o.put("id", coin.get("id"));
        }
        json(ex, 200, root);
    }

    // ------------------------------------------------------------------------------------------------------
    // Images: a plain square, its colour drawn from the path (coin icons, RSS logos and item images)

    private void image(HttpExchange ex, String key) throws IOException {
        int h = Market.hash(key);
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, key.endsWith(".jpg") ? "jpg" : "png", bytes);
        ex.getResponseHeaders().set("Cache-Control", "max-age=1209600");
        send(ex, 200, key.endsWith(".jpg") ? "image/jpeg" : "image/png", bytes.toByteArray());
    }

    // ------------------------------------------------------------------------------------------------------

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void json(HttpExchange ex, int status, JsonNode node) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsBytes(node));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
