package app.dataset.codec;

import app.chart.layout.ChartPlot;
import app.dataset.IndicatorRegistry;
import app.drawing.StyledDrawing;
import app.model.Identifiable;
import app.model.Identifier;
import app.params.ParameterSet;
import chart.Chart;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart template: the indicators of a chart (their registry ids and parameter values), to be
 * applied to the main series of another chart.
 */
public class ChartModel implements Identifiable {

    /** One indicator of the template. */
    public static class Function {
        public final Identifier identifier;
        public final ParameterSet[] sets;

        public Function(Identifier identifier, ParameterSet[] sets) {
            this.identifier = identifier;
            this.sets = sets;
        }

        /** The indicator from the registry with these parameter values, computed on the series ts. */
        public SeriesFunction create(TimeSeries ts) {
            SeriesFunction function = IndicatorRegistry.newIndicator(identifier);
            ((SeriesGroup) function).addSets(sets);
            String field = function.getField().getStringOrNull();
            function.initialize(ts, field == null ? ts.getDataColumn() : ts.findColumn(field));
            return function;
        }
    }

    private final Identifier identifier;
    private final List<Function> functions = new ArrayList<>();

    public ChartModel(Identifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    public List<Function> getFunctions() {
        return functions;
    }

    public void addFunction(Identifier function, ParameterSet[] sets) {
        functions.add(new Function(function, sets));
    }

    /** Takes the indicators of the chart as the template's content. */
    public void setChart(Chart chart, Identifier seriesKey) {
        functions.clear();
        for (Object f : AbstractFunction.collectFunctions(chart)) {
            SeriesFunction function = (SeriesFunction) f;
            addFunction(function.getIdentifier(), function.getSets());
        }
    }

    /**
     * Adds the template's indicators on the series seriesKey of the chart, each in a pane of its
     * own or over the series, as the indicator menu does; replace first removes the indicators
     * the chart has.
     */
    public void applyLayout(Chart chart, Identifier seriesKey, boolean replace) {
        StyledDrawing drawing = chart.findDrawing(seriesKey);
        if (drawing == null || !(drawing.getModel().getSeries() instanceof TimeSeries)) {
            throw new IllegalArgumentException("Series '" + seriesKey + "' is not plotted.");
        }
        TimeSeries ts = (TimeSeries) drawing.getModel().getSeries();
        if (replace) {
            AbstractFunction.removeFunctions(chart);
        }
        for (Function f : functions) {
            SeriesFunction function = f.create(ts);
            if (function.isEmpty()) {
                SeriesCollection created = new SeriesCollection();
                created.addGroup((SeriesGroup) function);
                ChartPlot plot = new ChartPlot();
                plot.addSeries(created);
                chart.addPlot(plot);
            } else {
                drawing.getStyle().addGroup((SeriesGroup) function);
            }
        }
        chart.refreshLayout();
    }
}
