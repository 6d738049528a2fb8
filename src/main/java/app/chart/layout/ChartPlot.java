package app.chart.layout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import chart.Chart;
import charting.ChartDecoration;
import charting.ChartDecoration.Attributes2;
import charting.ChartDecoration.Placement;
import charting.ChartElement;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner;
import lib.drarivan.chart2d.components.axis.ScaledAxisRenderer;
import plot.domain.PlotDomain;
import chart.series.ChartSeries;
import chart.series.ElementList;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;

public class ChartPlot extends ChartElement
{
	/**
	 * Iteration works on a snapshot, so removeSeries can remove bindings inside its own loop. A
	 * paint loop also never sees a list changing underneath it.
	 */
	private List bindings = new CopyOnWriteArrayList();
	private ItemStrip gridLayer = new ItemStrip(this);
	private TitleRenderer titleLayer = new TitleRenderer(this);
	private LegendPanel axisLayer = new LegendPanel(this);
	private AxisLayout markerLayer = new AxisLayout(this);

	private PlotRect plotBounds;

	public ChartPlot()
	{
		this.plotBounds = titleLayer.getBounds();
	}

	private void paintAnnotations(ChartCanvas canvas, Chart chart)
	{
		ScalePair range;

		for (AxisBinding element : (List<AxisBinding>) bindings)
		{
			// Bindings lacking either range are skipped. Only inverted Attributes2 decorations
			// that hit the plot get tick labels.
			range = element.getSeries().getRange();

			if (null == range.getRangeY())
				continue;

			if (null == range.getRangeX())
				continue;

			for (SeriesGroup seriesGroup : (List<SeriesGroup>) element.getSeries().getGroups())
			{
				for (ElementList element2 : (Iterable<ElementList>) seriesGroup.getListeners())
				{
					for (ChartDecoration renderer : (List<ChartDecoration>) element2.getElements())
					{
						if (!(renderer instanceof Attributes2))
							continue;

						Attributes2 annotation = (Attributes2) renderer;

						if (!annotation.isInverted())
							continue;

						PlotRect bounds = plotBounds;

						if (renderer.hitTest(range, bounds, bounds.toRect()))
						{
							// Range annotations label this binding's own axis, and Domain
							// annotations label the chart's shared axis.
							if (annotation.getKind() == Attributes2.AxisType.Range)
								element.getAxis().drawTickLabels(canvas, range, plotBounds, annotation.getValue(), annotation.getMaximum(), annotation.getDefaultStyle(), annotation.getMinimum());

							if (annotation.getKind() == Attributes2.AxisType.Domain)
								((AxisComponent) chart.getAxis()).drawTickLabels(canvas, range, plotBounds, annotation.getValue(), annotation.getMaximum(), annotation.getDefaultStyle(), annotation.getMinimum());
						}
					}
				}
			}
		}
	}

	private void paintSeriesData(ChartCanvas g, PlotDomain seriesPainter)
	{
		ScalePair range;

		for (AxisBinding element : (List<AxisBinding>) bindings)
		{
			range = element.getSeries().getRange();

			// Unlike the decoration and annotation passes, series only need a Y range here.
			if (null == range.getRangeY())
				continue;

			for (SeriesGroup seriesGroup : (Iterable<SeriesGroup>) element.getSeries().getGroups())
				for (ChartSeries series : (List<ChartSeries>) seriesGroup.getSeries())
					series.getChartStyle().render(g, this.plotBounds, range, seriesPainter, series);
		}
	}

	private void paintLayer(ChartCanvas g, Placement placement)
	{
		ScalePair range;
		for (AxisBinding element : (List<AxisBinding>) bindings)
		{
			range = element.getSeries().getRange();

			if (null == range.getRangeY())
				continue;
			if (null == range.getRangeX())
				continue;

			for (SeriesGroup seriesGroup : (List<SeriesGroup>) element.getSeries().getGroups())
			{
				for (ElementList element2 : (Iterable<ElementList>) seriesGroup.getListeners())
				{
					for (ChartDecoration renderer : (List<ChartDecoration>) element2.getElements())
					{
						if (renderer.getPlacement() != placement)
							continue;

						PlotRect bounds = this.plotBounds;
						if (renderer.hitTest(range, bounds, bounds.toRect()))
							renderer.paint(g, range, this.plotBounds);
					}
				}
			}
		}
	}

	/**
	 * Updates the axis layout and the title metrics of the chart plot component.
	 */
	public void layoutAt(ChartCanvas g, double x, double y)
	{
		markerLayer.updateAxes(g, x, y);
		titleLayer.updateMetrics(g, x, y);
	}

	/**
	 * Bind a series to a new default axis of the chart.
	 */
	public void addSeries(SeriesCollection xySeries)
	{
		// Create a new data component (axis-series pair) and bind it to a collection of this plot
		addSeriesWithAxis(xySeries, new ScaledAxisRenderer());
	}

	public void addSeriesWithAxis(SeriesCollection xySeries, AxisOwner axis)
	{
		bindings.add(new AxisBinding(axis, xySeries));
	}

	/**
	 * Remove specified series from rendering list. If series is not bound this instance silently continues
	 */
	public void removeSeries(SeriesCollection xySeries)
	{
		// Iterate through list and compare series by reference, find axis binding containing this series and
		// unregister it from group collection

		for (AxisBinding axisBinding : (List<AxisBinding>) bindings)
		{
			// Matching is by reference. Every binding holding this series is removed, not just the
			// first.
			if (axisBinding.getSeries() == xySeries)
			{
				bindings.remove(axisBinding);

				// The highlight moves to whichever binding is now first. If none remain, nothing
				// is highlighted.
				if (axisBinding.getSeries().isHighlighted())
					if (bindings.size() != 0)
						// Чтобы какая то из серий оставалась выбранной
						((AxisBinding) bindings.get(0)).getSeries().setHighlighted(true);
			}
		}
	}

	public void selectSeries(SeriesCollection xySeries)
	{
		// Highlight the binding holding this series (compared by reference) and clear all others

		for (AxisBinding axisBinding : (List<AxisBinding>) bindings)
		{
			// An unbound or null series clears every highlight.
			axisBinding.getSeries().setHighlighted(axisBinding.getSeries() == xySeries);
		}
	}

	public void addBinding(AxisBinding paintable)
	{
		bindings.add(paintable);
	}

	public void paint(ChartCanvas g, Chart chart)
	{
		g.setStroke(g.getTheme().getStroke());
		applyLayout(g);
		if (gridLayer.isVisible())
			gridLayer.paintItems(g);

		// Layout legend for every plot except the first one of the chart
		if (chart.getPlots().indexOf(this) != 0)
			axisLayer.layoutLegend(g, chart);

		markerLayer.layoutAxes(g);
		// Layout plot title
		titleLayer.applyLayout(g);
		titleLayer.drawText(g);

		// Paint axes according to required plot layout
		for (AxisBinding binding : (List<AxisBinding>) bindings)
			binding.getAxisBase().paintAt(g, binding.getSeries().getRange(), titleLayer.getBounds());
	}

	public void paintChart(ChartCanvas canvas, Chart chart)
	{
		canvas.save();
		Bounds b = this.plotBounds;
		// The outline is inset on the left and top only. For example, x = 10 with width 100 spans
		// 11 to 110, so the right edge stays at x + width.
		canvas.clipRectangle(b.x + 1, b.y + 1, b.width - 1, b.height - 1);
		// Painting runs background decorations, then series, then foreground decorations, then
		// annotation labels, so each layer draws over the previous one.
		paintLayer(canvas, Placement.BACKGROUND);
		// all plot series
		paintSeriesData(canvas, chart.getModel().getPainter());
		// foreground decorations
		paintLayer(canvas, Placement.FOREGROUND);
		canvas.restore();
		// axis labels for the values of marked annotations
		paintAnnotations(canvas, chart);
	}

	/**
	 * This returns the live list, so changes to it change what this plot paints.
	 */
	public List getBindings()
	{
		return bindings;
	}

	public SeriesCollection[] getSeriesArray()
	{
		SeriesCollection[] array = new SeriesCollection[bindings.size()];

		for (int i = 0, n = bindings.size(); i < n; i++)
			array[i] = ((AxisBinding) bindings.get(i)).getSeries();

		return array;
	}

	public TitleRenderer getTitleLayer()
	{
		return titleLayer;
	}

	public AxisLayout getMarkerLayer()
	{
		return markerLayer;
	}

	public ItemStrip getGridLayer()
	{
		return gridLayer;
	}

	public LegendPanel getAxisLayer()
	{
		return axisLayer;
	}

	// Returns the highlighted binding; if none is highlighted, the first binding is highlighted and returned
	public AxisBinding getSelectedBinding()
	{
		for (AxisBinding axis : (List<AxisBinding>) bindings)
			if (axis.getSeries().isHighlighted())
				return axis;

		// With no bindings this returns null. Otherwise the first binding is highlighted as a side
		// effect.
		if (bindings.size() == 0)
			return null;

		((AxisBinding) bindings.get(0)).getSeries().setHighlighted(true);

		return ((AxisBinding) bindings.get(0));
	}
}
