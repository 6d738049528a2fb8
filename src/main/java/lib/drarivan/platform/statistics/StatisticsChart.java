package lib.drarivan.platform.statistics;

import chart.distribution.DistributionSeries;
import chart.Chart;
import chart.MathChart;
import chart.TimeSeriesChart;
import charting.ChartDecoration;
import app.chart.ChartDefaults;
import stats.distribution.Distribution;
import stats.distribution.DistributionFactory.DistributionFunction;
import function.DoubleFunction;
import functionplot.FunctionModel;
import chart.curve.CurveSeries;
import histogram.Histogram;
import app.model.Identifier;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.chart3.RangeMarker;
import rangeplot.OhlcDataset;
import chart.dataset.OhlcSeries;
import chart.dataset.LabelledSeries;
import app.params.ParameterSet;
import chart.series.ChartSeries;
import chart.series.ElementList;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import chart.finance.DistributionRenderer;
import chart.renderer.BarRenderer;
import chart.renderer.LineRenderer;
import chart.renderer.PlotRenderer;
import graph.scale.DiscreteScale;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import chart.renderer.DotRenderer;
import app.chart2.SeriesBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.patterns.HLinePattern;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import lib.drarivan.chart2d.drawings.patterns.TextPattern;
import lib.drarivan.chart2d.drawings.patterns.VLinePattern;
import lib.drarivan.datastructure.dataset.series.BoxSeries;
import lib.drarivan.datastructure.dataset.series.IntervalSeries;
import lib.drarivan.datastructure.dataset.series.ScatterSeries;
import lib.drarivan.datastructure.dataset.series.XYSeries;
import lib.drarivan.datastructure.dataset.series.XYTimeSeries;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

/**
 * Builds charts from statistical data.
 */
public abstract class StatisticsChart {

	/**
	 * Holds the same values as the initial color.
	 */
	public static final Color2 defaultColor = new Color2(120, 120, 140);

	public static double[] toMillis(Date[] dateAxis) {
		double[] timeAxis = new double[dateAxis.length];
		for (int i = 0; i < dateAxis.length; i++) {
			// Milliseconds since the epoch. A null element throws NullPointerException.
			timeAxis[i] = dateAxis[i].getTime();
		}
		return timeAxis;
	}

	public static String formatDate(Date date) {
		return TimeType.dayFormat.format(date);
	}
	
	public static String formatValue(double value, String currency) {
		// Passes true, so NaN and infinite values show as "-".
		return formatValueOptions(value, currency, true);
	}
	
	public static String formatValueOptions(double value, String currency, boolean valueNotExistYet) {
		// Finite values get money formatting plus the currency, which is appended only when not
		// blank.
		if (!DoubleType.isNaNOrInfinite(value)) {
			DoubleType.MoneyType moneyType = new DoubleType.MoneyType();
			return moneyType.display(value) + (StringType.isBlank(currency) ? "" : " " + currency);
		} else {
			// Otherwise NaN and infinities give "-", or their Java string such as "NaN" or
			// "Infinity".
			if (valueNotExistYet) {
				return "-";
			}
			return value + "";
		}
	}
	
	public static String formatNumber(double number) {
		return DoubleType.adaptiveFormat.format(number);
	}

	public static String formatDefault(double number) {
		return new DoubleType.PercentType().display(number);
	}

	public static String formatPrecise(double number) {
		return DoubleType.PercentType.signedPercentFormat.format(number);
	}

	/** Kinds of histogram */
	public enum HistogramType {

		Frequency,
		RelativeFrequency,
		Density
	}

	private abstract class BaseFunction implements FunctionModel {

		private Identifier info;

		/**
		 * Each instance gets its own random identifier, and its label is the function name.
		 */
		private BaseFunction() {
			info = Identifier.random(false);
		}

		@Override
		public String getName() {
			return info.getLabel();
		}

		@Override
		public Identifier getIdentifier() {
			return info;
		}
	}

	private Stroke stroke = new Stroke(1.5f);

	// Current color setting.
	private Color2 color = new Color2(120, 120, 140);

	// Maintain lists of charts.
	private List datasets = new ArrayList();

	// Current chart.
	private Chart currentDataset;

	/**
	 * Adding in the initializer means every new instance starts with one MathChart at index 0 that
	 * is already current. This only works because datasets is declared and filled above this line.
	 */
	private boolean addedFirstDataset = datasets.add(currentDataset = new MathChart());

	// Index of the current dataset.
	private int datasetIndex = 0;

	// Current page index.
	private int pageIndex = 0;

    /**
     * Always returns binding 0 of the current page, first adding an empty SeriesCollection when
     * the page has none.
     */
    private AxisBinding currentPanel() {
        ChartPlot plotGroup = currentContainer();
		if (plotGroup.getBindings().size() == 0) {
            plotGroup.addSeries(new SeriesCollection());
		}
        return (AxisBinding) plotGroup.getBindings().get(0);
	}

    /**
     * Pads the chart with empty ChartPlots until pageIndex exists. For example, page 3 on a fresh
     * chart creates pages 0 to 3. Pages are therefore created lazily on first use, never by
     * setPageIndex.
     */
    private ChartPlot currentContainer() {
        List groups = currentDataset.getPlots();
        int size = groups.size();
        while (size <= pageIndex) {
            currentDataset.addPlot(new ChartPlot());
            size++;
        }
        return (ChartPlot) groups.get(pageIndex);
    }

	/**
	 * Adds a bar chart to the current page.
	 */
	public void addBars(String label, final double[] left, final double[] right, final double[] bottom) {

		IntervalSeries dataset = new IntervalSeries();
		LabelledSeries plot = new LabelledSeries(dataset, new BarRenderer(), null);
		Identifier info = dataset.getIdentifier();
		info.setLabel(label);

		// The loop follows bottom, so left and right need at least as many entries. x is the
		// midpoint: l=2, r=6 gives 4.
		for (int i = 0; i < bottom.length; i++) {
			double l = left[i];
			double r = right[i];
			double x = l + (r - l) / 2;
			double y = bottom[i];
			double z = bottom[i];
			dataset.addInterval(x, l, r, y, y, z);
		}

		addPlot(plot);
	}

	/**
	 * Add a horizontal line.
	 */
	public void addMarkerLine(final double constant) {
		HLinePattern comp = new HLinePattern();
		// Both endpoints share the y value; only that value carries the constant.
		comp.setEndpoints(0, constant, 0, constant);
		addDrawing(comp);
	}

	public void setColor(Color2 color) {
		this.color = color;
	}

	/**
	 * Adds a pattern spanning the two given points.
	 */
	public LinePattern addRectangle(double x1, double y1, double x2, double y2) {
		LinePattern line = new LinePattern();
		line.setEndpoints(x1, y1, x2, y2);
		addDrawing(line);
		return line;
	}

	/**
	 * Sets the current page index.
	 */
	public void setPageIndex(int index) {
		setPageIndexAndTitle(index, null);
	}

	/**
	 * Adds a scatter plot to the current page.
	 */
	public void addScatter(final String label, double[] x, double[] y) {
		ScatterSeries scatter = new ScatterSeries(label);
		scatter.addPoints(x, y);
		addPlot(new chart.scatter.ScatterSeries(scatter, new DotRenderer(), null));
	}

	/**
	 * Adds an interval series drawn with lines.
	 */
	public void addStatisticsSeries(final String label, final double[] x, final double[] mean, final double[] sem, final double[] se) {
		LineRenderer f1RenderTest = new LineRenderer();
		IntervalSeries testDataset = new IntervalSeries();
		testDataset.addIntervals(x, x, x, mean, sem, se);
		Identifier identifier = testDataset.getIdentifier();
		identifier.setLabel(label);
		addPlot(new LabelledSeries(testDataset, f1RenderTest, null));
	}

	/**
	 * Sets the current page index to the absolute value of {@code index} and, if given, the page title.
	 */
	public void setPageIndexAndTitle(int index, String title) {
		// A negative index selects the page of the same magnitude: -2 selects page 2.
		this.pageIndex = Math.abs(index);
		if (title != null) {
			setTitle(title);
		}
	}

	public void setTitle(String title) {
		// Labels the axis of the current page's first binding, creating the page and binding when
		// needed.
		currentPanel().getAxis().setLabel(title);
	}

	/**
	 * Add a text label at the given point.
	 */
	public void addLabel(String text, double x, double y) {
		TextPattern comp = new TextPattern();
		comp.setText(text);
		// Black reads on the label's default grey box.
		comp.textColor = Color2.BLACK;
		comp.setEndpoints(x, y, x, y);
		addDrawing(comp);
	}

	/**
	 * Add a vertical line.
	 */
	public void addPointMarker(final double valueX) {
		VLinePattern comp = new VLinePattern();
		// Both endpoints share the x value; only that value carries the position.
		comp.setEndpoints(valueX, 0, valueX, 0);
		addDrawing(comp);
	}

	/**
	 * Adds a range band in the background of the current plot.
	 */
	public void addRangeBand(final double begin, final double end, Color2 paint) {
		RangeMarker freeBand = new RangeMarker(begin, end, RangeMarker.MarkerAxis.RANGE);
		freeBand.setPlacement(ChartDecoration.Placement.BACKGROUND);
		freeBand.setColor(paint);

		ElementList elementGroup = new ElementList();
		elementGroup.addElement(freeBand);
		SeriesGroup dayGroup = new SeriesGroup();
		dayGroup.addListener(elementGroup);
		// The band is attached through a SeriesGroup listener on the current page and drawn in the
		// background.
		getCurrentPlot().addGroup(dayGroup);
	}

	/**
	 * Returns the list of managed charts.
	 */
	public Chart[] getDatasets() {
		List datasets = this.datasets;
		return (Chart[]) datasets.toArray(new Chart[datasets.size()]);
	}

	public Chart getCurrentDataset() {
		return currentDataset;
	}

	public SeriesCollection getCurrentPlot() {
		AxisBinding seriesJson = currentPanel();
		SeriesCollection plotGroup = seriesJson.getSeries();
		return plotGroup;
	}

	/**
	 * Adds a box chart to the current page.
	 * 
	 * @param x
	 *            the categories of this data-set.
	 * @param y
	 *            the values of this data-set, in order of the categories
	 */
	public void addCategoricalSeries(String label, String[] x, double[]... y) {

		DistributionRenderer groupRenderer = new DistributionRenderer();
		BoxSeries dataset = new BoxSeries(label);

		// The loop follows y, so x needs at least as many categories.
		for (int row = 0; row < y.length; row++) {
			dataset.addBoxStatistics(x[row], y[row]);
		}

		addPlot(new DistributionSeries(dataset, groupRenderer, null));
	}

	/**
	 * Adds a series for a time or number domain, drawn with the renderer named {@code style}.
	 */
	public void addMixedSeries(String label, String style, DataType type, Object[] x, double[] y) {

		PlotRenderer renderer = ChartDefaults.rendererByName(style);

		// The two checks are independent. A type matching neither adds nothing. Entries of x that
		// do not match the type are skipped along with their y value.
		if (type instanceof TimeType) {
			XYTimeSeries model = new XYTimeSeries(label);
			for (int i = 0; i < x.length; i++) {
				Object object = x[i];
				if (object instanceof Date) {
					model.addValue((Date) object, y[i]);
				}
			}
			addPlot(new SeriesBase(model, renderer, null));
		}
		if (type instanceof DataType.Marker) {
			XYSeries model = new XYSeries(label);
			for (int i = 0; i < x.length; i++) {
				Object object = x[i];
				if (object instanceof Number) {
					model.addPoint(((Number) object).doubleValue(), y[i]);
				}
			}
			addPlot(new SeriesBase(model, renderer, null));
		}
	}

	public void addCustomSeries(String label, String style, OhlcDataset plotModel) {
		final PlotRenderer defaultRenderer = ChartDefaults.rendererByName(style);
		addPlot(new OhlcSeries(plotModel, defaultRenderer, null));

	}

	/**
	 * Adds an XY series drawn with the renderer named {@code itemType}.
	 */
	public void addPlotSeries(String label, String itemType, double[] x, double[] y) {
		PlotRenderer defaultRenderer = ChartDefaults.rendererByName(itemType);
		XYSeries plotModel = new XYSeries(label);
		plotModel.addPoints(x, y);
		addPlot(new SeriesBase(plotModel, defaultRenderer, null));
	}

	/**
	 * Resets the entire chart, clearing all data, elements, titles, etc. from each panel.
	 */
	public void reset() {
		resetState(false);
	}

	public void addLine(String label, double[] x, double[] y) {
		addPlotSeries(label, "Line", x, y);
	}

	/**
	 * Clears all datasets and indices; unless {@code uninitializedPlots} is set, starts a new dataset.
	 */
	public void resetState(boolean uninitializedPlots) {
		this.datasetIndex = 0;
		this.pageIndex = 0;
		datasets.clear();
		// With true, the list stays empty while currentDataset still refers to the previous chart,
		// which is no longer listed.
		if (!uninitializedPlots) {
			datasets.add(currentDataset = new MathChart());
		}
	}

	/**
	 * Adds a plot with the current color and stroke to the current page.
	 */
	public void addPlot(ChartSeries data) {
		SeriesCollection plot = getCurrentPlot();
		// The current color and stroke are applied when added. setColor replaces the field, so
		// plots already added keep the color they were given.
		data.setColor(color);
		data.setStyle(stroke);

		// Each plot goes into its own SeriesGroup on the current page.
		SeriesGroup group = new SeriesGroup();
		group.addSeries(data);

		plot.addGroup(group);
		currentDataset.refreshLayout();
	}

	/**
	 * Adds the chosen function of {@code distribution} over the range from {@code lo} to {@code up}, sampled as in
	 * {@link #addSampledFunction(String, DoubleFunction, double, double, int)}.
	 */
	public void addDistributionFunction(DistributionFunction kind, String label, final Distribution distribution, double lo, double up, int steps) {
		DoubleFunction evaluator = null;
		// A kind without a case leaves evaluator null, so nothing is added.
		switch (kind) {
		case PDF:
			evaluator = new DoubleFunction() {
				@Override
				public double apply(double x) {
					return distribution.pdf(x);
				}
			};
			break;
		case CDF:
			evaluator = new DoubleFunction() {
				@Override
				public double apply(double x) {
					return distribution.cdf(x);
				}
			};
			break;
		case ICDF:
			evaluator = new DoubleFunction() {
				@Override
				public double apply(double x) {
					return distribution.quantile(x);
				}
			};
			break;
		case SDF:
			evaluator = new DoubleFunction() {
				@Override
				public double apply(double x) {
					return distribution.survival(x);
				}
			};
			break;
		case LogSDF:
			evaluator = new DoubleFunction() {
				@Override
				public double apply(double x) {
					return distribution.upperQuantile(x);
				}
			};
			break;
		default:
			break;
		}
		if (evaluator != null) {
			addSampledFunction(label, evaluator, lo, up, steps);
		}
	}

	public void addDistribution(DistributionFunction kind, String label, final Distribution distribution, int steps) {
		// The bounds come from the distribution's support.
		addDistributionFunction(kind, label, distribution, distribution.getSupport().getLower(), distribution.getSupport().getUpper(), steps);
	}

	public void setAxisTitles(String xAxisTitle, String chartTitle) {
		setAxisTitle(xAxisTitle);
		setTitle(chartTitle);
	}

	/**
	 * Adds arbitrary drawing.
	 */
	public void addDrawing(ChartDrawing drawing) {
		// The null font leaves the drawing's own font unchanged.
		addDrawingWithStyle(drawing, color, stroke, null);
	}

	/**
	 * Sets the label of the current page.
	 */
	public void setPanelLabel(String string) {
        currentContainer().getTitleLayer().setText(string);
        currentDataset.refreshLayout();
    }

	/**
	 * Adds arbitrary drawing with the supplied style to the current plot.
	 * <p>
	 * Style settings that are {@code null} are ignored.
	 */
	public void addDrawingWithStyle(ChartDrawing drawing, Color2 color2, Stroke stroke2, Font font) {
		ElementList collection = getCurrentPlot().getElements();
		if (color2 != null) {
			drawing.setColor(color2);
		}
		if (stroke2 != null) {
			drawing.setStyle(stroke2);
		}
		if (font != null) {
			drawing.setFont(font);
		}
		collection.addElement(drawing);
		currentDataset.refreshLayout();
	}

	/**
	 * Adds the function to the current plot by evaluating the function on an interval subset of the real line, creating a true function series.
	 * */
	public void addFunction(String label, DoubleFunction f, double lo, double up) {
		addSampledFunction(label, f, lo, up, 0);
	}

	/**
	 * Makes the dataset at {@code index} current and names it {@code domainType}, or creates a new dataset at that index if none
	 * exists there.
	 */
	public void selectDataset(int index, String domainType) {

		// An index past the end, or a null slot, creates a new dataset there instead of selecting
		// one.
		if (index < datasets.size()) {
			Chart chart = (Chart) datasets.get(index);
			if (chart != null) {
				datasetIndex = index;
				setCurrentDataset(chart);
				setDatasetName(domainType);
				return;
			}
		}
		initDataset(DataTypes.doubleType, index, domainType, false);
	}

	/**
	 * Stores {@code dataset} at the current dataset index, makes it current and resets the page index.
	 */
	public void setCurrentDataset(Chart dataset) {
		// Overwrites the slot at datasetIndex and sends later additions to page 0 of this chart.
		datasets.set(datasetIndex, dataset);
		currentDataset = dataset;

		pageIndex = 0;
	}

	/**
	 * Initialize a dataset for the provided {@code domainType} at index 0.
	 */
	public void initDatasetType(DataType domainType) {
		initDataset(domainType, 0, null, false);
	}

	/**
	 * Adds the function to the current plot. With {@code steps} of zero a function plot is added; otherwise the function is
	 * sampled at {@code |steps| + 1} evenly spaced points and drawn as a line.
	 */
	public void addSampledFunction(String label, final DoubleFunction f, double lo, double up, int steps) {
		// With zero steps the function is drawn as a FunctionPlot over lo..up and is never sampled
		// here.
		if (Math.abs(steps) == 0) {
			FunctionModel fm = new BaseFunction() {

				@Override
				public double evaluate(double arg0) {
					return f.apply(arg0);
				}

				@Override
				public ParameterSet[] getParameterSets() {
					return new ParameterSet[0];
				}
			};
			fm.getIdentifier().setLabel(label);
			addPlot(new CurveSeries(fm, lo, up));
			return;
		}
		// Zero steps was handled above, so negative counts behave like positive ones. For lo=0,
		// up=1, steps=4: step 0.25 and five points 0, 0.25, 0.5, 0.75, 1.
		steps = Math.abs(steps);
		double width = Math.abs(up - lo);
		double step = width / steps;
		double[] x = new double[steps + 1];
		double[] y = new double[steps + 1];
		for (int i = 0; i <= steps; i++) {
			// Starting from the smaller bound makes the order of lo and up irrelevant. Using i *
			// step keeps per-point errors from adding up.
			x[i] = Math.min(lo, up) + i * step;
			y[i] = f.apply(x[i]);
		}
		addPlotSeries(label, "line", x, y);
	}

	/**
	 * Creates a new chart model for the provided {@code domainType} and makes it current at {@code index}. If {@code index} is
	 * beyond the existing list of datasets, the list is filled up with {@code null} values to create the slot.
	 */
	public void initDataset(DataType domainType, int index, String domainName, boolean addTick) {
		// datasetIndex must be set, and the list padded, before setCurrentDataset, because that
		// call writes into the slot at datasetIndex.
		datasetIndex = index;
		// Padding slots hold null, so getDatasets may return nulls. selectDataset treats such a
		// slot as missing.
		while (datasets.size() <= index) {
			datasets.add(null);
		}
		setCurrentDataset(domainType instanceof TimeType ? new TimeSeriesChart() : new MathChart());
		if (addTick) {
			getCurrentDataset().getModel().addScale(new DiscreteScale());
		}
		if (domainName != null) {
			setDatasetName(domainName);
		}
	}

	/**
	 * Adds a histogram of {@code values} as bars.
	 * 
	 * @param values item data to be binned
	 * @param timespan size of bins
	 */
	public void addHistogram(String label, HistogramType histType, double[] values, double timespan) {
		double[][] binning = Histogram.binned(values, timespan);
		// An empty binning adds nothing.
		if (binning.length == 0) {
			return;
		}

		// Row 0 is used as the right edge of each bin and row 1 as its height. With edge 10 and
		// timespan 5 the bar spans 5..10.
		double[] mids = binning[0];
		double[] left = new double[mids.length];
		double[] right = new double[mids.length];
		double[] bottom = new double[mids.length];
		for (int i = 0; i < bottom.length; i++) {
			left[i] = binning[0][i] - timespan;
			right[i] = binning[0][i];
			bottom[i] = binning[1][i];
		}
		if (histType == HistogramType.RelativeFrequency) {
			bottom = Histogram.toRelative(bottom);
		}

		double[] top;
		// Density takes the relative or raw heights together with the bar widths. The other types
		// use the heights as they are.
		top = histType == HistogramType.Density ? Histogram.toDensity(left, right, bottom) : bottom;
		addBars(label, left, right, top);
	}

	public void setDatasetName(String name) {
		// Assigns a random identifier first when the chart has none, so the label can always be
		// set.
		if (currentDataset.getIdentifier() == null) {
			currentDataset.setIdentifier(Identifier.random(true));
		}
		currentDataset.getIdentifier().setLabel(name);
	}

    public void setAxisTitle(String leftAxisTitle) {
        ((AxisComponent) currentDataset.getAxis()).setLabel(leftAxisTitle);
    }
}
