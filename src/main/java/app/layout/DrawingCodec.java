/*
 * Writes chart drawings to XML and reads them back, including nested child drawings that are
 * stored recursively under a components element. Drawing classes are found through a registry
 * keyed by the upper-cased name reported by a sample instance. Each drawing's handle points,
 * optional series identifier, parameter sets, color, stroke and font are stored as attributes or
 * child elements, with the converters and ParameterXml turning values into strings and back.
 */
package app.layout;

import app.chart.ChartDefaults;
import app.model.Identifier;
import app.params.ParameterSet;
import app.params.ParameterXml;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import app.xml.XmlWriter;
import converter.ColorConverter;
import converter.FontConverter;
import converter.StrokeConverter;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.DataContainer;
import lib.drarivan.chart2d.drawings.HandleList;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;

public class DrawingCodec {
    
    private Hashtable drawingTypes;
    /**
     * Reads and writes the drawing's parameter sets as child elements of the drawing element.
     */
    private ParameterXml entityCodec;
    private StrokeConverter strokeCodec;
    private ColorConverter colorCodec;
    private FontConverter fontCodec;
    
    /**
     * DataContainer and each class in three default lists are registered; any class that cannot be
     * created makes the constructor throw.
     */
    public DrawingCodec() throws IllegalAccessException, InstantiationException {
        drawingTypes = new Hashtable();
        entityCodec = new ParameterXml();
        strokeCodec = new StrokeConverter();
        colorCodec = new ColorConverter();
        fontCodec = new FontConverter();
        registerDrawingType(DataContainer.class);
        for (Class drawingType : ChartDefaults.patternClasses)
            registerDrawingType(drawingType); 
        for (Class drawingType : ChartDefaults.regressionClasses)
            registerDrawingType(drawingType); 
        for (Class drawingType : ChartDefaults.toolClassesExtra) {
            registerDrawingType(drawingType);
        }
    }

    /**
     * Returns one slot per drawing child, in document order; unknown types and drawings whose
     * components cannot be read leave their slot null.
     */
    public ChartDrawing[] readDrawings(Element element) throws IllegalAccessException, InstantiationException {
        List<Element> elements = XmlWriter.getChildElements(element, "drawing");
        ChartDrawing[] drawings = new ChartDrawing[elements.size()];
        for(int i = 0; i < drawings.length; i++) {
            Element drawingElement = elements.get(i);
            String fontString = drawingElement.getAttribute("font");
            String colorString = drawingElement.getAttribute("color");
            String strokeString = drawingElement.getAttribute("stroke");
            // The drawing type is read from the id attribute, which writeDrawings fills with the
            // drawing's name.
            String type = drawingElement.getAttribute("id").trim().toUpperCase();
            if(drawingTypes.containsKey(type)) {
                ChartDrawing newDrawing = 
                        (ChartDrawing) ((Class) drawingTypes.get(type)).newInstance();
                // The series link is optional, and a missing series-group attribute is read as an
                // empty string.
                if(drawingElement.hasAttribute("series-id")) {
                    String id = drawingElement.getAttribute("series-id");
                    String group = drawingElement.getAttribute("series-group");
                    newDrawing.setSeriesIdentifier(new Identifier(id, group));
                }
                // A path element is required; without one, get(0) throws out of this method and
                // aborts the whole read.
                Element pathElement = (Element) XmlWriter.getChildElements(drawingElement, "path").get(0);
                List<Element> pathElements = XmlWriter.getChildElements(pathElement, "point");
                HandleList handleList = new HandleList();
                for(Element handleElement : pathElements) {
                    handleList.addHandle(
                            Double.parseDouble(handleElement.getAttribute("x")),
                            Double.parseDouble(handleElement.getAttribute("y")));
                }
                ParameterSet[] sets = entityCodec.parseSets(drawingElement);
                newDrawing.setHandles(handleList);
                newDrawing.addSets(sets);
                newDrawing.setColor((Color2) colorCodec.parseValue(colorString));
                newDrawing.setStyle((Stroke) strokeCodec.parseValue(strokeString));
                newDrawing.setFont((Font) fontCodec.parseValue(fontString));
                // A missing components element, a failing child or any null child drops this
                // entire drawing, not just the bad child.
                try {
                    Element componentsElement = (Element) XmlWriter.getChildElements(drawingElement, "components").get(0);
                    ChartDrawing[] children = readDrawings(componentsElement);
                    // Existing children are removed first, so the drawing ends up holding only the
                    // children read from XML.
                    newDrawing.clearChildren();
                    for(ChartDrawing child : children) {
                        if(child != null) {
                            newDrawing.addChild(child);
                        } else {
                            throw new Exception("Null drawing-component argument.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    drawings[i] = null;
                    continue;
                }
                drawings[i] = newDrawing;
            } else {
                Throwable t = 
                        new Throwable("Drawing type '" + type + "' is not registered.");
                t.printStackTrace();
            }
        }
        return drawings;
    }
    
    /**
     * The name key is trimmed and upper-cased, and a later class reporting the same name replaces
     * the earlier one.
     */
    public void registerDrawingType(Class drawingType) throws IllegalAccessException, InstantiationException {
        ChartDrawing tempDrawing = (ChartDrawing)drawingType.newInstance();
        drawingTypes.put(tempDrawing.getName().trim().toUpperCase(), drawingType);
    }

    /**
     * Each drawing becomes a drawing element with its attributes, a path of points, its parameter
     * sets and a components element holding its children, written by recursive calls.
     */
    public void writeDrawings(Element element, ChartDrawing... drawings) {
        for(ChartDrawing drawing : drawings) {
          Identifier id = drawing.getSeriesIdentifier();
          Element drawingElement = (Element) element.appendChild(element.getOwnerDocument().createElement("drawing"));
          drawingElement.setAttribute("id", drawing.getName());
          drawingElement.setAttribute("font", fontCodec.serializeValue(drawing.getFont()));
          drawingElement.setAttribute("color", colorCodec.serializeValue(drawing.getColor()));
          drawingElement.setAttribute("stroke", strokeCodec.serializeValue(drawing.getStyle()));
          // Both series attributes are written only when an identifier exists, matching the
          // reader, which checks for series-id.
          if(id != null) drawingElement.setAttribute("series-id", id.getId());
          if(id != null) drawingElement.setAttribute("series-group", id.getGroup());
          Element pathElement = (Element) drawingElement.appendChild(
                  element.getOwnerDocument().createElement("path"));
          for(int i = 0; i < drawing.getHandleList().size(); i++) {
            Element handleElement = (Element) pathElement.appendChild(
                  element.getOwnerDocument().createElement("point"));
            handleElement.setAttribute("x", 
                    Double.toString(drawing.getHandleList().getHandle(i).getX()));
            handleElement.setAttribute("y", 
                    Double.toString(drawing.getHandleList().getHandle(i).getY()));
          }
          entityCodec.writeSets(drawingElement, drawing.getSets());
          // The components element is always written, even with no children, because readDrawings
          // drops any drawing that lacks one.
          Element componentsElement = (Element) drawingElement.appendChild(
                  element.getOwnerDocument().createElement("components"));
          for(int i = 0; i < drawing.childCount(); i++) {
            writeDrawings(componentsElement, drawing.getChild(i));
          }
        }
    }
    
}
