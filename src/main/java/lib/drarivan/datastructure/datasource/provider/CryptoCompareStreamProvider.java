/*
 * Financial datasource whose streaming source is a single socket.io connection to the
 * CryptoCompare streamer, created on first request and then reused. The socket handles "m" events
 * by splitting each "~"-separated message of type 5 into a quote. A hex bitmask in the last token
 * tells which optional fields are present. Subscribing and unsubscribing emit SubAdd and SubRemove
 * with an identical payload built from the series' TICKER option and the default currency.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.datasource.xml.Datasource;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import app.model.Identifier;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Subscription;
import lib.drarivan.datastructure.datasource.streaming.SocketIoStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoCompareStreamProvider extends Datasource.FinancialDatasource {

  /**
   * An implementation of a live data watchlist using a cryptocompare web socket.
   */
  public static class CryptoCompareSocket extends SocketIoStream {

    /**
     * Maps streamer field names onto Quote columns; names not listed are ignored.
     */
    public static class CryptoCompareQuote extends Quote {

      /**
       * Each test runs on its own, so OPEN24HOUR fills both open and previousClose; a value that
       * fails to parse is printed and leaves that column unset.
       */
      public void setField(final String field, final String value) {

        try {

          if (field.equals("FROMSYMBOL")) {
            setValue(Quote.identifier, value.toUpperCase().trim());
          }

          if (field.equals("LASTUPDATE")) {
            // The value is in seconds; for example 1500000000 becomes 1500000000000 milliseconds
            // for Date.
            setValue(Quote.timestamp, new Date(Long.valueOf(value) * 1000));
          }

          if (field.equals("LASTMARKET")) {
            setValue(Quote.exchange, value);
          }

          if (field.equals("PRICE")) {
            setValue(Quote.lastPrice, Double.valueOf(value));
          }

          if (field.equals("OPEN24HOUR")) {
            setValue(Quote.open, Double.valueOf(value));
          }

          if (field.equals("HIGH24HOUR")) {
            setValue(Quote.high, Double.valueOf(value));
          }

          if (field.equals("LOW24HOUR")) {
            setValue(Quote.low, Double.valueOf(value));
          }

          if (field.equals("OPEN24HOUR")) {
            setValue(Quote.previousClose, Double.valueOf(value));
          }

          if (field.equals("LASTVOLUME")) {
            setValue(Quote.volume, Double.valueOf(value));
          }

          if (field.equals("VOLUMEHOUR")) {
            // These volumes have no predefined Quote column, so a new Column is built on every
            // call.
            setValue(new Column("VOLUMEHOUR", DataTypes.doubleType, 0L, "Volume 1H"),
                Double.valueOf(value));
          }

          if (field.equals("VOLUME24HOUR")) {
            setValue(new Column("VOLUME24HOUR", DataTypes.doubleType, 0L, "Volume 24H"),
                Double.valueOf(value));
          }

          if (field.equals("BID")) {
            setValue(Quote.bid, Double.valueOf(value));
          }

          if (field.equals("OFFER")) {
            setValue(Quote.ask, Double.valueOf(value));
          }

        } catch (final Exception e) {
          e.printStackTrace();
        }
      }

    }

    /**
     * Order matters: parseQuote reads tokens in this order. Flag 0 marks a field that is always
     * present; every other flag is a distinct bit that must be set in the message's mask.
     */
    private static final Object[][] FIELD_MAP = {
        { "TYPE", 0 },
        { "MARKET", 0 },
        { "FROMSYMBOL", 0 },
        { "TOSYMBOL", 0 },
        { "FLAGS", 0 },
        { "PRICE", 1 },
        { "BID", 2 },
        { "OFFER", 4 },
        { "LASTUPDATE", 8 },
        { "AVG", 16 },
        { "LASTVOLUME", 32 },
        { "LASTVOLUMETO", 64 },
        { "LASTTRADEID", 128 },
        { "VOLUMEHOUR", 256 },
        { "VOLUMEHOURTO", 512 },
        { "VOLUME24HOUR", 1024 },
        { "VOLUME24HOURTO", 2048 },
        { "OPENHOUR", 4096 },
        { "HIGHHOUR", 8192 },
        { "LOWHOUR", 16384 },
        { "OPEN24HOUR", 32768 },
        { "HIGH24HOUR", 65536 },
        { "LOW24HOUR", 131072 },
        { "LASTMARKET", 262144 } };

    public CryptoCompareSocket() throws URISyntaxException {
      // The URL goes through UrlFetcher.mapUrl first; a bad URI throws URISyntaxException from the
      // constructor because it sits outside the try.
      super("CryptoCompare.com",
          IO.socket(app.template.UrlFetcher.mapUrl("https://streamer.cryptocompare.com/")));

      try {

        // The handler is registered before start2 runs; failures in either are printed and
        // construction still completes.
        getSocket().on("m", new Emitter.Listener() {
          @Override
          public void call(final Object... args) {
            try {

              // Events with no arguments are ignored.
              if (args == null || args.length == 0)
                return;

              final Quote q = parseQuote(args[0].toString());

              onQuote(q);

            } catch (final Exception e) {
              e.printStackTrace();
            }
          }
        });

        start2();

      } catch (final Exception e2) {
        e2.printStackTrace();
      }

    }

    @Override
    protected void emitUnsubscribe(final Socket socket, final Identifier security,
        final KeyValueMap options) {

      try {
        // The payload matches the one sent by SubAdd, so the same subscription string is removed.
        socket.emit("SubRemove", buildSubscription(security, options));
      } catch (final JSONException e) {
        e.printStackTrace();
      }

    }

    @Override
    public void emitSubscribe(final Socket socket, final Identifier identifier,
        final KeyValueMap options) {

      try {

        socket.emit("SubAdd", buildSubscription(identifier, options));

      } catch (final JSONException e) {
        e.printStackTrace();
      }

    }

    private JSONObject buildSubscription(final Identifier identifier,
        final KeyValueMap options) throws JSONException {

      final JSONArray subs = new JSONArray();

      // With ticker BTC and default currency USD the entry is "5~CCCAGG~BTC~USD"; the currency is
      // never taken from options.
      subs.put("5~CCCAGG~" + ticker(identifier, options) + "~" + Datasource.defaultCurrency);

      final JSONObject subscription = new JSONObject();

      subscription.put("subs", subs);

      return subscription;

    }

    @Override
    protected String getInternalId(final Subscription subscription) {
      // The internal id is the bare ticker.
      return ticker(subscription.getSymbol(), subscription.getOptions());
    }

    protected String ticker(final Identifier identifier, final KeyValueMap options) {
      // A series without this option is rejected with an IllegalArgumentException that names it.
      if (!options.containsKey("TICKER")) {
        throw new IllegalArgumentException(
            "Crypto Compare Socket: The variable 'Ticker' is not defined for series '"
                + identifier + "'.");
      }
      return options.getValue("Ticker");
    }

    public Quote parseQuote(final String quote) {

      try {

        if (verbose) {
          System.out.println("------------------------------------");
        }

        // Token 0 is the message type and the last token is the hex field mask.
        final String[] tokens = quote.split("~");

        // A non-numeric type token throws; the catch logs it and null is returned.
        if (Integer.valueOf(tokens[0]) == 5) {

          final CryptoCompareQuote q = new CryptoCompareQuote();

          // Hex "9" gives mask 9, that is PRICE (1) and LASTUPDATE (8);
          // "5~CCCAGG~BTC~USD~4~9000.5~1" has mask 1, so PRICE comes from tokens[5].
          final int mask = Integer.valueOf(tokens[tokens.length - 1], 16);

          int fieldIndex = 0;

          for (int i = 0; i < FIELD_MAP.length; i++) {

            final String name = (String) FIELD_MAP[i][0];
            final int flag = (Integer) FIELD_MAP[i][1];

            // fieldIndex moves forward only for present fields; too few tokens throw, and the
            // message yields null.
            if ((flag == 0) || ((flag & mask) != 0)) {
              q.setField(name, tokens[fieldIndex]);
              fieldIndex += 1;
              if (verbose) {
                System.out.println(name + " = " + tokens[fieldIndex - 1]);
              }
            }
          }

          if (verbose) {
            System.out.println("---> " + q);
          }

          // The currency is set to the default; TOSYMBOL is passed to setField, which ignores it.
          q.setValue(Quote.currency, Datasource.defaultCurrency);

          return q;

        }

        final List listeners = this.listeners;
        if (listeners != null) {
          final Iterator iterator = listeners.iterator();
          if (iterator.hasNext()) {
            iterator.next();
          }
        }

        if (verbose) {
          System.out.println("---> " + quote);
        }

      } catch (final Exception e) {
        System.out.println(
            "Web Socket(CryptoCompare.com): Unable to parse quote '" + quote + "'.");
        e.printStackTrace();
      }

      // Messages of any other type and parse failures both return null.
      return null;
    }

  }

  /**
   * Stays null until the first getStreamingSource call.
   */
  private CryptoCompareSocket socket = null;

  @Override
  public String getTypeName() {
    return "CRYPTOCOMPARE";
  }

  @Override
  public CryptoCompareSocket getStreamingSource() throws URISyntaxException {

    if (this.socket == null)
      this.socket = new CryptoCompareSocket();

    return this.socket;
  }

}
