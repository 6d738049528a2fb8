/*
 * Saves charts to XML and rebuilds them from it. Each chart element holds window elements for
 * plots, each window holds value-axis elements for series collections, and each of these holds
 * data groups, which go through the AbstractDataCodec, and drawings, which go through the
 * DrawingCodec; a domain-axis element carries the x scale and viewport. Chart and scale classes
 * are found through registries keyed by upper-cased names that come from sample instances.
 * Attribute names written by writeCharts are the ones readCharts expects.
 */
package app.layout;

import app.chart.ChartDefaults;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.model.Identifier;
import app.model.IdentifierListIo;
import app.xml.XmlWriter;
import chart.Chart;
import chart.MathChart;
import chart.TimeSeriesChart;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import charting.ChartDecoration;
import graph.geometry.Range;
import graph.scale.Scale;
import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.components.axis.ScaledAxisRenderer;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import view.Viewport;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChartSerializer {
    
    /**
     * Maps upper-cased chart type names to chart classes; only MathChart and TimeSeriesChart are
     * registered by the constructor.
     */
    private Hashtable chartTypes;
    /**
     * Maps upper-cased scale names to scale classes, used for both the y scale of each value axis
     * and the x scale of the domain axis.
     */
    private Hashtable scaleTypes;
    private AbstractDataCodec entityCodec;
    private DrawingCodec drawingCodec;
    
    /**
     * Registration creates instances, so a default class that cannot be created makes the
     * constructor itself throw.
     */
    public ChartSerializer(AbstractDataCodec entityCodec, DrawingCodec drawingCodec)
            throws IllegalAccessException, InstantiationException {
        chartTypes = new Hashtable();
        scaleTypes = new Hashtable();
        this.entityCodec = entityCodec;
        this.drawingCodec = drawingCodec;
        for(Class scaleType : ChartDefaults.toolClasses) {
            registerScaleType(scaleType);
        }
        registerChartType(MathChart.class);
        registerChartType(TimeSeriesChart.class);
    }

    public AbstractDataCodec getEntityCodec() {
        return entityCodec;
    }
    
    /**
     * An unknown chart type or a missing or unregistered domain axis throws out of the whole call,
     * so no charts are returned; problems inside a window or axis are only printed and that part
     * is skipped.
     */
    public Chart[] readCharts(Element element)
            throws IllegalAccessException, InstantiationException {
        List<Element> elements = XmlWriter.getChildElements(element, "chart");
        Chart[] charts = new Chart[elements.size()];
        for(int i = 0; i < charts.length; i++) {
        Element chartElement = elements.get(i);
        String type = chartElement.getAttribute("type").trim().toUpperCase();
        Identifier id = IdentifierListIo.readIdentifier(chartElement);
        if (chartTypes.containsKey(type)) {
          charts[i] = (Chart) ((Class) chartTypes.get(type)).newInstance();
          charts[i].setIdentifier(id);
          charts[i].setName(chartElement.getAttribute("name"));
          // Default plots from the new chart are removed so that only the saved windows remain, in
          // saved order.
          charts[i].getPlots().clear();
          for (Element windowElement : (List<Element>) XmlWriter.getChildElements(chartElement, "window")) {
            try {
              ChartPlot newPlot = new ChartPlot();
              // A missing or non-numeric height throws before the plot is added, so that whole
              // window is dropped.
              newPlot.getMarkerLayer().setWeight(Double.parseDouble(windowElement.getAttribute("height")));
              charts[i].addPlot(newPlot);
              for (Element axisElement : (List<Element>) XmlWriter.getChildElements(windowElement, "value-axis")) {
                try {
                  SeriesCollection newSeries = new SeriesCollection();
                  ScaledAxisRenderer axisRenderer = new ScaledAxisRenderer();
                  // An unregistered y-scale reaches the throw below, which the surrounding catch
                  // prints, so only that axis is left out.
                  String scaleName = axisElement.getAttribute("y-scale").trim().toUpperCase();
                  if (scaleTypes.containsKey(scaleName)) {
                    Scale axisScale = (Scale) ((Class) scaleTypes.get(scaleName)).newInstance();
                    // The y viewport is restored only when both bounds are present; otherwise the
                    // collection keeps its default range.
                    if (axisElement.hasAttribute("viewport-min") && 
                    axisElement.hasAttribute("viewport-max")) {
                      double min = Double.parseDouble(axisElement.getAttribute("viewport-min"));
                      double max = Double.parseDouble(axisElement.getAttribute("viewport-max"));
                      newSeries.getRange().setRangeY(new Range(min, max));
                    }
                    newSeries.getRange().setScaleY(axisScale);
                    // The activated attribute maps to highlighted and auto-scale maps to visible,
                    // matching writeCharts; a missing attribute reads as false.
                    newSeries.setHighlighted(Boolean.valueOf(axisElement.getAttribute("activated")));
                    newSeries.setVisible(Boolean.valueOf(axisElement.getAttribute("auto-scale")));
                    axisRenderer.setLabel(axisElement.getAttribute("label"));
                    newPlot.addSeriesWithAxis(newSeries, axisRenderer);
                    try {
                      List<Element> drawingElements = XmlWriter.getChildElements(axisElement, "drawing-collection");
                      // Only the first drawing-collection is read; if there is none, get(0)
                      // throws, the error is printed and the axis simply has no drawings.
                      Element drawingElement = (Element) drawingElements.get(0);
                      ChartDrawing[] drawings = drawingCodec.readDrawings(drawingElement);
                      for (ChartDrawing drawing : drawings) {
                        if (drawing == null)
                          continue;
                        newSeries.getElements().addElement(drawing);
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    try {
                      SeriesGroup[] groups = entityCodec.readDataGroups(axisElement);
                      for (SeriesGroup group : groups) {
                        newSeries.addGroup(group);
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    // Skips the unregistered-scale throw once the axis has been fully built.
                    continue;
                  }
                  throw new IllegalArgumentException("Scale type '" + scaleName + "' is not registered.");
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          AxisComponent axis = (AxisComponent) charts[i].getAxis();
          // A domain-axis element is required; without one, get(0) throws and ends the whole read.
          Element domainAxLs = (Element) XmlWriter.getChildElements(chartElement, "domain-axis").get(0);
          String xScaleName = domainAxLs.getAttribute("x-scale").trim().toUpperCase();
          if (!scaleTypes.containsKey(xScaleName))
            throw new IllegalArgumentException("Scale type '" + xScaleName + "' is not registered."); 
          Scale xScale = (Scale) ((Class) scaleTypes.get(xScaleName)).newInstance();
          charts[i].getModel().setXScale(xScale);
          Viewport viewport = charts[i].getModel().getViewport();
          // Bounds are set only when the chart model has a viewport and both attributes exist, so
          // a partial pair is ignored.
          if (viewport != null && domainAxLs.hasAttribute("viewport-min") && 
            domainAxLs.hasAttribute("viewport-max")) {
            viewport.getRange().setBounds(
                Double.parseDouble(domainAxLs.getAttribute("viewport-min")), 
                Double.parseDouble(domainAxLs.getAttribute("viewport-max")));
          }
          axis.setLabel(domainAxLs.getAttribute("label"));
          continue;
        } 
        throw new IllegalArgumentException("Chart type '" + type + "' is not registered.");
      } 
      return charts;
    }
    
    /**
     * Registering a class whose instance reports an existing name replaces the earlier class for
     * that name.
     */
    public void registerChartType(Class chartType) throws IllegalAccessException, InstantiationException {
        Chart tempChart = (Chart)chartType.newInstance();
        chartTypes.put(tempChart.getChartTypeName().trim().toUpperCase(), chartType);
    }

    public void registerScaleType(Class scaleType) throws IllegalAccessException, InstantiationException {
        Scale tempScale = (Scale)scaleType.newInstance();
        scaleTypes.put(tempScale.getName().trim().toUpperCase(), scaleType);
    }
    
    public void writeCharts(Element element, Chart... charts) {
        Document dom = element.getOwnerDocument();
        for (Chart chart : charts) {
            Element chartElement = (Element) element.appendChild(dom.createElement("chart"));
            chartElement.setAttribute("type", chart.getChartTypeName());
            chartElement.setAttribute("name", chart.getName());
            Identifier chartId = chart.getIdentifier();
            // A chart without an identifier gets a random one, which is written to XML but not set
            // on the chart itself.
            if(chartId == null) chartId = Identifier.random(true);
            IdentifierListIo.writeIdentifier(chartElement, chartId);
            for (Object buff : chart.getPlots()) {
                ChartPlot plot = (ChartPlot) buff;
                Element windowElement = (Element) chartElement.appendChild(dom.createElement("window"));
                windowElement.setAttribute("height", Double.toString(plot.getMarkerLayer().getWeight()));
                for (Object buff1 : plot.getBindings()) {
                    AxisBinding binding = (AxisBinding) buff1;
                    Element axisElement = (Element) windowElement.appendChild(dom.createElement("value-axis"));
                    SeriesCollection series = binding.getSeries();
                    AxisComponent axis = binding.getAxis();
                    axisElement.setAttribute("y-scale", series.getRange().getScaleY().getName());
                    axisElement.setAttribute("auto-scale", Boolean.toString(series.isVisible()));
                    axisElement.setAttribute("activated", Boolean.toString(series.isHighlighted()));
                    // A null label is written as an empty string, which reads back as an empty
                    // label rather than null.
                    axisElement.setAttribute("label", (axis.getLabel() == null) ? "" : axis.getLabel());
                    // Both bounds are written together, because the reader restores the range only
                    // when both attributes are present.
                    if (series.getRange().getRangeY() != null) {
                        axisElement.setAttribute("viewport-min", Double.toString((series.getRange().getRangeY()).min));
                        axisElement.setAttribute("viewport-max", Double.toString((series.getRange().getRangeY()).max));
                    }
                    for (Object buff2 : series.getGroups())
                        entityCodec.writeDataGroups(axisElement, (SeriesGroup) buff2);
                    // The drawing-collection is always written, even when empty, so the reader's
                    // lookup of the first collection succeeds for files written here.
                    Element drawingElement = (Element) axisElement.appendChild(dom.createElement("drawing-collection"));
                    for (ChartDecoration buff2 : (List<ChartDecoration>) series.getElements().getElements()) {
                        if (buff2 instanceof ChartDrawing)
                            drawingCodec.writeDrawings(drawingElement, (ChartDrawing) buff2);
                    }
                }
            }
            Element domain = (Element) chartElement.appendChild(dom.createElement("domain-axis"));
            Viewport viewport = chart.getModel().getViewport();
            AxisComponent axis = (AxisComponent) chart.getAxis();
            domain.setAttribute("x-scale", chart.getModel().getXScale().getName());
            domain.setAttribute("label", (axis.getLabel() == null) ? "" : axis.getLabel());
            // Viewport bounds are left out when the model has no viewport or no range, and the
            // reader then keeps the chart's default viewport.
            if (viewport != null && 
                viewport.getRange() != null) {
                domain.setAttribute("viewport-min", Double.toString((viewport.getRange()).min));
                domain.setAttribute("viewport-max", Double.toString((viewport.getRange()).max));
            } 
        } 
    }
    
}
