/*
 * Loads Yahoo chart JSON into OHLCV series and builds autocomplete suggestions tagged with a YAHOO
 * provider identifier. YahooChartBase fetches JSON through jsonHelper with the options map and
 * reads columns from the first chart result. It loads the rows through loadJsonElements, then
 * writes dividend and split events into an OhlcvSeries. The intraday and historical subclasses
 * differ only in URL template, date format and periodicity setup, and the historical one moves the
 * end_date option back five days before delegating.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import time.TimeUnit;
import app.dataset.Dataset;
import app.datasource.xml.Datasource;
import app.model.Identifier;
import app.model.KeyValueMap;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;
import lib.drarivan.datastructure.datasource.resource.SeriesResource;
import lib.drarivan.datastructure.datasource.resource.TimeSeriesResource;
import lib.drarivan.datastructure.datasource.resource.ValueFormat;
import lib.drarivan.datastructure.datatype.StringType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooProvider extends Datasource.FinancialDatasource {

	public static AutocompleteSource.Suggestion buildRequest(String symbol,String display)
	{
		// Returns null when either argument is blank; otherwise the suggestion carries the symbol
		// in a SYMBOL option.
		if (StringType.isBlank(symbol) || StringType.isBlank(display))return null;
		
		Identifier provider=new Identifier("YAHOO", "PROVIDER");
		KeyValueMap m=new KeyValueMap();
		m.put("SYMBOL",symbol);
		Identifier out=new Identifier(symbol,provider.getId(),display);
		
		return new AutocompleteSource.Suggestion(out,provider,m,false);
	}
	
	
	public YahooProvider() {
		super();
	}

	 
	@Override
	public String getTypeName() {
		return "Yahoo";
	}
	
	public static class YahooChartBase extends TimeSeriesResource.TimeSeriesJsonResource
	{
		public YahooChartBase(String name,String resource,String dateFormat,String baseUrl) 
		{
			super();
		
			this.setName(name);
			setResourceName(resource);
			jsonHelper.requestUrl.setValue(baseUrl);
			
			// Each OHLCV column is mapped to the key under which updateRows stores the matching
			// JSON array.
			ValueFormat df=new ValueFormat("OHLCV-TIMESERIES",dateFormat,".",",");
			df.putColumnFormat(OhlcvSeries.timeColumn,"timestamp");
			df.putColumnFormat(OhlcvSeries.openColumn,"open");
			df.putColumnFormat(OhlcvSeries.highColumn,"high");
			df.putColumnFormat(OhlcvSeries.lowColumn,"low");
			df.putColumnFormat(OhlcvSeries.closeColumn,"close");
			df.putColumnFormat(OhlcvSeries.volumeColumn,"volume");
			
			this.setFormat(df);
		
		}
		
		@Override
		protected int updateRows(Dataset ds,DataSeries series,KeyValueMap options,boolean isFullLoad,boolean notify)  throws IOException,JSONException
		{
		    
			try
			{
				String json=jsonHelper.fetchJson(options.asMap());
				
				// Only the first result is used, and a missing key throws a JSONException that
				// propagates to the caller.
				JSONArray arr=new JSONObject(json).getJSONObject("chart").getJSONArray("result");
				JSONObject items=arr.getJSONObject(0);
				JSONArray timeArr=items.getJSONArray("timestamp");
				
				JSONObject quotes=items.getJSONObject("indicators");
				quotes=quotes.getJSONArray("quote").getJSONObject(0);
				
				ValueFormat.DateConverter dc=null;
				
				// Event dates are always parsed with UNIX_DATE, whatever date format was passed to
				// the constructor.
				dc=ValueFormat.createDateConverter("UNIX_DATE");
				
				Map columns=new HashMap();
				columns.put("timestamp",timeArr);
				columns.put("open",quotes.getJSONArray("open"));
				columns.put("high",quotes.getJSONArray("high"));
				columns.put("low",quotes.getJSONArray("low"));
				columns.put("close",quotes.getJSONArray("close"));
				columns.put("volume",quotes.getJSONArray("volume"));
				
				
				// Every column is read at the same row index, and the row count comes from the
				// timestamp array.
				SeriesResource.JsonArraySeriesResource.JsonRowSource src=new SeriesResource.JsonArraySeriesResource.JsonRowSource()
				{
					  @Override
					  public boolean isSkipMissing() {return true;}
					  @Override
					  public Object getValue(int row,String column) throws JSONException 
					  {
						  return ((JSONArray)columns.get(column)).get(row);
					  }
					  @Override
					  public int length() {return ((JSONArray)columns.get("timestamp")).length();}
				};
				
				// The returned count covers only the loaded rows; the dividends and splits written
				// below do not change it.
				int n=super.loadJsonElements(ds,series, options, src, isFullLoad, false);
		
				Object objDividends=JsonSource.resolvePath(items, "events/dividends",true);
				
				// Events are optional and are written only when the path resolves to an object and
				// the series is an OhlcvSeries.
				if (objDividends instanceof JSONObject && series instanceof OhlcvSeries)
				{
					JSONObject div=(JSONObject)objDividends;
					List<String> keys=new ArrayList(div.keySet());
					
					for (int i=0;i<keys.size();i++)
					{
						// Each dividend entry is parsed on its own, so a bad entry is logged and
						// skipped.
						try
						{
							JSONObject elem=div.getJSONObject(keys.get(i));
							
							Date date=(Date)dc.parse(""+elem.get("date"));
							double val=Double.parseDouble(""+elem.get("amount"));
							
							((OhlcvSeries)series).setValueAt(OhlcvSeries.dividendColumn,date,val);
						}
						catch (Exception ee)
						{
							ee.printStackTrace();
						}
					}
				}
				
				Object objSplits=JsonSource.resolvePath(items, "events/splits",true);
				
				if (objSplits instanceof JSONObject && series instanceof OhlcvSeries)
				{
					JSONObject div=(JSONObject)objSplits;
					List<String> keys=new ArrayList(div.keySet());
					
					for (int i=0;i<keys.size();i++)
					{
						try
						{
							JSONObject elem=div.getJSONObject(keys.get(i));
							
							Date date=(Date)dc.parse(""+elem.get("date"));
							// The stored split value is the ratio numerator/denominator, so 2 and
							// 1 give 2.0. A zero denominator gives a double infinity, not an
							// exception.
							double numerator=Double.parseDouble(""+elem.get("numerator"));
							double denominator=Double.parseDouble(""+elem.get("denominator"));
							
							((OhlcvSeries)series).setValueAt(OhlcvSeries.splitColumn,date,numerator/denominator);
						}
						catch (Exception ee)
						{
							ee.printStackTrace();
						}
					}
				}
				
				return n;
			}
			finally
			{
				if (notify)series.notifyListeners();
			}
		}
		
	}
	
	public static class YahooIntradaySeries extends YahooChartBase
	{
		public YahooIntradaySeries() throws JSONException
		{
			// The symbol and interval placeholders are filled per request, and the range is always
			// one month.
			super("Yahoo-Intraday-Series","INTRADAY","UNIX","https://query1.finance.yahoo.com/v8/finance/chart/${symbol}?&symbol=${symbol}&interval=${interval}&range=1mo");
			
			periodicity.setDefaultPeriodicity(TimeSeries.newCalendar(TimeUnit.Minute, 2));
			
			// Maps the five supported periodicities to Yahoo interval strings, e.g. a 15-minute
			// calendar to "15m".
			Map mapping=new HashMap();
			
			mapping.put(TimeSeries.newCalendar(TimeUnit.Minute, 2),"2m");
			mapping.put(TimeSeries.newCalendar(TimeUnit.Minute, 5),"5m");
			mapping.put(TimeSeries.newCalendar(TimeUnit.Minute, 15),"15m");
			mapping.put(TimeSeries.newCalendar(TimeUnit.Minute, 30),"30m");
			mapping.put(TimeSeries.newCalendar(TimeUnit.Hour, 1),"1h");
			
			periodicity.setPeriodicityMapping(mapping);
		}
			
	}
	
	public static class YahooHistoricalSeries extends YahooChartBase
	{
		public YahooHistoricalSeries()
		{
			// period1 comes from end_date, and period2 is a fixed upper bound.
			super("Yahoo-Historical-Series","HISTORICAL","UNIX_DATE","https://query1.finance.yahoo.com/v8/finance/chart/${symbol}?"
																+"&symbol=${symbol}"
																+"&period1=${end_date}&period2=9999999999&interval=1d&events=div%7Csplit%7Cearn");
			this.periodicity.setDefaultPeriodicity(TimeSeries.newCalendar(TimeUnit.Day, 1));
		}
		
		@Override
		protected int updateRows(Dataset ds,DataSeries series,KeyValueMap options,boolean isFullLoad,boolean notify) throws IOException,JSONException
		{
			try
			{
				String newStartStr=options.getValue("end_date");
				
				// Without end_date, the options pass through unchanged.
				if (newStartStr!=null)
				{
					// Start the request five days before the last loaded date
					Long newStart=Long.parseLong(newStartStr)-5*24*60*60L;
					// Five days are 432000 seconds, so an end_date of 1000000 becomes 568000. The
					// options map is changed in place, and a non-numeric value is logged and left
					// as it was.
					options.put("end_date",""+newStart);
				}
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
			
			// Delegates with the shifted options, so the overlapping days are loaded again.
			return super.updateRows(ds, series, options, isFullLoad, notify);
		}
	}
}
