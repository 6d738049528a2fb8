package org.drarivan.app.statistics;

import androidx.lifecycle.ViewModel;

import app.params.ParameterContainer;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;

/**
 * Keeps a screen's analysis, its input table and the screen's own parameters across
 * recreation.
 */
public class StatisticsViewModel extends ViewModel {
    private Plot analysis;
    private Class<? extends Plot> analysisClass;
    private SeriesTable visualization;
    private final ParameterContainer parameters = new ParameterContainer("PARAMETERS");

    public Plot getAnalysis() {
        return analysis;
    }

    public Class getAnalysisClass() {
        return analysisClass;
    }

    /** A new instance of the class; it gets the table only when there is one. */
    public void createAnalysis(Class<? extends Plot> plotClass, SeriesTable table) throws Exception {
        analysisClass = plotClass;
        analysis = plotClass.newInstance();
        if (table != null) {
            visualization = table;
            analysis.setTable(table);
        }
    }

    public SeriesTable getVisualization() {
        return visualization;
    }

    /** New data is applied to the existing analysis. */
    public void setVisualization(SeriesTable table) {
        visualization = table;
        if (analysis != null && table != null) {
            analysis.setTable(table);
        }
    }

    public Object toKey() {
        return visualization;
    }

    public ParameterContainer getParameters() {
        return parameters;
    }
}
