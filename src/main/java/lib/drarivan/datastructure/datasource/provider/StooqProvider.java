/*
 * Connects a financial datasource to Stooq for symbol autocomplete, one-shot quote snapshots and a
 * live quote stream, all fetching text through the shared fetchText helper. Autocomplete strips a
 * script wrapper and bold tags from the reply, then splits entries on '|' and fields on '~'. The
 * streaming source builds a server-sent-events URL from the subscribed internal ids and parses
 * each event into quotes. It also seeds quotes on background threads, both when the stream opens
 * and when a new subscription has no cached quote. Internal ids are the SYMBOL option plus a
 * suffix character, which fetchQuoteAsync removes before calling the snapshot endpoint.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.datasource.xml.Datasource;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource;
import lib.drarivan.datastructure.datasource.streaming.ServerSentEventsDataSource;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class StooqProvider extends Datasource.FinancialDatasource {

	public static class StooqAutocomplete extends AutocompleteSource.JsonAutocomplete {

		@Override
		public List query(KeyValueMap options, String term, int limit) throws UnsupportedEncodingException 
		{
			// The limit only sets the initial capacity; entries past it are still added.
			List out=new ArrayList(limit);
			
			String url="http://mobile.stooq.com/cmp/?q="+URLEncoder.encode(term, "UTF-8");
			String responseStr=fetchText(url);
			// A failed fetch yields suggestions built from the still empty list.
			if (responseStr==null)
				return super.buildSuggestions(out);
			// Removing the callback wrapper and bold markup leaves only the '|'-separated entries
			// with '~'-separated fields.
			responseStr=responseStr.replace("window.cmp_r('", "");
			responseStr=responseStr.replace("');", "");
			responseStr=responseStr.replace("<b>", "");
			responseStr=responseStr.replace("</b>", "");
			
			for (String resultStr : responseStr.split("\\|"))
			{
				try
				{
					// Fields are read by position: symbol, label and exchange at 0, 1 and 2, so
					// "A~B~C" becomes symbol A, label B, exchange C.
					String[] resultSplit=resultStr.split("\\~");
					
					if (resultSplit.length>=2)
					{
						KeyValueMap m=new KeyValueMap();
						m.put("symbol", resultSplit[0]);
						m.put("label", resultSplit[1]);
						m.put("EXCHANGE", resultSplit[2]);
						out.add(m);
					}
				}
				catch (Exception ee)
				{
					// A failing entry logs the whole response and the loop moves on to the next
					// entry.
					System.out.println("Autocomplete ["+getName()+"]: Unable to parse: "+responseStr);
					ee.printStackTrace();
				}
			}
		
			return super.buildSuggestions(out);
		}

		public StooqAutocomplete() {
			// These three keys match the keys that query puts into each suggestion map.
			super("symbol","label","EXCHANGE");
			this.setName("Autocomplete-STOOQ");
		}
	}
	
	/**
	 * Passes the URL through UrlFetcher.mapUrl and sends a GET with a mobile User-Agent on a new
	 * client each call. It returns the body text, or null after logging any exception, so every
	 * caller must check for null.
	 */
	public static String fetchText(String url)
	{
		try
		{
			url=app.template.UrlFetcher.mapUrl(url);
			OkHttpClient client=new OkHttpClient();
			
			 Request request = new Request.Builder()
	                    .url(url)
	                    .addHeader("User-Agent", "Stooq mobile 1.31")
	                    .addHeader("charset", "utf-8")
	                    .build();
	
	        String txt= new String(client.newCall(request).execute().body().bytes());
	        
	        return txt;
		}
		catch (Exception ee)
		{
			System.err.println(">>> Stooq: "+ee);
		}
		
		return null;
	}
	
	
	public static class StooqStreaming extends ServerSentEventsDataSource
	{
		/**
		 * One formatter is shared by the event thread and every snapshot thread, and
		 * SimpleDateFormat is not thread-safe, so each parse locks on it. The date and time tokens
		 * are joined with a space before parsing.
		 */
		private static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd HHmmss");
		/**
		 * Appended by getInternalId and cut off again by fetchQuoteAsync before the snapshot
		 * request.
		 */
		private char suffix='2';
	
		/**
		 * True only when the index is in range and the field is not blank. For example, with five
		 * fields index 8 is false, so optional fields are skipped instead of throwing.
		 */
		public static boolean isPresent(String[] resultSplit,int index)
		{
			return (index<resultSplit.length && !resultSplit[index].trim().isEmpty());
		}
		
		public StooqStreaming()
		{
			super("Stooq");
			this.verbose=false;
			
			Headers.Builder headerBuilder = new Headers.Builder();
			headerBuilder.add("Content-type", "application/x-www-form-urlencoded");
			headerBuilder.add("Origin", "https://stooq.com");
			headerBuilder.add("Connection", "keep-alive");
			setHeaders(headerBuilder.build()); // <-- pass Headers to ServerSentEventsDataSource
			
		}
		
		@Override
		protected String buildUrl() throws UnsupportedEncodingException 
		{
			// Each id is URL-encoded and followed by '+', so ids A and B give "...?q=A+B+". With
			// no subscriptions only the base URL remains.
			String out="https://aq.stooq.com/?q=";
			
			String[] symbols=this.getSubscribedSymbols();
			
			for (String s : symbols)
			{
				out+=URLEncoder.encode(s,"UTF-8")+"+";
			}
			
			return out;
		}
		
		@Override
		protected void onOpened() 
		{
			// On every (re)open, each subscribed id gets a fresh snapshot on its own thread.
			String[] symbols=this.getSubscribedSymbols();
			
			for (String s : symbols)
			{
				fetchQuoteAsync(s);
			}
		}
		
		
		@Override
		protected void onEventData(String data) 
		{
			// Records are '|'-separated and fields space-separated: id, date, time, previous
			// close, then optional open, high, low, last price, volume. A malformed record is
			// logged and skipped while the rest are still processed.
			for (String str : data.split("\\|"))
			{
				try
				{
	                String[] split=str.split(" ");
					
					LiveDataSource.Quote q=new LiveDataSource.Quote();
					q.setValue(LiveDataSource.Quote.identifier,split[0]);
					synchronized (dateFormat)
					{
						q.setValue(LiveDataSource.Quote.timestamp,dateFormat.parse(split[1]+" "+split[2]));
					}
					q.setValue(LiveDataSource.Quote.previousClose, Double.valueOf(split[3]));
					if (isPresent(split,4))q.setValue(LiveDataSource.Quote.open, Double.valueOf(split[4]));
					if (isPresent(split,5))q.setValue(LiveDataSource.Quote.high, Double.valueOf(split[5]));
					if (isPresent(split,6))q.setValue(LiveDataSource.Quote.low, Double.valueOf(split[6]));
					if (isPresent(split,7))q.setValue(LiveDataSource.Quote.lastPrice, Double.valueOf(split[7]));
					if (isPresent(split,8))q.setValue(LiveDataSource.Quote.volume, Double.valueOf(split[8]));
					onQuote(q);
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		
	
		/**
		 * Starts one new thread per call and expects an internal id including its suffix. The
		 * quote keeps that full id, so it matches the ids used by the stream.
		 */
		public void fetchQuoteAsync(final String symbol)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					String str=null;
					
					try
					{
						// For example, "ABC2" is sent as "ABC"; an empty symbol throws here and is
						// logged by the catch below.
						String symbolSent=symbol.substring(0,symbol.length()-1);  // <-- remove the suffix
						String url="http://mobile.stooq.com/?s="+URLEncoder.encode(symbolSent, "UTF-8")+"&t=1&2=11o&l=en";
 						str=StooqProvider.fetchText(url);
						
						if (str==null)
						{
							System.out.println("ERROR: Unable to fetch qoute from "+url);
							return;
						}
						
						// The '~'-separated quote fields are taken from the third line of the
						// response.
						String data=str.split("\n")[2];
						String[] split=data.split("\\~");
						
						Quote q=new Quote();
						
						q.setValue(Quote.identifier,symbol);
						q.setValue(Quote.exchange,split[2]);
						synchronized (dateFormat)
						{
							q.setValue(Quote.timestamp,dateFormat.parse(split[3]+" "+split[4]));
						}
						
						if (isPresent(split,5))q.setValue(Quote.previousClose, Double.valueOf(split[5]));
						if (isPresent(split,6))q.setValue(Quote.open,Double.valueOf(split[6]));
						if (isPresent(split,7))q.setValue(Quote.high,Double.valueOf(split[7]));
						if (isPresent(split,8))q.setValue(Quote.low,Double.valueOf(split[8]));
						if (isPresent(split,9))q.setValue(Quote.lastPrice,Double.valueOf(split[9]));
						if (isPresent(split,10))q.setValue(Quote.volume,Double.valueOf(split[10]));
		
						if (isPresent(split,15))q.setValue(Quote.week52High,Double.valueOf(split[15]));
						if (isPresent(split,16))q.setValue(Quote.week52Low,Double.valueOf(split[16]));
		
						// Only the text before the first '|' is kept as the currency.
						if (isPresent(split,23))q.setValue(Quote.currency,split[23].split("\\|")[0]);
						
						onQuote(q);
					}
					catch (Exception ee)
					{
						System.out.println("Unable to parse stooq quote: '"+str+"'");
						ee.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected String getInternalId(LiveDataSource.Subscription s) 
		{
			if (! s.getOptions().containsKey("SYMBOL"))
				throw new IllegalArgumentException("Stooq.com SSE: The variable 'Symbol' is not defined for series '"+s.getSymbol()+"'.");
			
			return s.getOptions().getValue("SYMBOL")+suffix;
		}
		
	
		
		@Override
		protected void onSubscribe(LiveDataSource.Subscription... subs) 
		{
			// Snapshots are requested only for ids without a cached quote. An exception from
			// getInternalId stops the loop before super.onSubscribe runs.
			for (LiveDataSource.Subscription s : subs)
			{
				String internalId=getInternalId(s);
				
				Quote q=getQuote(internalId);
				if (q==null)
				{
					fetchQuoteAsync(internalId);
				}
			}
			
			super.onSubscribe(subs);
		}
	}	
	
	
	private StooqStreaming streaming=null;
	
	public StooqProvider()
	{
		super();
	}
	
	@Override
	public LiveDataSource getStreamingSource() 
	{
		// Created on the first call and the same instance is returned afterwards.
		if (streaming==null)
			streaming=new StooqProvider.StooqStreaming();
		
		return streaming;
	}

	@Override
	public String getTypeName() {
		return "STOOQ";
	}
	
}
