/*
 * Financial datasource of type IEX with one nested resource that loads intraday prices as an OHLCV
 * time series. The resource sets a URL template, maps the OHLCV columns to JSON field names, and
 * ties one-minute periodicity to "1m". updateRows clears the series, fetches a JSON array, and
 * feeds its rows to the shared loader through a row source. That row source merges each row's date
 * and minute fields into a single timestamp.
 */
package lib.drarivan.datastructure.datasource.provider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.dataset.Dataset;
import app.datasource.xml.Datasource;
import app.model.KeyValueMap;
import time.TimeUnit;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datasource.resource.SeriesResource;
import lib.drarivan.datastructure.datasource.resource.TimeSeriesResource;
import lib.drarivan.datastructure.datasource.resource.ValueFormat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A provider for IEX data.
 */
public class IexProvider extends Datasource.FinancialDatasource {

  public static class IexIntradaySeries extends TimeSeriesResource.TimeSeriesJsonResource {

    public IexIntradaySeries() throws JSONException {

      setName("IEX-Intraday-Series");

      setResourceName("INTRADAY");

      this.jsonHelper.requestUrl.setValue(
          "https://cloud.iexapis.com/stable/stock/${symbol}/intraday-prices?chartIEXOnly=true&token=${api-key}");

      // The "yyyy-MM-dd HH:mm" pattern parses the date-plus-minute string built in getValue.
      final ValueFormat format = new ValueFormat("OHLCV-TIMESERIES",
          "yyyy-MM-dd HH:mm", ".", ",");

      format.putColumnFormat(OhlcvSeries.timeColumn, "date");
      format.putColumnFormat(OhlcvSeries.openColumn, "open");
      format.putColumnFormat(OhlcvSeries.highColumn, "high");
      format.putColumnFormat(OhlcvSeries.lowColumn, "low");
      format.putColumnFormat(OhlcvSeries.closeColumn, "close");
      format.putColumnFormat(OhlcvSeries.volumeColumn, "volume");

      setFormat(format);

      final TimeUnit defaultPeriod = TimeUnit.Minute;

      // One minute is both the default periodicity and the only one mapped below.
      this.periodicity.setDefaultPeriodicity(TimeSeries.newCalendar(defaultPeriod, 1));

      final Map map = new HashMap();

      map.put(TimeSeries.newCalendar(defaultPeriod, 1), "1m");

      this.periodicity.setPeriodicityMapping(map);

    }

    @Override
    protected int updateRows(final Dataset document, final DataSeries stream,
        final KeyValueMap vars, final boolean latest, final boolean compact)
        throws IOException, JSONException {

      // Clearing first means each update replaces the series rather than appending to it.
      stream.clear();

      final String response = this.jsonHelper.fetchJson(vars.asMap());

      // The response must be a top-level JSON array, otherwise JSONException is thrown.
      final JSONArray rows = new JSONArray(response);

      return loadJsonElements(document, stream, vars, new SeriesResource.JsonArraySeriesResource.JsonRowSource() {

        @Override
        public int length() {
          return rows.length();
        }

        @Override
        public Object getValue(final int i, final String column) throws JSONException {

          if (column.equals("date")) {
            // A row with minute "09:30" yields its date field, a space, then "09:30", which fits
            // the format pattern.
            return rows.getJSONObject(i).get("date") + " " + rows.getJSONObject(i).get("minute");
          } else {
            // Every other column is read directly by its JSON field name.
            return rows.getJSONObject(i).get(column);
          }
        }

        @Override
        public boolean isSkipMissing() {
          return true;
        }
      }, latest, compact);

    }

  }

  @Override
  public String getTypeName() {
    return "IEX";
  }

}
