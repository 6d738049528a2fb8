/*
 * Builds the SeriesTable that a statistics visualization starts from, wrapping one series with a
 * transform chosen by the series type. The transform is a local variable, so every call starts
 * again from NoTransform.
 */
package org.drarivan.app.dataset.overview;

import android.os.Handler;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.Transform;

import org.drarivan.app.components.UiHelper;
import org.drarivan.app.statistics.VisualizationFragment;

public class SeriesVisualizer extends VisualizationFragment {
    protected Handler handler2 = new Handler();

    public SeriesTable createVisualization(DataSeries data) {
        try {
            SeriesTable table = new SeriesTable();
            Transform transform = new Transform.NoTransform();

            if (data instanceof TimeSeries) {
                transform = new Transform.RateOfChange();
            }

            // When a series matches both checks, this later one wins and sets the rate of return.
            if (data instanceof OhlcvSeries) {
                transform = new Transform.RateOfReturn();
            }

            if (data != null) {
                table.addSeries(data, data.getDataColumn(), transform);
            }

            return table;
        } catch (Exception ex) {
            ex.printStackTrace();
            UiHelper.showAlert(getContext(), "Error", ex.getMessage());
            return null;
        }
    }
}
