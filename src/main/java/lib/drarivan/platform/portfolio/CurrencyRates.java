/*
 * Keeps a process-wide cache of exchange rates fetched as JSON from a web price service, keyed by
 * an upper-cased "BASE/QUOTE" string. updateRates fetches one base currency against the requested
 * quotes and stores each returned rate together with the time it arrived. getRate and
 * getUpdateTime read those maps and return null for blank or identical currencies or for pairs
 * never fetched. updateRatesAsync walks paired arrays on a new thread, throttles each pair by the
 * time of its last attempt and reports through the listener.
 */
package lib.drarivan.platform.portfolio;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.template.UrlFetcher;
import time.TimeUnit;
import lib.drarivan.datastructure.datatype.StringType;

import org.json.JSONException;
import org.json.JSONObject;

public final class CurrencyRates
{
	public interface UpdateListener
	{
		void onError(Exception e);
		void onComplete();
	}
	
	/**
	 * The maps are concurrent because the background thread writes while callers read; lastFetch
	 * records attempts, and fetchTimes records successful stores.
	 */
	private static Map rates = new ConcurrentHashMap(), fetchTimes = new ConcurrentHashMap(), lastFetch = new ConcurrentHashMap();
	
	private static long cacheMillis = TimeUnit.Minute.millis;
	
	/**
	 * Compares trimmed codes ignoring case, so " usd" and "USD" are not a distinct pair.
	 */
	private static boolean isDistinctPair(String baseCurrency, String quoteCurrency) {
		return (!StringType.isBlank(baseCurrency) && !StringType.isBlank(quoteCurrency)) 
				&& !baseCurrency.trim().equalsIgnoreCase(quoteCurrency.trim());
	}
	public static Double getRate(String baseCurrency, String quoteCurrency) {
		return !isDistinctPair(baseCurrency, quoteCurrency) ? null: 
			(Double) rates.get(pairKey(baseCurrency, quoteCurrency));
		
	}
	
	/** Fetches the exchange rates for the given currencies and caches them. */
	public static void updateRates(String baseCurrency, String quoteCurrency) throws IOException, JSONException
	{
		String urlTemplate = "https://min-api.cryptocompare.com/data/price?fsym=%s&tsyms=%s";
		String url = String.format(urlTemplate, baseCurrency.trim().toUpperCase(), quoteCurrency.trim().toUpperCase());
		System.out.println("Currency rate update: "+url);
		
		JSONObject rateJson = new JSONObject(UrlFetcher.fetchUrl(url,10));
		
		// Each key of the response is taken as a quote currency, and its number is stored under
		// the pair formed with the base.
		Iterator<String> keys = rateJson.keys();
		while(keys.hasNext()) {
			String currency = keys.next();
			String key = pairKey(baseCurrency, currency);
			rates.put(key, rateJson.getDouble(currency));
			fetchTimes.put(key, new Date());
		}
		
	}

	private static String pairKey(String baseCurrency, String quoteCurrency) {
		return (baseCurrency.trim()+"/"+quoteCurrency.trim()).toUpperCase();
	}
	
	public static Date getUpdateTime(String baseCurrency, String quoteCurrency) {
		return !isDistinctPair(baseCurrency, quoteCurrency) ? null: 
			(Date) fetchTimes.get(pairKey(baseCurrency, quoteCurrency));

	}

	public static void updateRatesAsync(String[] baseCurrencies, String[] quoteCurrencies, UpdateListener callback) {
		new Thread() {
			@Override
			public void run() {
				
				// The loop runs over quoteCurrencies, so baseCurrencies must be at least as long.
				// An error on one pair goes to onError and the loop moves on, and onComplete is
				// called after the loop on this background thread.
				for(int i=0; i < quoteCurrencies.length; i++)
				{
					try {
						
						if(isDistinctPair(baseCurrencies[i], quoteCurrencies[i])) {
							String key = pairKey(baseCurrencies[i], quoteCurrencies[i]);
							Date lastUpdate = (Date) lastFetch.get(key);
							if(lastUpdate == null || lastUpdate.getTime() <= System.currentTimeMillis() - cacheMillis) {
								// The attempt time is stored before fetching, so a failing pair is
								// not retried until cacheMillis has passed.
								lastFetch.put(key, new Date());
								updateRates(baseCurrencies[i], quoteCurrencies[i]);
							}
						}
					} catch(Exception e) {
						callback.onError(e);
						e.printStackTrace();
					}
				}
				callback.onComplete();
			}

		}.start();
	}
}
