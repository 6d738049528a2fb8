package chart.series;

import app.model.Identifiable;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;
import app.model.Identifier;

/**
 * Basic protocol for data that can be contained in a group and rendered with a renderer.
 * 
 *
 */
public interface SeriesData extends Identifiable, ParameterSetProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see app.model.Identifiable#getIdentifier()
	 */
	@Override
	public Identifier getIdentifier();

	/**
	 * @return the name of this data
	 */
	public String getName2();
	
	/**
	 * ChartSeries appends these sets after its own when building its parameter sets.
	 */
	@Override
	public ParameterSet[] getSets();

}
