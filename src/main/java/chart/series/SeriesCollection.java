package chart.series;

import app.model.Identifier;
import graph.geometry.ClampedRect;
import graph.geometry.ScalePair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collection of data series. Contains arbitrary number of SeriesGroups. 
 * 
 */
public class SeriesCollection {

	private List<SeriesGroup>  groups;
	private ElementList        elements;
	private ScalePair          range;
	private ClampedRect        tolerance;
	private boolean            highlighted;
	private boolean            visible;


	public SeriesCollection() {
		this.groups    		= new CopyOnWriteArrayList<>();
		this.elements  		= new ElementList();
		this.tolerance 		= new ClampedRect(0.01);
		this.range     		= new ScalePair();
		this.highlighted     = false;
		this.visible         = true;
	}

	/**
	 * Names are compared case-insensitively against every series already in the collection. The
	 * first clash throws, so this never returns false. Duplicates within group2 itself are not
	 * checked. A filtered subset is compared by its source's name.
	 */
	private boolean validateUnique(SeriesGroup group2) {
		boolean r = true;
		for (SeriesGroup g : groups) {
			for (ChartSeries s1 : (List<ChartSeries>)g.getSeries()) {
				for (ChartSeries s2 : (List<ChartSeries>) group2.getSeries()) {
					String d = s2.getData().getName2();
					
					if (!s1.getData().getName2().equalsIgnoreCase(d)) continue;
					else throw new IllegalArgumentException("Duplicate series found: " + d);
				}
			}
		}
		return r;
	}
	/**
	 * Add a new series group.	
	 * @param group the group to add
	 */
	public void addGroup(SeriesGroup group) {
		// The group is either added or the exception propagates, leaving the collection unchanged.
		if (validateUnique(group)) groups.add(group);
	}


	/**
	 * @return the groups
	 */
	public List getGroups() {
		return groups;
	}

	/**
	 * @return the tolerance
	 */
	public ClampedRect getTolerance() {
		return tolerance;
	}

	/**
	 * @return the elements
	 */
	public ElementList getElements() {
		return elements;
	}

	/**
	 * @param id a series id
	 * @return A series if it is found in one of the groups, otherwise NULL
	 */
	public SeriesData findSeriesByKey(Identifier id) {
		SeriesData r = null;
		if (id != null) {
			// Stops at the first match in group order. A null id returns null without scanning.
			groups: for (SeriesGroup g : (List<SeriesGroup>) getGroups()) {
				for (ChartSeries s : (List<ChartSeries>) g.getSeries()) {
					SeriesData d = s.getData();
					if (d.getIdentifier().equals(id)) {
						r = d;
						break groups;
					}
				}
			}
		}
		return r;	
	}
	
	

	/**
	 * @return the range
	 */
	public ScalePair getRange() {
		return range;
	}

	/**
	 * @return the highlighted
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param highlighted the highlighted to set
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		// Only the first series of the first group names the collection; "-" when that group or
		// the collection is empty.
		if (groups.size() == 0 || groups.get(0).getSeries().size() == 0) return "-";
		else return ((ChartSeries) groups.get(0).getSeries().get(0)).getData().getName2();
		
	}
	
	
}
