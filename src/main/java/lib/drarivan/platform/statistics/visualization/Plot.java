package lib.drarivan.platform.statistics.visualization;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterListener;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;
import chart.Chart;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.platform.statistics.StatisticsChart;

import java.text.NumberFormat;

/**
 * The Interface Plot.
 */
public interface Plot extends ParameterSetProvider {

    /**
     * Gets the datasets.
     * @return the datasets
     */
    public Chart[] getDatasets();

    /**
     * Sets the table.
     * @param table the new table
     */
    public void setTable(SeriesTable table);

    /**
     * Gets the series specs.
     * @return the series specs
     */
    SeriesSpec[] getSeriesSpecs();

    /**
     * Gets the additional parameters of the plot.
     * @return the parameters
     */
    Parameter[] getAnnotations();

    /**
     * Gets the sets.
     * @return the sets
     */
    @Override
    public ParameterSet[] getSets();

    /**
     * Returns parent report for plot
     * @return the parent report
     */
    public StatisticsReport getParent();

    /**
     * Series specification: a label, the plot class and the series it uses.
     */
    public static class SeriesSpec {
        /**
         * Holds the varargs array as passed, so a caller that keeps the array shares it with this
         * spec.
         */
        private SeriesTable.TimeSeries[] series;

        /**
         * Getter of the property <tt>series</tt>
         * @return  Returns the series.
         */
        public SeriesTable.TimeSeries[] getSeries() {
            return series;
        }

        private String label;

        /**
         * Getter of the property <tt>label</tt>
         * @return  Returns the label.
         */
        public String getLabel() {
            return label;
        }

        private Class type;

        /**
         * Getter of the property <tt>type</tt>
         * @return  Returns the type.
         */
        public Class getType() {
            return type;
        }

        /**
         * The type is limited to Plot subclasses here, although the field and getter use a raw
         * Class.
         */
        public SeriesSpec(String label, Class<? extends Plot> type, SeriesTable.TimeSeries... series) {
            this.label = label;
            this.series = series;
            this.type = type;
        }
    }

    /**
     * Abstract Plot with parameter
     */
    public abstract static class AbstractPlot extends StatisticsChart implements Plot, ParameterListener {

        /**
         * The number format.
         */
        protected final static NumberFormat format = DoubleType.adaptiveFormat;

        /**
         * Default for plots without series specs: an empty array, never null.
         */
        @Override
        public SeriesSpec[] getSeriesSpecs() {
            return new SeriesSpec[0];
        }

        protected SeriesTable table;

        /**
         * Getter of the property <tt>table</tt>
         * @return  Returns the table.
         */
        public SeriesTable getTable() {
            return table;
        }

        /**
         * Setter of the property <tt>table</tt>
         * @param table  The table to set.
         */
        public void setSeriesTable(SeriesTable table) {
            this.table = table;
        }

        @Override
        public Parameter[] getAnnotations() {
            return new Parameter[0];
        }

        protected ParameterContainer parameters = new ParameterContainer("PLOT");

        @Override
        public ParameterSet[] getSets() {
            return parameters.getSets();
        }

        protected StatisticsReport parent;

        @Override
        public StatisticsReport getParent() {
            return parent;
        }

        /**
         * Every plot builds its own report from its title, so getParent is not null unless a
         * subclass reassigns parent.
         */
        public AbstractPlot(String title) {
            this.parent = new StatisticsReport(title);
        }
    }

    /**
     * Abstract Data Plot holding a set of date dependent series values
     */
    public abstract static class AbstractDataPlot extends AbstractPlot implements Plot, ParameterListener {

        /**
         * These helpers read the table set by setSeriesTable; called before it is set, they throw
         * NullPointerException.
         */
        protected int getSeriesCount() {
            return table.size();
        }

        protected SeriesTable.TimeSeries getSeries(int i) {
            return table.getSeriesAt(i);
        }

        protected double[] getValues(int i) {
            return table.getSeriesAt(i).getWeights();
        }

        protected String getSeriesName(int i) {
            return table.getSeriesAt(i).getAxis().getId();
        }

        protected String[] getSeriesNames() {
            return table.getSeriesNames();
        }

        protected String getSeriesAxisDescription(int i) {
            return table.getSeriesAt(i).getAxisDescription();
        }

        /**
         * Row i is the weight array of series i itself, not a copy, so rows differ in length when
         * series do. An empty table gives a zero-length matrix.
         */
        protected double[][] getValueMatrix() {
            int count = getSeriesCount();
            double[][] m = new double[count][];
            for (int i = 0; i < count; i++)
                m[i] = getValues(i);
            return m;
        }

        /**
         * Fixed at construction; when true the plot reports no datasets.
         */
        private boolean hidden;

        public AbstractDataPlot(String title) {
            super(title);
            this.hidden = false;
        }

        public AbstractDataPlot(String title, boolean hidden) {
            super(title);
            this.hidden = hidden;
        }

        /**
         * Returns no datasets when hidden, otherwise the datasets of the chart.
         */
        @Override
        public Chart[] getDatasets() {
            // An empty array rather than null, so callers can loop over the result either way.
            if (hidden)
                return new Chart[0];
            else
                return super.getDatasets();
        }
    }

}
