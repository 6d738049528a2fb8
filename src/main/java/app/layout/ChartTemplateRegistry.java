/*
 * Keeps named chart templates under an identifier. Names are trimmed and upper-cased before every
 * store and lookup, so lookups ignore case and surrounding spaces, and a LinkedHashMap keeps
 * templates in the order they were first added. A default template can be chosen by name.
 */
package app.layout;

import app.chart.SeriesBuilder;
import app.chart2.ChartSeries;
import app.model.Identifier;
import app.model.Identifiable;
import chart.Chart;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class ChartTemplateRegistry implements Identifiable {
    
    private String defaultName;
    private HashMap templates;
    private Identifier identifier;
    
    /**
     * A null identifier is rejected, so getIdentifier never returns null.
     */
    public ChartTemplateRegistry(Identifier identifier) {
        templates = new LinkedHashMap();
        if(identifier == null) {
            throw new IllegalArgumentException("Null identifier argument.");
        } else {
            this.identifier = identifier;
        }
    }
    
    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    public void putTemplate(String name, Chart template) {
        if(name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty chart template name.");
        }
        // Storing under a name that normalizes to an existing key replaces that template but keeps
        // its original position.
        templates.put(name.trim().toUpperCase(), template);
    }
    
    public boolean hasTemplate(String name) {
        return templates.containsKey(name.trim().toUpperCase());
    }
    
    /**
     * Builds a line chart for the series, takes the series identifier, and stores the chart under
     * the given name; a blank name makes putTemplate throw after the chart has been built.
     */
    public Chart createTemplate(ChartSeries series, String name) {
        Chart newChart = SeriesBuilder
                .createChartFor(series);
        SeriesBuilder
                .addLineSeries(newChart, series, null, false);
        newChart.setIdentifier(series.getIdentifier());
        newChart.setName(name);
        putTemplate(name, newChart);
        return newChart;
    }
    
    /**
     * Returns null when no default name is set, or when the name matches no template.
     */
    public Chart getDefaultTemplate() {
        if(defaultName == null || defaultName.trim().isEmpty()) {
            return null;
        }
        return getTemplate(defaultName);
    }
    
    public String getDefaultName() {
        return defaultName;
    }
    
    public Chart getTemplate(String name) {
        return (Chart) templates.get(name.trim().toUpperCase());
    }
    
    /**
     * Names are returned in their stored form, so a template added as " Daily " is listed as
     * "DAILY".
     */
    public String[] getTemplateNames() {
        Set<String> keySet = templates.keySet();
        return keySet.toArray(new String[keySet.size()]);
    }
    
    public Chart[] getTemplates() {
        Collection values = templates.values();
        return (Chart[]) values.toArray(new Chart[values.size()]);
    }
    
    public void setDefaultName(String name) {
        defaultName = name;
    }
    
}
