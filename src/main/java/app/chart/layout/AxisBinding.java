/*
 * Holds one axis together with its series collection; the constructor rejects any axis that is not
 * an AxisComponent and then has the axis lay itself out for the series.
 */
package app.chart.layout;

import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner;
import chart.series.SeriesCollection;

// Pairs an axis with the series collection it scales
public class AxisBinding
{
	private SeriesCollection series;

	private AxisOwner axis;

	public AxisBinding(AxisOwner axis, SeriesCollection series)
	{
		this.series = series;
		setAxis(axis);

		this.axis.layout(series);
	}

	private void setAxis(AxisOwner base)
	{
		if (!(base instanceof AxisComponent))
			throw new IllegalArgumentException("Axis class implementation is required.");

		this.axis = base;
	}

	public AxisComponent getAxis()
	{
		// This cast cannot fail, because setAxis stores only axes that are AxisComponent
		// instances.
		return (AxisComponent) this.axis;
	}

	public SeriesCollection getSeries()
	{
		return series;
	}

	public AxisOwner getAxisBase()
	{
		return axis;
	}
}
