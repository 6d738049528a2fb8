// Stand-in (stubs/): the market data of the local stand-in server (StandInServer). It reads the small data
// files beside it (securities.csv, coins.csv, currencies.csv) and computes every price from the symbol and
// the time: the same request always gets the same answer. Not part of the app.
package org.drarivan.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Market {

    /** US session in UTC: 14:30 to 21:00, 390 minutes. */
    public static final int OPEN_MINUTE = 14 * 60 + 30;
    public static final int SESSION_MINUTES = 390;

    public final Map<String, Map<String, String>> securities = readTable("securities.csv", "symbol");
    public final Map<String, Map<String, String>> coins = readTable("coins.csv", "ticker");
    public final Map<String, Map<String, String>> currencies = readTable("currencies.csv", "code");

    /** Rows of a ';'-separated file with a header row, keyed by the upper-cased value of one column. */
    static Map<String, Map<String, String>> readTable(String name, String key) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        try (InputStream in = Market.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing data file " + name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String[] header = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.isBlank()) continue;
                String[] cells = line.split(";", -1);
                if (header == null) { header = cells; continue; }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i].trim() : "");
                rows.put(row.get(key).toUpperCase(Locale.ROOT), row);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public Map<String, String> security(String symbol) {
        return symbol == null ? null : securities.get(symbol.toUpperCase(Locale.ROOT));
    }

    /** The security whose Stooq symbol is given, ignoring case. */
    public Map<String, String> stooqSecurity(String symbol) {
        for (Map<String, String> row : securities.values()) {
            if (row.get("stooq").equalsIgnoreCase(symbol)) return row;
        }
        return null;
    }

    public Map<String, String> coin(String ticker) {
        return ticker == null ? null : coins.get(ticker.toUpperCase(Locale.ROOT));
    }

    /** Units of the currency per US dollar; 0 for a currency the server does not know. */
    public double perUsd(String currency) {
        Map<String, String> row = currency == null ? null : currencies.get(currency.toUpperCase(Locale.ROOT));
        return row == null ? 0 : Double.parseDouble(row.get("perUsd"));
    }

    static double number(Map<String, String> row, String column) {
        String v = row.get(column);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static int hash(String symbol) {
        int h = 0x9E3779B9;
        for (char c : symbol.toUpperCase(Locale.ROOT).toCharArray()) h = (h ^ c) * 0x01000193;
        return h;
    }

    /** The price of a symbol at a time: the base price moved by waves whose phases come from the symbol. */
    public static double price(String symbol, double base, long epochSeconds) {
        int h = hash(symbol);
        double p1 = (h & 0xffff) / 65536.0 * 2 * Math.PI;
        double p2 = ((h >>> 16) & 0xffff) / 65536.0 * 2 * Math.PI;
        double t = epochSeconds / 86400.0;
        double log = 0.15 * Math.sin(t / 90 + p1) + 0.06 * Math.sin(t / 17 + p2) + 0.02 * Math.sin(t / 3.1 + 2 * p1)
                + 0.004 * Math.sin(t * 24 / 2.3 + p2) + 0.0015 * Math.sin(t * 1440 / 7.0 + p1)
                + 0.0004 * Math.sin(t * 86400 / 13.0 + p2);
        return round(base * Math.exp(log));
    }

    public static double round(double v) {
        double scale = Math.abs(v) >= 10 ? 100 : 10000;
        return Math.round(v * scale) / scale;
    }

    /** One bar: time (epoch s), open, high, low, close, volume. */
    public static final class Bar {
        public final long time;
        public final double open, high, low, close;
        public final long volume;

        Bar(long time, double open, double high, double low, double close, long volume) {
            this.time = time; this.open = open; this.high = high; this.low = low; this.close = close; this.volume = volume;
        }
    }

    /** The bar of [start, start+seconds): open at the start, close at the end, high/low over five samples. */
    public static Bar bar(String symbol, double base, long start, long seconds) {
        double open = price(symbol, base, start);
        double close = price(symbol, base, start + seconds - 1);
        double high = Math.max(open, close), low = Math.min(open, close);
        for (int i = 1; i < 4; i++) {
            double p = price(symbol, base, start + seconds * i / 4);
            high = Math.max(high, p);
            low = Math.min(low, p);
        }
        double wave = 1 + 0.5 * Math.sin(start / 86400.0 / 5 + (hash(symbol) & 0xff));
        long volume = Math.round(2_000_000 * wave * Math.max(seconds, 60) / (SESSION_MINUTES * 60.0));
        return new Bar(start, open, round(high * 1.001), round(low * 0.999), close, volume);
    }

    static boolean tradingDay(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static long sessionOpen(LocalDate day) {
        return day.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + OPEN_MINUTE * 60L;
    }

    /** Daily bars (time = session open) of the trading days from..to (epoch s), not before the first day. */
    public static List<Bar> dailyBars(String symbol, double base, LocalDate first, long from, long to) {
        List<Bar> bars = new ArrayList<>();
        LocalDate day = Instant.ofEpochSecond(Math.max(from, first.atStartOfDay(ZoneOffset.UTC).toEpochSecond()))
                .atZone(ZoneOffset.UTC).toLocalDate();
        for (; sessionOpen(day) <= to; day = day.plusDays(1)) {
            if (tradingDay(day) && sessionOpen(day) >= from) {
                bars.add(bar(symbol, base, sessionOpen(day), SESSION_MINUTES * 60L));
            }
        }
        return bars;
    }

    /** Intraday bars of the given length inside the sessions between from and to (epoch s), none after now. */
    public static List<Bar> intradayBars(String symbol, double base, long from, long to, int seconds, boolean allDay) {
        List<Bar> bars = new ArrayList<>();
        LocalDate day = Instant.ofEpochSecond(from).atZone(ZoneOffset.UTC).toLocalDate();
        for (; day.atStartOfDay(ZoneOffset.UTC).toEpochSecond() <= to; day = day.plusDays(1)) {
            if (!allDay && !tradingDay(day)) continue;
            long open = allDay ? day.atStartOfDay(ZoneOffset.UTC).toEpochSecond() : sessionOpen(day);
            long close = open + (allDay ? 86400L : SESSION_MINUTES * 60L);
            for (long t = open; t + seconds <= close; t += seconds) {
                if (t >= from && t <= to) bars.add(bar(symbol, base, t, seconds));
            }
        }
        return bars;
    }

    /** Quarterly dividend dates (first trading day of Feb, May, Aug, Nov) between from and to. */
    public static List<Long> dividendDates(LocalDate first, long from, long to) {
        List<Long> dates = new ArrayList<>();
        for (LocalDate d = first.withDayOfMonth(1); sessionOpen(d) <= to; d = d.plusMonths(1)) {
            if (d.getMonthValue() % 3 != 2) continue;
            LocalDate day = d;
            while (!tradingDay(day)) day = day.plusDays(1);
            if (sessionOpen(day) >= from && !day.isBefore(first)) dates.add(sessionOpen(day));
        }
        return dates;
    }
}
