package chart.series;

import charting.ChartDecoration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A copy-on-write list keeps insertion order and lets callers iterate the returned live list while
 * elements are added.
 */
public class ElementList {
	private List<ChartDecoration>       items;

	public ElementList() {
		items  = new CopyOnWriteArrayList<>();
	}

	/**
	 * Add a decorative element.
	 * @param decor The element to add
	 */
	public void addElement(ChartDecoration decor) {
		items.add(decor);
	}

	/**
	 * @return A list of elements
	 */
	public List getElements() {
		return items;
	}

}
