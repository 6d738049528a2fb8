package lib.drarivan.datastructure.datasource.streaming;

import app.model.Identifier;
import app.model.KeyValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datasource.resource.ValueFormat;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class for all live data sources. Live data is essentially just quotes:
 *  <ul>
 *  <li><b>Unique identifier:</b> Each quote has an identifier.</li>
 *  <li><b>Data fields:</b> Depending on the source of data, different data fields are available.</li>
 *  </ul>
 * 
 * A concrete LiveDataSource handles the subscriptions as well as converting the source-specific
 * data representation into the generic {@link Quote} format. 
 * LiveDataSource provides a general {@link #subscribe(Subscription...)} method and a 
 * {@link QuoteListener} interface so that client code can work with Quotes from any source.
 */
public abstract class LiveDataSource
{
  /**
   * Generic object for handling quote updates for subscriptions
   */
  public static interface QuoteListener
  {
    public void onQuoteUpdate(Identifier key, Quote quote);
  }
  
  /**
   * Generic subscription consisting of a security symbol, an alias, options
   * and a listener for handling the quote.
   */
  public static interface Subscription
  {
    public Identifier getSymbol();
    public Identifier getAlias();
    public QuoteListener getListener();
    public KeyValueMap getOptions();
  }
  
  /**
   * Implementation of {@link Subscription} interface
   */
  public static class SubscriptionImpl implements Subscription
  {
    private Identifier symbol;
    private Identifier alias;
    private KeyValueMap options;
    private QuoteListener listener;
    
    public SubscriptionImpl(Identifier symbol, Identifier alias, KeyValueMap options, QuoteListener listener)
    {
      this.symbol = symbol;
      this.alias = alias;
      this.options = options;
      this.listener = listener;
    }
    
    @Override public Identifier getSymbol() { return symbol; }
    @Override public Identifier getAlias() { return alias; }
    @Override public QuoteListener getListener() { return listener; }
    @Override public KeyValueMap getOptions() { return options; }
  }
  
  /**
   * Basic quote class that considers all OHLC fields as well as only the last 
   * price.
   * 
   * Additional properties are the active and delayed flags.
   */
  public static class Quote
  {
    public static final Column identifier = new Column("IDENTIFIER", DataTypes.textType, "Identifier");
    public static final Column label = new Column("LABEL", DataTypes.textType, "Label");
    public static final Column timestamp = new Column("TIMESTAMP", DataTypes.dateType, null, "Time");
    public static final Column exchange = new Column("EXCHANGE", DataTypes.textType, "Exchange");
    public static final Column currency = new Column("CURRENCY", DataTypes.textType, "Currency");
    
    // Last price / volume
    public static final Column lastPrice = new Column("LAST_PRICE", DataTypes.moneyType, 0.0, "Last Price");
    public static final Column volume = new Column("VOLUME", DataTypes.doubleType, 0.0, "Volume");
    
    // OHLC
    public static final Column open = new Column("OPEN", DataTypes.moneyType, 0.0, "Open");
    public static final Column high = new Column("HIGH", DataTypes.moneyType, 0.0, "High");
    public static final Column low = new Column("LOW", DataTypes.moneyType, 0.0, "Low");
    public static final Column previousClose = new Column("PREVIOUS_CLOSE", DataTypes.moneyType, 0.0, "Previous Close");
    
    // 52-week
    public static final Column week52High = new Column("52_WEEK_HIGH", DataTypes.moneyType, 0.0, "52-Week High");
    public static final Column week52Low = new Column("52_WEEK_LOW", DataTypes.moneyType, 0.0, "52-Week Low");
    public static final Column week52HighPercent = new Column("52_WEEK_HIGH_PERCENT", DataTypes.percentType, 0.0, "52-Week High (%)");
    public static final Column week52LowPercent = new Column("52_WEEK_LOW_PERCENT", DataTypes.percentType, 0.0, "52-Week Low (%)");
    
    // Market-cap and volumes
    public static final Column marketCapitalization = new Column("MARKET_CAPITALIZATION", DataTypes.moneyType, 0.0, "Market Cap.");
    public static final Column volume24h = new Column("VOLUME_24H", DataTypes.doubleType, 0.0, "Volume 24h");
    public static final Column volumeDaily = new Column("VOLUME_DAILY", DataTypes.doubleType, 0.0, "Volume Daily");
    
    // Ask / bid
    public static final Column ask = new Column("ASK", DataTypes.moneyType, 0.0, "Ask");
    public static final Column bid = new Column("BID", DataTypes.moneyType, 0.0, "Bid");
    public static final Column askSize = new Column("ASK_SIZE", DataTypes.doubleType, 0.0, "Ask Size");
    public static final Column bidSize = new Column("BID_SIZE", DataTypes.doubleType, 0.0, "Bid Size");
    
    public static final Column extendedHoursTimestamp = new Column("EXTENDED_HOURS_TIMESTAMP", DataTypes.dateType, null, "Extended-Hours Time");
    public static final Column extendedHoursLastPrice = new Column("EXTENDED_HOURS_LAST_PRICE", DataTypes.moneyType, 0.0, "Extended-Hours Last Price");
    
    public static final Column preMarketTimestamp = new Column("PRE_MARKET_TIMESTAMP", DataTypes.dateType, null, "Pre-Market Time");
    public static final Column preMarketLastPrice = new Column("PRE_MARKET_LAST_PRICE", DataTypes.moneyType, 0.0, "Pre-Market Last Price");
    
    public static final Column postMarketTimestamp = new Column("POST_MARKET_TIMESTAMP", DataTypes.dateType, null, "Post-Market Time");
    public static final Column postMarketLastPrice = new Column("POST_MARKET_LAST_PRICE", DataTypes.moneyType, 0.0, "Post-Market Last Price");
    
    /**
     * Values are keyed by Column in insertion order, so getValues and toString list fields in the
     * order each was first set. Overwriting a field keeps its position.
     */
    private Map values = new LinkedHashMap();

    /**
     * Copied by merge on every update, so the newest quote always decides this flag.
     */
    public boolean active = true;
    
    /**
     * Marks data that comes from a delayed source.
     */
    public boolean delayed = false;
    
    public boolean containsField(Column column)
    {
      return values.containsKey(column);
    }
    
    /**
     * The typed getters return null for an unset field and throw ClassCastException if the stored
     * value has a different class.
     */
    public Date getDateValue(Column column)
    {
      return (Date) values.get(column);
    }
    
    public Double getDoubleValue(Column column)
    {
      return (Double) values.get(column);
    }
    
    public String getIdentifier() { return getStringValue(identifier); }
    
    public Number getNumberValue(Column column)
    {
      return (Number) values.get(column);
    }
    
    public String getStringValue(Column column)
    {
      return (String) values.get(column);
    }

    /**
     * Returns the live map, not a copy. Writes through it skip the type check in setValue.
     */
    public Map getValues()
    {
      return values;
    }
    
    /**
     * Rejects a value that the column's DataType does not accept, and the map is then left
     * unchanged.
     */
    public void setValue(Column column, Object value)
    {
      DataType dataType = column.getDataType();
      if (!dataType.isInstance(value))
      {
        throw new IllegalArgumentException("Quote: Value " + value + " is not of type '" + dataType + "'.");
      }
      
      values.put(column, value);
    }

    /**
     * Merges another Quote with this one by setting all non-null values of the other one in this one and overwriting what exists.
     * @param other
     */
    public void merge(Quote other)
    {
      // active is taken from the other quote unconditionally. delayed is not copied and keeps this
      // quote's value.
      active = other.active;
      
      // Values are written directly, without the type check of setValue.
      for(Column column : (Set<Column>) other.getValues().keySet())
      {
        Object value = other.getValues().get(column);
        
        // Skipping nulls means a partial update never clears a field that is already known.
        if (value != null)
        {
          values.put(column, value);
        }
      }
    }
    
    public String toString()
    {
      // With no identifier set, the output starts with "null: ".
      String output = getIdentifier() + ": ";
      
      for(Column column : (Set<Column>) values.keySet())
      {
        output += "   " + column + " = '" + values.get(column) + "'";
      }      
      
      return output;
    }
  }
  
  /**
   * Name of the live-data source
   */
  protected String name;
  
  /**
   * Type name of data source, e.g. REST or Server-Sent Events
   */
  protected String sourceType;
  
  protected List listeners = new Vector();
 
  /**
   * Maps the trimmed, upper-cased internal id to a CopyOnWriteArrayList of subscriptions. Lists
   * are created only in subscriptionsForSymbol.
   */
  private Map subscriptionsBySymbol = new Hashtable();
  
  /**
   * Holds the accumulated quote per trimmed, upper-cased internal id. This is the instance
   * listeners receive on each update.
   */
  private Map quotesBySymbol = new Hashtable();
  
  protected boolean verbose = false;
  
  /**
   * Two subscriptions count as the same when their symbols are equal and the listener is the same
   * instance. Alias and options are ignored, so a second subscription differing only in those is
   * not added.
   */
  private boolean containsSubscription(List list, Subscription subscription)
  {
    for(Subscription s : (List<Subscription>) list)
    {
      if (subscription.getSymbol().equals(s.getSymbol()) && subscription.getListener() == s.getListener())
        return true;
    }
    return false;
  }

  /**
   * The key comes from getInternalId, not from getSymbol. An empty list is created and stored if
   * none exists.
   */
  private synchronized List subscriptionsFor(Subscription subscription)
  {
    return subscriptionsForSymbol(getInternalId(subscription));
  }
  
  /**
   * Unsubscribe from a security for the given QuoteListener
   * @param subscription
   */
  public synchronized void unsubscribe(Subscription... subscription)
  {
    // Collects only the subscriptions whose symbol has no listeners left, and only those reach
    // onUnsubscribe.
    List subscriptionsToRemove = new ArrayList();
    
    for(int i=0 ; i < subscription.length ; i++)
    {
      Subscription next = subscription[i];
      String internalId = getInternalId(next);
      // This creates an empty list for an unknown symbol. The isEmpty branch below removes it
      // again, and the subscription is still passed to onUnsubscribe.
      List list = subscriptionsForSymbol(internalId);
      
      // Removing inside this loop works because the list is a CopyOnWriteArrayList and the loop
      // iterates a snapshot.
      for(Subscription cmp : (List<Subscription>) list)
      {
        if (cmp.getSymbol().equals(next.getSymbol()) && cmp.getListener() == next.getListener())
        {
          boolean removed = list.remove(cmp);
          if (verbose && removed)
          {
            System.out.println("Live data '" + name + "' unsubscribe: " + next.getSymbol());
          }
        }
      }
      
      // If there are no more subscriptions for the symbol, remove the quote
      if (list.isEmpty())
      {
        /* Even if we unsubscribe from a listener, if there are other listeners then
          * we need to have the subscription still to distribute updates. So we 
          * only unsubscribe if there are no listeners on the symbol left.
          */
        subscriptionsToRemove.add(next);
        
        // Remove subscription and quotes
        removeSubscriptions(internalId);
        removeQuote(getInternalId(next));
      }
    }
    
    if (verbose)
    {
      System.out.println("Live data '" + name + "' on unsubscribe " + subscriptionsToRemove.size() + " items.");
    }
    
    // The array is empty when every symbol still has another listener.
    onUnsubscribe((Subscription[]) subscriptionsToRemove.toArray(new Subscription[subscriptionsToRemove.size()]));
  }
  
  /**
   * Notify the listeners that the data source is connected 
   */
  public void notifyConnected()
  {
    if (verbose)
    {
      System.out.println(sourceType + " '" + name + "' connected.");
    }

    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  /**
   * Notify the listeners that the data source is disconnected 
   */
  public void notifyReconnected()
  {
    if (verbose)
    {
      System.out.println(sourceType + " '" + name + "' disconnected.");
    }
    
    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  /**
   * Notify the listeners that the connection has produced
   * an error
   * @param error
   */
  public void notifyError(String error)
  {
    if (verbose)
    {
      System.out.println(sourceType + " '" + name + "' error: " + error);
    }
    
    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  /**
   * Notify the listeners that the connection has produced
   * a message
   * @param message
   */
  public void notifyMessage(String message)
  {
    if (verbose)
    {
      System.out.println(sourceType + " '" + name + "' massage: " + message);
    }
    
    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  public void notifyRecovered()
  {
    if (verbose)
    {
      System.out.println(sourceType + " '" + name + "' reconnected.");
    }
    
    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  /**
   * This key is shared by both maps. Lookups trim and upper-case it, so ids differing only in case
   * or surrounding whitespace share one list and one quote. A null result fails with
   * NullPointerException in those lookups.
   */
  protected abstract String getInternalId(Subscription subscription);
  
  /**
   * Ignored when the quote has no identifier. The first quote for an identifier is stored as is,
   * and later ones are merged into it, so listeners always receive the stored, accumulated
   * instance.
   */
  public synchronized void onQuote(Quote quote)
  {
    if (quote == null || quote.getIdentifier() == null)
      return;
    
    Quote toUse = getQuote(quote.getIdentifier());
    
    if (toUse == null)
    {
      putQuote(quote.getIdentifier(), quote);
      toUse = quote;
    }
    else
    {
      toUse.merge(quote);
    }

    
    // The identifier must match what getInternalId returns for the subscriptions. An identifier
    // with no subscribers gets an empty list here, which then appears among the subscribed
    // symbols.
    List list = subscriptionsForSymbol(toUse.getIdentifier());

    for(Subscription next : (List<Subscription>) list)
    {
      // An exception from one listener is printed and does not stop delivery to the others.
      try
      {
        if (verbose)
        {
          // This logs the incoming quote, not the merged one that is delivered.
          System.out.println("Live Data '" + name + "' on quote (" + next.getSymbol() + "): " + quote);
        }

        next.getListener().onQuoteUpdate(next.getSymbol(), toUse);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    if (listeners != null)
    {
      // The listeners have no callback to call, so nothing is called
      Iterator iterator = listeners.iterator();
      
      if (iterator.hasNext())
      {
        iterator.next();
      }
    }
  }
  
  protected abstract void onSubscribe(Subscription... subscription);

  protected abstract void onUnsubscribe(Subscription... subscription);

  protected Quote getQuote(String symbol)
  {
    return (Quote) quotesBySymbol.get(symbol.trim().toUpperCase());
  }
  
  public String getSourceType()
  {
    return sourceType;
  }
  
  /**
   * Returns the live map, keyed by the normalized internal ids.
   */
  public Map getSubscriptions()
  {
    return subscriptionsBySymbol;
  }
  
  protected String[] getSubscribedSymbols()
  {
    return (String[]) subscriptionsBySymbol.keySet().toArray(new String[subscriptionsBySymbol.size()]);
  }
  
  protected synchronized List subscriptionsForSymbol(String symbol)
  {
    String key = symbol.trim().toUpperCase();
    List list = (List) subscriptionsBySymbol.get(key);
    
    if (list == null)
    {
      list = new CopyOnWriteArrayList();
      subscriptionsBySymbol.put(key, list);
    }
    
    return list;
  }
  
  /**
   * An element that fails to parse is printed and skipped, and the remaining elements are still
   * processed.
   */
  protected void parseQuotes(ValueFormat format, JSONArray data)
  {
    for(int i=0 ; i < data.length() ; i++)
    {
      try
      {
        JSONObject next = data.getJSONObject(i);
        parseQuote(format, next);
      }
      catch(Exception e)
      {
        System.out.println("Unable to parse quote: '" + data + "'");
        e.printStackTrace();
      }
    }
  }
  
  /**
   * The column formats map each Column to its JSON field name. Absent fields stay unset, so merge
   * keeps earlier values. A failing parseValue or setValue drops the whole quote before onQuote is
   * called.
   */
  protected void parseQuote(ValueFormat format, JSONObject data)
  {
    try
    {
      Quote quote = new Quote();
      
      Map columnFormats = format.getColumnFormats();
      
      for(Column column : (Set<Column>) columnFormats.keySet())
      {
        if (data.has((String) columnFormats.get(column)))
        {
          Object parsedValue = format.parseValue(column, data.get((String) columnFormats.get(column)));
          quote.setValue(column, parsedValue);
        }
      }
      
      onQuote(quote);
    }
    catch(Exception e)
    {
      System.out.println("Unable to parse quote: '" + data + "'");
      e.printStackTrace();
    }
  }
  
  protected Quote removeQuote(String symbol)
  {
    return (Quote) quotesBySymbol.remove(symbol.trim().toUpperCase());
  }
  
  protected synchronized void removeSubscriptions(String symbol)
  {
    String key = symbol.trim().toUpperCase();
    subscriptionsBySymbol.remove(key);
  }
  
  /**
   * onSubscribe is called once per symbol list, possibly with an empty array. A failure for one
   * list does not stop the others.
   */
  public synchronized void resubscribe()
  {
    if (verbose)
    {
      System.out.println("Live Data '" + name + "' resubscribe.");
    }
    
    for(List subscriptionList : (Collection<List>) subscriptionsBySymbol.values())
    {
      try
      {
        onSubscribe((Subscription[]) subscriptionList.toArray(new Subscription[subscriptionList.size()]));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Start the data source.
   */
  public abstract void start2();
  
  public void setIdentity(String name, String type)
  {
    this.name = name;
    this.sourceType = type;
  }
  
  protected void putQuote(String symbol, Quote quote)
  {
    quotesBySymbol.put(symbol.trim().toUpperCase(), quote);
  }
  
  public abstract void stop();
  
  /**
   * Subscribe to a security for the given QuoteListener
   * @param subscriptions
   */
  public synchronized void subscribe(Subscription... subscriptions)
  {
    // Each subscription is added at most once. A cached quote is sent to the new listener at once,
    // still under the lock and before onSubscribe. onSubscribe receives every passed subscription,
    // including ones already present.
    for(Subscription next : subscriptions)
    {
      List list = subscriptionsFor(next);
      
      if (!containsSubscription(list, next))
        list.add(next);
      
      String internalId = getInternalId(next);
      Quote quote = getQuote(internalId);
      
      if (quote != null)
      {
        next.getListener().onQuoteUpdate(next.getSymbol(), quote);
      }
      
      if (verbose)
      {
        System.out.println("Live data '" + name + "' subscribe: " + next.getSymbol() + " (Internal ID: " + internalId + ")");
      }
    }
    
    onSubscribe(subscriptions);
  }
}
