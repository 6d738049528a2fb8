/*
 * Loads calendar events from two remote sources on a background thread and hands them to a
 * listener on the caller's handler thread. NewsViewModel owns the array of sources and the one
 * picked as current. load starts a LoadTask, which posts onStarted, calls the current source's
 * fetch, and posts onFinished whether fetch returns or throws. Each fetch builds Event objects
 * with styled headline and detail text, and deliver posts the finished list so the source's events
 * field is swapped and onLoaded runs on the handler thread. Importance filters come from private
 * shared preferences, and each level is shown until its switch is turned off.
 */
package org.drarivan.app.news;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import app.model.Identifier;
import app.model.KeyValueMap;
import app.template.TemplateEngine;
import app.template.UrlFetcher;
import time.TimeUnit;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drarivan.app.R;
import org.drarivan.app.AppSettings;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;

public class NewsViewModel extends AndroidViewModel {
    /**
     * Read once by each LoadTask when it starts; it defaults to the first entry of sources, the
     * economic source.
     */
    public EventSource currentSource;
    public EventSource[] sources;

    /**
     * Opened in private mode under one fixed name, so every read of the importance switches goes
     * to the same file.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("CALENDAR_SETTINGS", Context.MODE_PRIVATE);        
    }

    /**
     * Returns the stored switch for the given level, or true when the key was never written; a
     * null level matches no branch and yields false.
     */
    public static boolean isImportanceEnabled(Context context, EventSource.Event.Importance importance) {
        if(importance == EventSource.Event.Importance.Low) {
            return getPreferences(context).getBoolean("CALENDAR_IMPORTANCE_LOW", true);
        }
        else if(importance == EventSource.Event.Importance.Medium) {
            return getPreferences(context).getBoolean("CALENDAR_IMPORTANCE_MEDIUM", true);
        }
        else if(importance == EventSource.Event.Importance.High) {
            return getPreferences(context).getBoolean("CALENDAR_IMPORTANCE_HIGH", true);
        }
        return false;
    }

    /**
     * Callbacks arrive through the handler passed to load in the order onStarted, onLoaded,
     * onFinished; onLoaded is skipped when fetch throws before it delivers.
     */
    public static interface Listener {
        public void onStarted(EventSource source);
        public void onLoaded(EventSource source);
        public void onFinished(EventSource source);
    }

    public static abstract class EventSource {
        /**
         * Ordered by date alone, so sorting a list puts events from earliest to latest; compareTo
         * casts its argument and so expects another Event.
         */
        public static class Event implements Comparable {
            public enum Importance {Low, Medium, High}
            public String source;
            public CharSequence headline;
            public CharSequence details;
            public String title;
            public Date date;
            /**
             * Earnings events set this to false, which also makes their past test ignore the time
             * of day.
             */
            public boolean visible = true;
            public Importance importance = Importance.Low;
            public int iconRes = 0;
            public Bitmap icon = null;

            public int compareDate(Event event) {
                return date.compareTo(event.date);
            }

            /**
             * Base events offer no lookup request and return null; earnings events override this
             * to build a symbol suggestion.
             */
            public AutocompleteSource.Suggestion buildRequest() {
                return null;
            }

            /**
             * Counts null, whitespace-only text and the word null in any letter case as blank, so
             * " NULL " is blank and is shown as a dash or as empty text in the spans below.
             */
            protected boolean isBlank(String string) {
                return string == null || string.trim().isEmpty() || string.trim().equalsIgnoreCase("null");
            }

            /**
             * With ignoreTime the cut-off moves back to today's midnight: an event at 09:00 today,
             * checked at 14:00, is past for false but not for true, since 09:00 is after midnight.
             * A null date is never past.
             */
            public boolean isPast(boolean ignoreTime) {
                long now = System.currentTimeMillis();
                if (ignoreTime) {
                    now = TimeType.startOfDayMillis(now);
                }
                return ((date != null) && (date.getTime() < now));
            }

            public int compareTo(Object that) {
                return this.compareDate((Event) that);
            }
        }
        public String name = "";
        /**
         * Replaced as a whole by deliver on the handler thread rather than changed in place; it
         * starts as an empty list.
         */
        public List events = new Vector();
        /**
         * Set by fetchJson from the app setting for HTTP sources; null means the us region is
         * used.
         */
        public Locale locale = null;

        /**
         * Removes each event whose level is marked hidden, in place through the iterator. An event
         * has one level, so at most one of the three checks removes it. Any exception is printed
         * and leaves the list only partly filtered.
         */
        protected static void filterByImportance(List events, boolean isLowHidden, boolean isMediumHidden, boolean isHighHidden) {
            try {
                for (Iterator iterator = events.iterator(); iterator.hasNext();) {
                    Event event = (Event) iterator.next();

                    if (isLowHidden && (event.importance == Event.Importance.Low)) {
                        iterator.remove();
                    }

                    if (isMediumHidden && (event.importance == Event.Importance.Medium)) {
                        iterator.remove();
                    }

                    if (isHighHidden && (event.importance == Event.Importance.High)) {
                        iterator.remove();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void deliver(Handler handler, Listener listener, List events) {
            // The list is handed over inside the posted runnable, so the events field changes and
            // onLoaded fires on the handler's thread, after LoadTask's onStarted post and before
            // its onFinished post.
            handler.post(new Runnable() {
                public void run() {
                    EventSource.this.events = events;
                    listener.onLoaded(EventSource.this);
                }
            });
        }

        /**
         * Implementations block on the network, so they must run off the handler thread. The three
         * flags name the levels to keep, and results go out through deliver rather than as a
         * return value.
         */
        public abstract void fetch(Context context, Handler handler, Listener listener, boolean isLowVisible, boolean isMediumVisible, boolean isHighVisible) throws IOException, JSONException;

        public EventSource(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    class LoadTask implements Runnable {
        private final Handler handler;
        private final Context context;
        private final Listener listener;

        LoadTask(Handler handler, Listener listener, Context context) {
            this.handler = handler;
            this.listener = listener;
            this.context = context;
        }

        public void run() {
            // Captured once so that a change to currentSource during the fetch cannot split the
            // callbacks between two sources.
            final EventSource source = currentSource;
            try {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onStarted(source);
                    }
                });
                // The visibility flags are read from preferences on this background thread at the
                // start of every load.
                source.fetch(context, handler, listener, isImportanceEnabled(context, EventSource.Event.Importance.Low), isImportanceEnabled(context, EventSource.Event.Importance.Medium), isImportanceEnabled(context, EventSource.Event.Importance.High));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Posted in finally so the listener gets onFinished even when fetch throws, queued
                // after any onLoaded post made inside fetch.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            listener.onFinished(source);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public NewsViewModel(Application application) {
        super(application);
        // The order here makes index 0, the economic source, the default.
        sources = new EventSource[]{new EconomicEventSource(), new EarningsSource()};
        currentSource = sources[0];
    }

    public void load(Context context, Handler handler, Listener listener) {
        // Each call starts a new thread; concurrent loads of the same source wait on its
        // synchronized fetch.
        new Thread(new LoadTask(handler, listener, context)).start();
    }

    public static class EconomicEventSource extends EventSource {
        public EconomicEventSource() {
            super("Economic Events");
        }

        /**
         * Synchronized per instance, so two loads of this source never build their lists at the
         * same time.
         */
        public synchronized void fetch(Context context, Handler handler, Listener listener, boolean isLowVisible, boolean isMediumVisible, boolean isHighVisible) throws IOException, JSONException {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The window starts three days before today's local midnight, written in UTC; the end
            // is a fixed far-future date, so every later event is requested.
            String startDate = format.format(new Date(TimeType.startOfDay(new Date()).getTime() - TimeUnit.Day.millis * 3L));
            // Every importance level is requested here, and the user's switches are applied only
            // after parsing; the events come from the array under the result key.
            JSONArray array = JsonSource.parseJsonArray(JsonSource.fetchText("https://chartevents-reuters.tradingview.com/events?minImportance=-1&from=" + startDate + "&to=3000-01-01T00:00:00.000Z&currencies=USD,EUR,JPY,AUD,DEM,GBP,CAD,FRF,ITL,NZD,ESP,MXN,CHF,ZAR,CNY,KRW,RUB,HKD,BRL,CNY,INR,SGD", null, false, null), "result");
            List events = new Vector();

            for (int i = 0; i < array.length(); i++) {
                // A bad entry, such as an unparsable date, is printed and skipped so the remaining
                // events still load.
                try {
                    JSONObject eventJson = array.getJSONObject(i);
                    String dateStr = eventJson.optString("date", null);
                    EventSource.Event.Importance importance = Event.Importance.Low;
                    // Raw levels map as 1 to High, 0 to Medium and anything else, including a
                    // missing value read as -1, to Low.
                    int rawImportance = eventJson.optInt("importance", -1);

                    if (rawImportance == 0) {
                        importance = EventSource.Event.Importance.Medium;
                    }

                    if (rawImportance == 1) {
                        importance = EventSource.Event.Importance.High;
                    }

                    EconomicEvent event = new EconomicEvent(context, dateStr == null ? null : format.parse(dateStr), importance, eventJson.optString("indicator", null), eventJson.optString("title", null), eventJson.optString("source", null), eventJson.optString("comment", null), eventJson.optString("currency", null), eventJson.optString("country", null), eventJson.optString("previous", null), eventJson.optString("actual", null), eventJson.optString("forecast", null), eventJson.optString("period", null), eventJson.optString("unit", null));
                    events.add(event);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The flags are inverted because filterByImportance takes the hidden levels; this list
            // keeps the response order and is not sorted.
            filterByImportance(events, !isLowVisible, !isMediumVisible, !isHighVisible);
            deliver(handler, listener, events);
        }

        public static class EconomicEvent extends EventSource.Event {
            private EconomicEvent(Context context, Date date, EventSource.Event.Importance importance, String indicator, String title, String source, String comment, String curency, String country, String previous, String actual, String forecast, String period, String unit) {
                this.date = date;
                this.importance = importance;
                this.title = title;
                this.source = comment;
                iconRes = 2131165451;
                icon = UiHelper.loadBitmap(context, country, 26);
                int color = R.attr.colorTextPrimary;

                // Past events get the primary text color and upcoming ones the secondary color;
                // here the time of day counts, unlike for earnings events.
                if (isPast(false)) {
                    color = R.attr.colorTextPrimary;
                }
                else {
                    color = R.attr.colorTextSecondary;
                }

                // With currency USD, indicator CPI and period Mar this gives "USD  |  CPI (Mar)";
                // a blank currency also drops the separator, and a blank period drops the
                // brackets.
                headline = TextUtils.concat(new CharSequence[]{QuoteText.plainSpan(context, isBlank(curency) ? "" : curency, color), QuoteText.plainSpan(context, isBlank(curency) ? "" : "  |  ", R.attr.colorTextPrimary), QuoteText.plainSpan(context, indicator + (isBlank(period) ? "" : " (" + period + ")"), color)});
                // High is shown in the alert color, Medium in the emphasis color and Low in the
                // primary color.
                int importanceColor = R.attr.colorTextPrimary;

                if (importance == EventSource.Event.Importance.High) {
                    importanceColor = R.attr.colorTextAlert;
                }
                else if (importance == EventSource.Event.Importance.Medium) {
                    importanceColor = R.attr.colorTextEmphasis;
                }
                else if (importance == EventSource.Event.Importance.Low) {
                    importanceColor = R.attr.colorTextPrimary;
                }

                // Blank actual, forecast and previous values show as a dash, while the unit and
                // source parts disappear entirely when blank.
                details = TextUtils.concat(new CharSequence[]{QuoteText.plainSpan(context, "Act: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(actual) ? "-" : actual, R.attr.colorTextPrimary, 1.0F, 1), QuoteText.plainSpan(context, "  |  Fcst: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(forecast) ? "-" : forecast, R.attr.colorTextPrimary, 1.0F, 1), QuoteText.plainSpan(context, "  |  Prev: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(previous) ? "-" : previous, R.attr.colorTextPrimary, 1.0F, 1), QuoteText.sizedSpan(context, isBlank(unit) ? "" : "  |  " + unit, R.attr.colorTextPrimary, 1.0F), QuoteText.plainSpan(context, "\nImportance: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, importance.name(), importanceColor, 1.0F, 1), QuoteText.plainSpan(context, isBlank(source) ? "" : " | Source: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(source) ? "" : source, R.attr.colorTextPrimary, 1.0F, 1)});
            }
        }
    }

    /**
     * Shares the request step for sources that post a templated JSON body and read their rows from
     * a nested path in the reply.
     */
    protected static abstract class HttpEventSource extends EventSource {
        /**
         * Each instance holds its own formatters, which are not thread-safe; the synchronized
         * fetch methods keep one thread on them at a time.
         */
        protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        /**
         * Left in the default time zone, so the dates of the request window follow the device's
         * calendar day.
         */
        protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * As a side effect this also refreshes the locale field from app settings, which the
         * caller reads afterwards for the icon country.
         */
        public JSONArray fetchJson(String url, String postBodyTemplate, String headers) throws IOException, JSONException {
            locale = (Locale) AppSettings.rssLocalePref.getValue();
            // The window runs from seven days before today's midnight to fourteen days after it,
            // three weeks in all.
            Date startDate = new Date(TimeType.startOfDay(new Date()).getTime() - TimeUnit.Day.millis * 7L);
            Date endDate = new Date(TimeType.startOfDay(new Date()).getTime() + TimeUnit.Day.millis * 14L);
            Map variables = new HashMap();
            variables.put("start_date", dateFormat.format(startDate));
            variables.put("end_date", dateFormat.format(endDate));
            // The region is the lower-cased country, so a locale with country DE gives de; with no
            // locale it falls back to us.
            variables.put("region", locale == null ? "us" : locale.getCountry().toLowerCase());
            // The template's ${...} placeholders are filled from the variables map before the body
            // is posted.
            URLConnection reader = HttpSource.postJson(url, null, headers, TemplateEngine.renderTemplate(postBodyTemplate, variables, false));
            JSONObject result = new JSONObject(UrlFetcher.readStream(reader.getInputStream()));
            JSONArray array = JsonSource.getJsonArray(result, "finance/result/documents/rows");
            return array;
        }

        public HttpEventSource(String name) {
            super(name);
            // Only the date-time formatter is switched to UTC; it parses the start time returned
            // in each row.
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    public static class EarningsSource extends HttpEventSource {
        public EarningsSource() {
            super("Company Earnings");
        }

        public synchronized void fetch(Context context, Handler handler, Listener listener, boolean isLowVisible, boolean isMediumVisible, boolean isHighVisible) throws IOException, JSONException {
            // Asks for at most 100 rows sorted by company name, limited by the start date, end
            // date and region placeholders that fetchJson fills in.
            JSONArray array = fetchJson("https://query2.finance.yahoo.com/v1/finance/visualization?crumb=YOUR_CRUMB&lang=en-US&region=US&corsDomain=finance.yahoo.com", "{\"sortType\":\"ASC\",\"entityIdType\":\"earnings\",\"sortField\":\"companyshortname\",\"includeFields\":[\"ticker\",\"companyshortname\",\"startdatetime\",\"startdatetimetype\",\"epsestimate\",\"epsactual\",\"epssurprisepct\",\"timeZoneShortName\",\"gmtOffsetMilliSeconds\"],\"query\":{\"operator\":\"and\",\"operands\":[{\"operator\":\"gte\",\"operands\":[\"startdatetime\",\"${start_date}\"]},{\"operator\":\"lt\",\"operands\":[\"startdatetime\",\"${end_date}\"]},{\"operator\":\"eq\",\"operands\":[\"region\",\"${region}\"]}]},\"offset\":0,\"size\":100}", "{\"Cookie\":\"A1=YOUR_A1_COOKIE\"}");
            // Turns the row's start time type code into a label; an unknown code maps to null,
            // which isBlank treats as blank, so it shows as a dash.
            Map timeMap = new HashMap();
            timeMap.put("BMO", "Pre Market");
            timeMap.put("AMC", "After Market");
            timeMap.put("TNS", "Time Not Supplied");
            timeMap.put("TAS", "TAS");
            List events = new Vector();

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONArray row = array.getJSONArray(i);
                    // Columns are read by position: 0 symbol, 1 company name, 2 start time, 3 time
                    // type, 4 estimate, 5 reported value, 6 surprise. The parsed start is cut to
                    // midnight, so all events of one day compare equal. The icon country keeps its
                    // original case, unlike the request region.
                    EarningsEvent event = new EarningsEvent(context, TimeType.startOfDay(dateTimeFormat.parse(row.getString(2))), locale == null ? "us" : locale.getCountry(), row.getString(0), row.getString(1), (String) timeMap.get(row.getString(3)), row.getString(4), row.getString(5), row.getString(6));
                    events.add(event);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sorting by date puts the rows in day order, and because the sort is stable, events
            // of the same day keep the name order of the response.
            Collections.sort(events);
            deliver(handler, listener, events);
        }

        public static class EarningsEvent extends EventSource.Event {
            private String companyName;
            private String symbol;

            private EarningsEvent(Context context, Date date, String country, String symbol, String companyName, String earningsTime, String eps, String epsActual, String epsSurprise) {
                this.companyName = companyName;
                this.symbol = symbol;
                // Marked not visible, which also makes the past test below compare against today's
                // midnight rather than the current time.
                visible = false;
                this.date = date;
                iconRes = 2131165451;
                icon = UiHelper.loadBitmap(context, country, 26);
                int c = R.attr.colorTextPrimary;

                // Dates are already at midnight, so today's earnings are not past and get the
                // secondary color, while earlier days get the primary color.
                if (isPast(!visible)) {
                    c = R.attr.colorTextPrimary;
                }
                else {
                    c = R.attr.colorTextSecondary;
                }

                headline = TextUtils.concat(new CharSequence[]{QuoteText.plainSpan(context, companyName, c), QuoteText.plainSpan(context, "  |  ", R.attr.colorTextPrimary), QuoteText.plainSpan(context, symbol, c)});
                // Blank figures show as a dash; a non-blank surprise gets a percent sign, so 4.2
                // becomes "4.2 %".
                details = TextUtils.concat(new CharSequence[]{QuoteText.plainSpan(context, "EPS Estimate: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(eps) ? "-" : eps, R.attr.colorTextPrimary, 1.0F, 1), QuoteText.plainSpan(context, "  |  Reported EPS: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(epsActual) ? "-" : epsActual, R.attr.colorTextPrimary, 1.0F, 1), QuoteText.plainSpan(context, "\nSurprise: ", R.attr.colorTextPrimary), QuoteText.resourceStyledSpan(context, isBlank(epsSurprise) ? "-" : epsSurprise + " %", R.attr.colorTextPrimary, 1.0F, 1), QuoteText.plainSpan(context, "  |  Time: ", R.attr.colorTextPrimary), QuoteText.plainSpan(context, isBlank(earningsTime) ? "-" : earningsTime, R.attr.colorTextPrimary)});
            }

            /**
             * Returns null unless both symbol and company name are non-blank. Otherwise it builds
             * a suggestion whose term is keyed by the symbol under a fixed provider identifier,
             * with the symbol also passed as the SYMBOL parameter.
             */
            public AutocompleteSource.Suggestion buildRequest() {
                if (StringType.isBlank(symbol) || StringType.isBlank(companyName)) {
                    return null;
                }
                Identifier provider = new Identifier("YAHOO", "PROVIDER");
                KeyValueMap parameters = new KeyValueMap();
                parameters.put("SYMBOL", symbol);
                Identifier term = new Identifier(symbol, provider.getId(), companyName);
                return new AutocompleteSource.Suggestion(term, provider, parameters, false);
            }
        }
    }
}
