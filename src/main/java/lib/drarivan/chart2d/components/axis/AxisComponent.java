/*
 * Base for chart axes. It registers a "Properties" parameter group holding a text Label parameter,
 * keeps visibility and single-axis flags, and gives subclasses inset grid-line helpers. Drawing
 * the axis line, tick labels and bounds is left abstract. The nested AxisOwner and AxisHost
 * interfaces describe objects that place axes on a plot side and paint them.
 */
package lib.drarivan.chart2d.components.axis;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;
import chart.series.SeriesCollection;
import charting.ChartElement;
import graph.geometry.Bounds;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import lib.drarivan.datastructure.datatype.DataTypes;

import java.util.List;

public abstract class AxisComponent extends ChartElement {
  protected String properties =
      setParameterName("P", "Properties");

  /**
   * The label is stored as the "P:Label" text parameter alongside the element's other parameters,
   * not in a plain field.
   */
  private Parameter labelProperty =
      addParameter(
          "P:Label", "Label", DataTypes.textType, null);

  private boolean visible3 = true;

  /**
   * True while the axis is the only one of its plot.
   */
  private boolean singleAxis = true;

  public void setSingleAxis(boolean singleAxis) {
    this.singleAxis = singleAxis;
  }

  public String getLabel() {
    return labelProperty.getStringOrNull();
  }

  public interface AxisOwner {
    AxisSide getAxisHost();

    void setAxisHost(AxisSide host);
    
    enum AxisSide {
      Left, Right, Buttom
    }

    void paintAt(
        ChartCanvas c2d, ScalePair scales, PlotRect bounds);

    void layout(SeriesCollection s);
  }

  public abstract void drawAxisLine(
      ChartCanvas c2d, ScalePair pair, PlotRect pr, double axisOffset);

  public abstract void drawTickLabels(
      ChartCanvas c2d, ScalePair pair, PlotRect pr, double axisOffset,
      Color2 fontColor, Color2 tickColor, Color2 lineColor);

  public abstract void drawAxisBounds(
      ChartCanvas c2d, ScalePair pair,
      double fullWidth, double fullHeight);

  public void drawHorizontalLine(
      ChartCanvas c2d, double y, PlotRect bounds,
      Color2 lineColor) {
    c2d.setColor(lineColor);
    // Spans from bounds.x + 1 to maxX - 2, leaving a small inset at each end; drawVerticalLine
    // applies the same inset vertically.
    c2d.drawLine(
        bounds.x + 1, y, bounds.maxX - 2, y);
  }

  public void drawVerticalLine(
      ChartCanvas c2d, double x, PlotRect bounds,
      Color2 lineColor) {
    c2d.setColor(lineColor);
    c2d.drawLine(x, bounds.y + 1, x, bounds.maxY - 2);
  }

  public boolean isVisible2() {
    return visible3;
  }

  public void setVisible2(boolean visible) {
    this.visible3 = visible;
  }

  public void setLabel(String labelt) {
    // Null, empty and whitespace-only text are all stored as null, so getLabel returns null and
    // NumericAxis.drawLabels draws nothing. Any other text is kept untrimmed.
    this.labelProperty.setValue(
        labelt == null ? null
            : labelt.trim().isEmpty() ? null : labelt);
  }

  public interface AxisHost {
    void paintAxis(
        ChartCanvas c2d, ScalePair pair, List items);

    Bounds getBounds();
  }
}
