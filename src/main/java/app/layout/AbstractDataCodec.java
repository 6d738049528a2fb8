/*
 * Turns chart series and series groups into XML elements and back. It keeps two registries that
 * map upper-cased names to classes, filled by creating a throwaway instance of each default class
 * and asking it for its name. Reading looks the type and style attributes up in these registries
 * to create each series. Subclasses supply the per-series data payload through readEntityData and
 * writeEntityData. Drawing collections inside groups are handed to the shared DrawingCodec.
 */
package app.layout;

import app.chart.ChartDefaults;
import app.chart2.SeriesBase;
import app.style.Color2;
import app.style.Stroke;
import app.xml.XmlWriter;
import chart.renderer.LineRenderer;
import chart.series.ChartSeries;
import chart.series.ElementList;
import chart.series.SeriesData;
import chart.series.SeriesGroup;
import charting.ChartDecoration;
import converter.ColorConverter;
import converter.StrokeConverter;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import chart.renderer.PlotRenderer;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractDataCodec {
    
    /**
     * Keys are trimmed, upper-cased renderer names, and values are renderer classes that are
     * created fresh for each series read.
     */
    private Hashtable rendererTypes;
    /**
     * Keys are trimmed, upper-cased series type names, and values are ChartSeries classes.
     */
    private Hashtable entityTypes;
    private DrawingCodec drawingCodec;

    public AbstractDataCodec(DrawingCodec drawingCodec) {
        rendererTypes = new Hashtable();
        entityTypes = new Hashtable();
        this.drawingCodec = drawingCodec;
        // Renderers come from four default class lists, while series types come from
        // drawingClasses; a class whose instance reports an already used name replaces the earlier
        // entry.
        for(Class buff : ChartDefaults.regionClasses) {
            registerRendererType(buff);
        }
        for(Class buff : ChartDefaults.renderClasses) {
            registerRendererType(buff);
        }
        for(Class buff : ChartDefaults.pairedClasses) {
            registerRendererType(buff);
        }
        for(Class buff : ChartDefaults.dotClasses) {
            registerRendererType(buff);
        }
        for(Class buff : ChartDefaults.drawingClasses) {
            registerEntityType(buff);
        }
    }
    
    protected abstract SeriesData readEntityData(Element element);
    
    protected abstract void writeEntityData(Element element, SeriesData data);

    /**
     * The returned array has one slot per data-entity child, in document order; a slot stays null
     * when the subclass returns no data or when creating or configuring the series throws, because
     * each failure is only printed.
     */
    public synchronized ChartSeries[] readDataEntities(Element element) {
        List<Element> elements = XmlWriter.getChildElements(element, "data-entity");
        ChartSeries[] entities = new ChartSeries[elements.size()];
        for (int i = 0; i < entities.length; i++) {
            try {
                Element entityElement = elements.get(i);
                SeriesData data = readEntityData(entityElement);
                String type = entityElement.getAttribute("type").trim().toUpperCase();
                String style = entityElement.getAttribute("style").trim().toUpperCase();
                // An unknown style or type is registered on the spot with a fallback class, so the
                // warning is printed only once per name and later reads reuse that fallback.
                if (!rendererTypes.containsKey(style)) {
                    System.out.println("WARNING: Renderer type '" + style + "' is not registered."); 
                    rendererTypes.put(style, LineRenderer.class);
                } 
                if (!entityTypes.containsKey(type)) {
                    System.out.println("WARNING: Data entity type '" + type + "' is not registered."); 
                    entityTypes.put(type, SeriesBase.class);
                }
                // The fallback registration above has already happened, so it persists even when
                // this entity is skipped.
                if (data == null)
                    continue; 
                ChartSeries entity = (ChartSeries) ((Class) entityTypes.get(type)).newInstance();
                entity.setChartStyle((PlotRenderer) ((Class) rendererTypes.get(style)).newInstance());
                entity.setStyle((Stroke) new StrokeConverter().parseValue(entityElement.getAttribute("stroke")));
                entity.setColor((Color2) new ColorConverter().parseValue(entityElement.getAttribute("color")));
                entity.setSeriesData(data);
                entities[i] = entity;
            } catch (Exception e) {
                e.printStackTrace();
            } 
        } 
        return entities;
    }
    
    /**
     * Each data-group child becomes one SeriesGroup that holds the series read from its own
     * data-entity children.
     */
    public synchronized SeriesGroup[] readDataGroups(Element element)
            throws IllegalAccessException, InstantiationException {
        List<Element> elements = XmlWriter.getChildElements(element, "data-group");
        SeriesGroup[] groups = new SeriesGroup[elements.size()];
        for (int i = 0; i < groups.length; i++) {
        groups[i] = new SeriesGroup();
        Element entityElement = elements.get(i);
        ChartSeries[] entities = readDataEntities(entityElement);
        for (ChartSeries entity : entities)
          groups[i].addSeries(entity); 
        // Every drawing-collection becomes a separate ElementList listener, and its null drawings
        // are left out; a collection with no usable drawings adds no listener at all.
        List<Element> drawingElements = XmlWriter.getChildElements(entityElement, "drawing-collection");
        for (Element drawingElement : drawingElements) {
          ChartDrawing[] drawings = drawingCodec.readDrawings(drawingElement);
          ElementList newListener = new ElementList();
          for (ChartDrawing drawing : drawings) {
            if (drawing == null)
              continue; 
            newListener.addElement(drawing);
          } 
          if (newListener.getElements().isEmpty())
            continue; 
          groups[i].addListener(newListener);
        } 
      } 
      return groups;
    }
    
    /**
     * The class needs a public no-argument constructor; if creating the instance fails, the error
     * is printed and nothing is registered.
     */
    public void registerEntityType(Class entityType) {
        try {
            ChartSeries tempEntity = (ChartSeries)entityType.newInstance();
            entityTypes.put(tempEntity.getSeriesType().trim().toUpperCase(), entityType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void registerRendererType(Class rendererType) {
        try {
            PlotRenderer tempRenderer = (PlotRenderer)rendererType.newInstance();
            rendererTypes.put(tempRenderer.getName().trim().toUpperCase(), rendererType);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * Writes the same four attributes that readDataEntities reads back, then lets the subclass add
     * the data payload inside the new element.
     */
    protected synchronized void writeDataEntity(Element element, ChartSeries entity) {
        Document dom = element.getOwnerDocument();
        Element entityElement = (Element) element.appendChild(dom.createElement("data-entity"));
        entityElement.setAttribute("type", entity.getSeriesType());
        entityElement.setAttribute("style", entity.getChartStyle().getName());
        entityElement.setAttribute("color", (new ColorConverter()).serializeValue(entity.getColor()));
        entityElement.setAttribute("stroke", (new StrokeConverter()).serializeValue(entity.getStyle()));
        writeEntityData(entityElement, entity.getData());
    }
    
    public synchronized void writeDataGroups(Element element, SeriesGroup... groups) {
        for (SeriesGroup group : groups) {
            Document dom = element.getOwnerDocument();
            Element entityElement = (Element) element.appendChild(dom.createElement("data-group"));
            for (ChartSeries entity : (Iterable<ChartSeries>) group.getSeries()) {
                writeDataEntity(entityElement, entity);
            }
            // Without a DrawingCodec the group keeps only its series, so reading it back gives a
            // group with no drawing listeners.
            if (drawingCodec == null)
                continue; 
            for (ElementList listener : (Iterable<ElementList>) group.getListeners()) {
                if (listener.getElements().isEmpty())
                    continue; 
                // Empty listeners were skipped above, so each collection written here holds at
                // least one element, though decorations that are not ChartDrawing add nothing to
                // it.
                Element drawingElement = (Element) entityElement.appendChild(element.getOwnerDocument().createElement("drawing-collection"));
                for (ChartDecoration buff : (Iterable<ChartDecoration>) listener.getElements()) {
                    if (buff instanceof ChartDrawing) {
                        drawingCodec.writeDrawings(drawingElement, new ChartDrawing[] { (ChartDrawing)buff });
                    }
                } 
            } 
        } 
    }
        
}
