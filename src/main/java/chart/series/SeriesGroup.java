package chart.series;

import app.params.ParameterContainer;
import graphics.palette.ColorPalette;
import app.style.Color2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of chart series. Contains an arbitrary number of ChartSeries instances 
 * and a list of ElementList listeners.
 */
public class SeriesGroup extends ParameterContainer {
	private List                      series;
	private List<ElementList>         listeners;

	public SeriesGroup(String name) {
		super(name);
		this.listeners  = new CopyOnWriteArrayList<>();
		this.series     = new CopyOnWriteArrayList<>();
	}
	
	
	/**
	 * New (empty) instance
	 */
	public SeriesGroup() {
		this("DataGroup");
	}

	/**
	 * Adds a series; a series without a color gets one from the palette while the palette has enough entries.
	 */
	public void addSeries(final ChartSeries data) {
		// Null series are ignored.
		if (data == null) return;
		if (data.getColor() == null) {
			Color2[] palette   = ColorPalette.PALETTE;
			Color2     first     = palette[0];
			int        N         = palette.length;
			int        M         = series.size();
			// The palette index is the current series count. With 8 palette entries, the 8th
			// uncolored series gets palette[7] and the 9th stays uncolored.
			if (N > M) data.setColor(Color2.withAlphaScale(palette[M], 0.9));
		}
		series.add(data);
	}

	public void addListener(ElementList list) {
		listeners.add(list);
	}

	/**
	 * @return the series
	 */
	public List getSeries() {
		// This is the live list, so changes made through it reach the group.
		return series;
	}


	/**
	 * @return the listeners
	 */
	public List getListeners() {
		return listeners;
	}
	
	
	
}
