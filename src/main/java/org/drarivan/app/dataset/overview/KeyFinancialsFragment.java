package org.drarivan.app.dataset.overview;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.KeyFinancials;

import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.analytics.BaseAnalyticsActivity;
import org.drarivan.app.statistics.VisualizationFragment;

/**
 * Key financials view built on SeriesVisualizer. Its arguments list the financial statistic type
 * names followed by the financial report resource names, in overview display mode. When a dataset
 * cache is available, the series gains dividends and splits from the cache and is wrapped in
 * single-series financials with cached series data attached. Without a cache, or on any exception,
 * it falls back to the parent's visualization.
 */
public class KeyFinancialsFragment extends SeriesVisualizer
{

    public static KeyFinancialsFragment newInstance()
    {
        KeyFinancialsFragment series = new KeyFinancialsFragment();
        series.putArgumentsFull("Key Financials", KeyFinancials.class, null, (String[])ArrayDataType.concat(
                FinancialStatistics.TYPE_NAMES,FinancialStatistics.FinancialReport.RESOURCE_NAMES), VisualizationFragment.DisplayMode.Overview_Mode, true);
        return series;
    }


    @Override
    public SeriesTable createVisualization(DataSeries series)
    {
        ChartViewModel.DatasetCache cache = getChartCallback();
        if (cache == null)
            return super.createVisualization(series);
        try
        {
            // Dividends and splits are applied to the series before the financials object is built
            // from it, so the object sees them.
            BaseAnalyticsActivity.applyDividendsAndSplits(cache, series);
            FinancialStatistics.SingleSeriesFinancials financials = new FinancialStatistics.SingleSeriesFinancials(series, null, 0.0, false);
            BaseAnalyticsActivity.attachSeriesData(financials, cache);
            return financials;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return super.createVisualization(series);
        }
    }
}
