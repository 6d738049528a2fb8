package chart.series;

import app.chart.ChartDefaults;
import app.params.Parameter;
import app.params.ParameterSet;
import app.style.Color2;
import charting.StyledDecorative;
import filter.DataFilter.Subset;
import graph.geometry.Range;
import graph.scale.Scale;
import lib.drarivan.datastructure.datatype.DataTypes;
import chart.renderer.PlotRenderer;

/**
 * Abstract class for a chart series. A chart series comes from a SeriesData, and has a chart style and a Color2.
 */
abstract public class ChartSeries extends StyledDecorative {
	private SeriesData  seriesData;
	private Parameter   chartStyle;
	protected String title = setParameterName("P", "Properties");

	/**
	 * Empty constructor
	 */
	public ChartSeries() {
		// This creates the chart-style parameter, which setSeriesData dereferences, so it has to
		// run first.
		setChartStyle(null);
		setColor(ChartDefaults.defaultColorB);
	}

	protected static boolean isNaNOrInfinite(double a) {
		  return Double.isNaN(a)||Double.isInfinite(a);
	}
	
	@Override
	public ParameterSet[] getSets() {
		// Fails with a NullPointerException until series data has been set.
		return ParameterSet.concat(super.getSets(), seriesData.getSets());
	}

	@Override
	public void setColor(Color2 color2) {
		// A null color falls back to the default color.
		super.setColor((color2 == null) ? ChartDefaults.defaultColorB : color2);
	}

	/**
	 * @return the data (the source data if the data is a filtered subset)
	 */
	public SeriesData getData() {
		// The source is returned only for a filtered subset; an unfiltered subset, any other data,
		// or null is returned unchanged.
		SeriesData r = seriesData;
		if (seriesData instanceof Subset) {
			if (((Subset) seriesData).isFiltered()) {
				r = ((Subset) seriesData).getSource(); 
			} else {
				r = seriesData;
			}
		}
		return r;
	}

	/**
	 * @return the renderer
	 */
	public PlotRenderer getChartStyle() {
		return (PlotRenderer) chartStyle.getValue();
	}

	/**
	 * Sets the data for this series
	 * 
	 * @param data The data that is used for this series.
	 */
	public void setSeriesData(final SeriesData data) {
		// Null data clears the renderer choices instead of looking them up.
		PlotRenderer[] options = (data == null) ? null : ChartDefaults.renderersFor(data);
		chartStyle.setDefaultValues(options);
		seriesData = data;
	}

	/**
	 * @param chartStyle2 the renderer to set
	 */
	public void setChartStyle(final PlotRenderer chartStyle2) {
		// The first call creates the parameter; later calls only replace its value.
		if (chartStyle == null) chartStyle = addParameter("P:chart-style", "Chart Style", DataTypes.timeType, chartStyle2);
		else if (chartStyle != null) chartStyle.setValue(chartStyle2);
	}

	@Override
	public String toString() {
		return (seriesData != null) ? seriesData.getName2() : "?";
	}

	/**
	 * New instance with data, renderer and color set.
	 */
	public ChartSeries(final SeriesData data, final PlotRenderer renderer, final Color2 color2) {
		// The order matters: setSeriesData needs the parameter that setChartStyle creates.
		setChartStyle(renderer);
		setColor(color2);
		setSeriesData(data);
	}

	/**
	 * Return a String naming the type of the series.
	 */
	public abstract String getSeriesType();
	
	public abstract Range applyDomainTransform(Range x);

	public abstract Range applyRangeTransform(Scale y);

}
