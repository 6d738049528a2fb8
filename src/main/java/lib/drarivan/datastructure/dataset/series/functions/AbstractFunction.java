/*
 * Groups one indicator's plotted outputs under a single series group, keyed by a trimmed,
 * upper-cased name, and keeps background range and value markers in a separate element list.
 * Subclasses add parameters, plots and markers during setup, then restyle plots by label through
 * configurePlot or addStyledPlot. clear() and clearItems() reset that state so it can be rebuilt.
 * The static helpers walk a chart's plots, their axis bindings and each binding's series groups,
 * either to collect every AbstractSeriesFunction found or to strip all of them out in place.
 */
package lib.drarivan.datastructure.dataset.series.functions;

import chart.Chart;
import charting.ChartDecoration;
import chart.series.ElementList;
import chart.series.SeriesGroup;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import lib.drarivan.datastructure.datatype.DataType;
import app.chart3.RangeMarker;
import app.chart3.ValueLine;
import app.model.Identifier;
import app.params.Parameter;
import app.chart2.SeriesBase;
import chart.renderer.PlotRenderer;
import chart.renderer.Renderer;
import chart.renderer.AreaRenderer;
import chart.renderer.BarRenderer;
import chart.renderer.DotRenderer;
import chart.renderer.LineRenderer;
import chart.renderer.SpikeRenderer;
import chart.renderer.StepRenderer;
import app.style.Color2;
import app.style.Stroke;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for series functions that are drawn as plots.
 */
public abstract class AbstractFunction extends SeriesGroup implements SeriesFunction{
	public static enum PlotStyle {
	    Line, Bar, Dot, Area, Spike, Step
	}
	/**
	 * Keys are names after trim and upper-casing, so " rsi" and "RSI" share one entry; each value
	 * is the SeriesBase that was also added as a series of this group.
	 */
	private Map plots = new Hashtable(); // <String, SeriesBase>
	private ElementList auxItems = new ElementList();
	/**
	 * Background range bands and value lines from addRangeMarker and addValueMarker; clearItems
	 * empties it and clear() also calls clearItems.
	 */
	private ElementList markers = new ElementList();
	protected String parameterLabel = setParameterName("P", "Parameter");
	private boolean  overlay;
	protected Identifier info = null;
	// internal colors 
	protected Color2 redColor    = Color2.fromHex("#D32F2F");
	protected Color2 greenColor  = Color2.fromHex("#388E3C");
	protected Color2 indigoColor = Color2.fromHex("#303F9F");
	protected Color2 silverColor = Color2.fromHex("#C0C0C0");
	protected Color2 orangeColor = Color2.fromHex("#F57C00");
	/**
	 * Scans plots in order, then each plot's bindings, then each binding's groups, so the result
	 * keeps that nesting order; a chart with no plots gives an empty list.
	 */
	public static List collectFunctions(Chart chart) {
		List functions = new ArrayList();
		List plots = chart.getPlots();
		for(int i = 0; i < plots.size(); i++) {
			ChartPlot plot = (ChartPlot)plots.get(i);
			
			Iterator iterator = plot.getBindings().iterator();
			while(iterator.hasNext()) {
	 
			    AxisBinding binding = (AxisBinding)iterator.next();
				List series = binding.getSeries().getGroups();
				for(int s = 0; s < series.size(); s++ ) {
					SeriesGroup plotData = (SeriesGroup)series.get(s);
					if(plotData instanceof AbstractSeriesFunction) {
						functions.add((AbstractSeriesFunction)plotData);
					}
				}
			
			}
		}
		return functions;
	}
	/**
	 * Removes through the group iterator rather than by index, so the scan goes on past each
	 * removal without skipping the group that moves into its place.
	 */
	public static void removeFunctions(Chart chart) {
		List plots = chart.getPlots();
		for(int i = 0; i < plots.size(); i++) {
			ChartPlot plot = (ChartPlot)plots.get(i);
			
			List r = plot.getBindings();
			for(int i1 = 0; i1 < r.size(); i1++) {
				AxisBinding binding = (AxisBinding)r.get(i1);
				Iterator series = binding.getSeries().getGroups().iterator();
				while(series.hasNext()) {
					SeriesGroup plotData = (SeriesGroup)series.next();
					if(plotData instanceof AbstractSeriesFunction) {
						series.remove();
					}
				}
			}
		}
	}
	@Override
	public boolean isEmpty() {
		return overlay;
	}
	@Override
	public Identifier getIdentifier() {
		return info;
	}	  	
    @Override
    public Parameter[] getAllParameters() {
    		return super.getAllParameters();
    }
    protected void onStartDate(Date date) {
    	
    }
    protected void onEndDate(Date date) {
    	
    }
    /**
     * Normalizes exactly as addPlot does, so any spacing or case of a registered name finds it; an
     * unknown name gives null, and a null label throws NullPointerException at trim.
     */
    protected SeriesBase findPlot(String label) {
    		String key = label.trim().toUpperCase();
    		return (SeriesBase)plots.get(key);
    }
    public Map getPlots() {
    	return plots;
    }
   	/**
   	 * Shorthand that always uses blue.
   	 */
   	public void addRange(double min, double max) {
   		addRangeMarker(min, max, Color2.BLUE);
	}
	/**
	 * The band spans min to max on the range axis and sits in the background, behind the plotted
	 * series.
	 */
	public void addRangeMarker(double min, double max, Color2 c) {
    		RangeMarker min1 = new RangeMarker(min, max, RangeMarker.MarkerAxis.RANGE);		
		min1.setPlacement(ChartDecoration.Placement.BACKGROUND);
		min1.setColor(c);
		markers.addElement(min1);
    }
    public void addValue(double min) {
    		addValueMarker(min, Color2.BLUE);
    }
    /**
     * Draws one horizontal line at the given value on the range axis, also in the background.
     */
    public void addValueMarker(double min, Color2 c) {
    		ValueLine min1 = new ValueLine(min, ChartDecoration.Attributes2.AxisType.Range);
    		min1.setPlacement(ChartDecoration.Placement.BACKGROUND);
    		min1.setColor(c);
    		markers.addElement(min1);
    }
    /**
     * The first argument becomes "P:" plus the key, so "Period" is passed as "P:Period", and the
     * plain key follows it.
     */
    public Parameter addParameter(String key, DataType type, Object initialValue) {
		return super.addParameter("P:"+ key, key, type, initialValue);
    }
    public Parameter addChoiceParameter(String key, DataType type, Object initialValue, Object[] options) {
			return super.addParameter("P:"+ key, key, type, initialValue, options);
    }
	protected void clearItems() {
        markers.getElements().clear();
        auxItems.getElements().clear();
	}
    /**
     * A name that is already registered, after normalization, is ignored, so the first plot stays
     * and is never added as a series twice.
     */
    public void addPlot(String name, SeriesBase plot) {
    		String key = name.trim().toUpperCase();
     		if(plots.get(key) == null) {
    			plots.put(key, plot);
    			addSeries(plot);
    		}
    }
    /**
     * Does nothing for an unregistered label; each null argument leaves that attribute of the plot
     * as it was.
     */
    public void configurePlot(String label, PlotRenderer renderer, Color2 c, Stroke s) {
	    	SeriesBase plot = findPlot(label);
	    	if(plot == null) return;
	    	if(renderer != null)	plot.setChartStyle(renderer);
	    	if(c 		!= null)    plot.setColor(c);
	    	if(s		!= null)	plot.setStyle(s);
    }
    /**
     * Line keeps the default LineRenderer, as does any style the switch does not list; a null
     * style throws NullPointerException at the switch.
     */
    public void addStyledPlot(String label, PlotStyle style, Color2 c, Stroke stroke) {
		    Renderer renderer = new LineRenderer(); // default
	    	switch (style) {
		        case Bar:   renderer = new BarRenderer(); break;
		        case Dot:   renderer = new DotRenderer(); break;
		        case Area:  renderer = new AreaRenderer(); break;
		        case Spike: renderer = new SpikeRenderer(); break;
		        case Step:  renderer = new StepRenderer(); break;
	    	}
	    	configurePlot(label, renderer, c, stroke);
    }   
    /**
     * The identifier is built from the name, the inherited groupName and the label; the marker and
     * auxiliary lists are then registered as listeners of this group.
     */
    public AbstractFunction(String name, String label, boolean overlay) {
    		super("Function");
        	this.info = new Identifier(name, groupName, label);
        	this.overlay = overlay;   
        	addListener(markers); 
        	addListener(auxItems);    
    }
    /**
     * Emptying the plot map as well as the series means a later addPlot with a name used before
     * registers again instead of being ignored.
     */
    protected void clear() {   
        super.getSeries().clear();
        plots.clear();
        clearItems();
    }   
}
