/*
 * Fills the inherited section layout with the parts of a statistics result: a half-height overview
 * chart, an optional parameter panel, a table per report series and a column of buttons per set of
 * follow-up specs. The listener passed with the chart or the report is held in one field that
 * every button shares, so a later call replaces it for buttons already built. A click copies its
 * spec's series into a new SeriesTable and hands that table, with the spec's type, to the
 * listener.
 */
package org.drarivan.app.components.data.layouts;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterListener;
import app.params.ParameterSet;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.tables.DataTablePanel;
import org.drarivan.app.components.data.tables.SeriesTableAdapter;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.statistics.StatisticsUtils;

/**
 * Shows an analysis: its overview chart and parameters, one table per report entry with a button
 * per follow-up analysis, and the plot's own actions.
 */
public class StatisticsResultLayout extends ContentScrollLayout {
    private StatisticsUtils.ResultListener listener;

    public StatisticsResultLayout(Context context) {
        super(context);
    }

    public void showOverviewChart(ChartView chart, StatisticsUtils.ResultListener listener) {
        this.listener = listener;
        contentLayout.addChartHalfHeight("OVERVIEW", new SectionLayout.ChartEntry(chart, null, true));
    }

    public void showParameters(ParameterListener parameterListener, Parameter[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return;
        }
        ParameterPanel panel = new ParameterPanel(getContext(), false);
        panel.populate(new ParameterSet[]{new ParameterSet(new Identifier("PARAMETERS", null, ""), parameters)}, parameterListener);
        contentLayout.addViewPanel("PARAMETERS", panel);
    }

    public void populate(StatisticsReport report, StatisticsUtils.ResultListener listener) {
        this.listener = listener;
        // Section names come from the entry's position: the entry at index 2 gets ENTRY2,
        // ENTRY2-SUMMARY for a regression summary and ENTRY2-ACTIONS for its buttons.
        int index = 0;
        for (Object item : report.getEntries()) {
            // Entries are iterated as plain objects, so an entry that is not a ReportEntry throws
            // ClassCastException here.
            StatisticsReport.ReportEntry entry = (StatisticsReport.ReportEntry) item;
            if (entry instanceof StatisticsReport.SeriesEntry) {
                addSeries("ENTRY" + index, ((StatisticsReport.SeriesEntry) entry).getSeries());
            } else if (entry instanceof StatisticsReport.RegressionEntry) {
                addSeries("ENTRY" + index, ((StatisticsReport.RegressionEntry) entry).getCoefficients());
                addSeries("ENTRY" + index + "-SUMMARY", ((StatisticsReport.RegressionEntry) entry).getSummary());
            }
            // Buttons are added for every entry after its tables, so an entry that is neither kind
            // gets only its action buttons.
            addActions("ENTRY" + index + "-ACTIONS", entry.getAttributes());
            index++;
        }
    }

    public void addToolbarActions(Plot.SeriesSpec[] specs) {
        addActions("ACTIONS", specs);
    }

    private void addSeries(String name, DataSeries series) {
        // A null series adds no section, so a regression without a summary yields only its
        // coefficients table.
        if (series != null) {
            DataTablePanel table = new DataTablePanel(getContext(), series.getIdentifier().getLabel(), false, false);
            contentLayout.addTableEntry(name, new SectionLayout.TableEntry(table, new SeriesTableAdapter(getContext(), series, false), true));
        }
    }

    private void addActions(String name, Plot.SeriesSpec[] specs) {
        if (specs == null || specs.length == 0) {
            return;
        }
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.VERTICAL);
        for (final Plot.SeriesSpec spec : specs) {
            Button button = new Button(getContext());
            button.setText(spec.getLabel());
            button.setOnClickListener(v -> {
                // The listener is read at click time rather than when the button is built, so
                // clicks before any listener is set do nothing.
                if (listener == null) {
                    return;
                }
                SeriesTable table = new SeriesTable();
                for (SeriesTable.TimeSeries s : spec.getSeries()) {
                    table.applySeries(s);
                }
                listener.onResult(spec.getType(), table);
            });
            bar.addView(button);
        }
        contentLayout.addViewPanel(name, bar);
    }
}
