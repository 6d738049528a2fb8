/*
 * Builds one chart drawing per mouse gesture, of the class given to the constructor. A press
 * records the model-space start point, picks a style source through findSelection, creates the
 * drawing and adds it to the style's elements. Each drag moves the drawing's second endpoint and
 * repaints. Release goes through cancelDrawing, which either drops an invalid drawing or records a
 * valid one for undo, then clears the shared state. paint uses the current drawing and the last
 * event and context to show a caption and the axis values under the pointer.
 */
package lib.drarivan.chart2d.charting.tools;

import app.chart.UndoManager;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.StyledDrawing;
import app.events2.ChartEventListener;
import app.events2.ChartMouseEvent;
import app.events2.ChartMouseEvent.MouseAction;
import app.model.Identifier;
import chart.Chart;
import chart.edit.DrawingAttachAction;
import chart.series.ChartSeries;
import chart.series.SeriesCollection;
import chart.series.SeriesGroup;
import graph.geometry.AxisMapping;
import lib.drarivan.chart2d.drawings.ChartDrawing;

import java.util.List;

public class DrawingTool extends ChartingTool {
  /**
   * Model-space press point set in onPressed; onDragged keeps it as the fixed first endpoint while
   * the second follows the pointer.
   */
  protected double pressX; // x in model coordinates
  protected double pressY; // y
  protected String label = "N/A";
  /**
   * The drawing built between press and release; while it is null, onDragged and cancelDrawing do
   * nothing.
   */
  protected ChartDrawing drawing = null;
  protected String drawingName = "";
  protected StyledDrawing selection = null;
  /**
   * Latest event and context are kept because paint receives only the canvas but must draw the
   * axis values at the pointer.
   */
  private ChartMouseEvent lastInput = null;
  private DrawingContext lastContext = null;
  /**
   * Must name a ChartDrawing subclass with an accessible no-argument constructor, since
   * createDrawing instantiates it reflectively.
   */
  protected Class drawingClass;

  @Override
  public void paint(ChartCanvas c2d) {
    // draw the result
    if (drawing != null) {
      String caption = drawing.getCaption();

      // Falls back to describe() when the drawing has no caption.
      paintText(c2d, lastContext, caption == null ? drawing.describe() : caption);
    }

    if (lastInput != null && lastContext != null) {
      // draw value at point
      paintAxisValues(
          c2d, lastContext, lastInput.getX(), lastInput.getY());
    }
  }

  /**
   * Default implementation. Subclasses may override.
   */
  @Override
  public String getToolName() {
    return getLabel();
  }

  @Override
  public void onMouseToolEvent(
      ChartMouseEvent.MouseAction a, ChartMouseEvent tme,
      DrawingContext context) {
    try {
      // These are stored before dispatch, so paint sees the latest pointer even if a handler
      // throws. Exceptions are printed rather than passed on, and actions other than the five
      // listed are ignored.
      lastInput = tme;
      lastContext = context;

      if (MouseAction.MOVED == a) {
        onMoved(tme, context);
      } else if (MouseAction.PRESSED == a) {
        onPressed(tme, context);
      } else if (MouseAction.DRAGGED == a) {
        onDragged(tme, context);
      } else if (MouseAction.RELEASED == a) {
        onReleased(tme, context);
      } else if (MouseAction.CLICKED == a) {
        onClicked(tme, context);
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  protected void cancelDrawing(DrawingContext context) {
    // push it on to the undo stack
    if (null != drawing) {
      // An invalid drawing is removed from the style's elements, where onPressed added it, and is
      // not recorded for undo.
      if (!drawing.isValid()) {
        // remove an invalid drawing from the chart
        context.getStyle().getElements().getElements().remove(
            drawing);
        System.out.println("[ ! ] Invalid path in drawing: " + drawing);
      }

      Chart chart = context.getContext();
      if (drawing.isValid()) {
        UndoManager ztact = chart.getZoomHandler();
        // A valid drawing has its dirty flag cleared and is wrapped in a DrawingAttachAction run
        // through the chart's UndoManager, so the attachment can be undone.
        drawing.clearDirty();
        ztact.doAction(
            new DrawingAttachAction(
                chart, drawing, context.getStyle()));
      }
      // Resets the gesture state, then asks the chart for the default cursor, for the cursor tool
      // to be reactivated and for the drawings to be repainted.
      drawing = null;
      selection = null;
      chart.notifyChartEvent(
          ChartEventListener.CursorRequest.DefaultMouseCursorRequested);
      chart.notifyChartEvent(
          ChartEventListener.CursorRequest.CursorToolActivationRequested);
      chart.setComponentTypes(
          Chart.ChartComponent.Drawings);
    }
  }

  public Class getDrawingClass() {
    return drawingClass;
  }

  protected ChartDrawing createDrawing() {
    try {
      // Returns null when instantiation fails, so callers must allow for a null drawing.
      return (ChartDrawing) drawingClass.newInstance();
    } catch (Exception x) {
      x.printStackTrace();
    }
    return null;
  }

  public String getLabel() {
    return label;
  }

  public void onClicked(
      ChartMouseEvent tme, DrawingContext context) {
  }

  public void onDragged(
      ChartMouseEvent me, DrawingContext context) {
    if (null != drawing) {
      drawing.markDirty();
      Chart chart = context.getContext();

      // style is never assigned, so the identifier is null whenever there is no selection series.
      Identifier style = null;
      app.chart2.ChartSeries series =
          selection == null ? null : selection.getModel().getSeries();

      AxisMapping bn = context.getBounds();
      double toX = bn.mapX(me.getX());
      double toY = bn.mapY(me.getY());
      // For example, a press at model (10, 5) and a drag to (14, 8) set endpoints (10, 5, 14, 8);
      // each later drag replaces only the second point.
      drawing.setEndpoints(pressX, pressY, toX, toY);

      drawing.setSeriesIdentifier(series != null ? series.getIdentifier() : style);
      drawing.paint(series, bn);
      chart.setComponentTypes(
          Chart.ChartComponent.Drawings,
          Chart.ChartComponent.ChartingTool);
    }
  }

  public void onMoved(ChartMouseEvent tme, DrawingContext context) {
  }

  protected void onPressed(
      ChartMouseEvent me, DrawingContext context) {
    Chart chart = context.getContext();
    AxisMapping bn = context.getBounds();
    pressX = bn.mapX(me.getX());
    pressY = bn.mapY(me.getY());

    // The hit test runs before the new drawing is created and added, so it cannot return that
    // drawing.
    selection = findSelection(me.getX(), me.getY(), context);
    drawing = createDrawing();
    ChartingTool.refreshDrawings(chart);
    // The drawing joins the style's elements at once so it is painted during the drag;
    // cancelDrawing removes it again if it ends up invalid.
    context.getStyle().getElements().addElement(drawing);

    chart.notifyChartEvent(
        ChartEventListener.CursorRequest.CrossHairMouseCursorRequested);

    chart.setComponentTypes(
        Chart.ChartComponent.Drawings,
        Chart.ChartComponent.ChartingTool);
  }

  public void onReleased(
      ChartMouseEvent tme, DrawingContext context) {
    cancelDrawing(context);
  }

  /**
   * Attempts to determine if there is a style definition to use for new
   * drawings.
   */
  public StyledDrawing findSelection(
      int x, int y, DrawingContext context) {
    SeriesCollection all = context.getStyle();
    List<SeriesGroup> groups = all.getGroups();

    // a single series in a single group is used directly
    if (groups.size() == 1
        && groups.get(0).getSeries().size() == 1) {
      ChartSeries s = (ChartSeries) groups.get(0).getSeries().get(0);

      if (s instanceof SeriesBase) {
        return new StyledDrawing(
            context, groups.get(0), (SeriesBase) s);
      }
      return null;
    }

    // get object at the click point
    Chart chart = context.getContext();
    Drawing[] drawings = chart.getElementsAt(x, y);

    if (drawings.length > 0) {
      for (Drawing od : drawings) {
        if (od instanceof StyledDrawing) {
          StyledDrawing sd = (StyledDrawing) od;
          // This is an identity comparison, so only a drawing styled by this exact collection
          // instance qualifies. If something is hit but nothing matches, the result is null with
          // no fallback to the series list.
          if (sd.getStyle() == all) {
            return sd;
          }
        }
      }

      return null;
    } else if (groups.size() > 0) {
      // nothing under the cursor: use the first usable series of the first group
      for (ChartSeries series : (List<ChartSeries>) groups.get(0).getSeries()) {
        if (series instanceof SeriesBase) {
          return new StyledDrawing(
              context, groups.get(0), (SeriesBase) series);
        }
      }
    }

    // Also reached when there are no groups or when the first group holds no SeriesBase series.
    return null;
  }

  public DrawingTool(Class<?> clazz) {
    try {
      drawingClass = clazz;
      // A throwaway instance supplies the name and label. If creation fails, the resulting
      // exception is printed and label stays "N/A".
      ChartDrawing tmp = createDrawing();
      drawingName = "Charting-" + tmp.getName();
      label = tmp.describe();
    } catch (Exception x) {
      x.printStackTrace();
    }

  }
}
