package filter;

import chart.series.SeriesData;

/**
 * Filters of chart data.
 */
public interface DataFilter {

    /**
     * Series data that is a filtered view of another; while filtered, charts show the source.
     */
    interface Subset {
        boolean isFiltered();

        SeriesData getSource();
    }
}
