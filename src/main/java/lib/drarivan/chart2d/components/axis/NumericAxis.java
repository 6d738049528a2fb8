/*
 * Picks numeric tick positions and label formats for an axis and draws its title. ticks gets a
 * step from computeStep, lays tick values on multiples of that step with computeTickValues, and
 * formats every value with the one format formatFor picks for the step, so all labels share the
 * same number of decimals. drawLabels writes the title rotated along a left or right axis, or
 * centred under a bottom axis, shortening it to fit.
 */
package lib.drarivan.chart2d.components.axis;

import app.chart4.ChartCanvas;
import app.chart4.ChartCanvas.Layout;
import graph.geometry.Bounds;
import graph.geometry.Range;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner.AxisSide;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

public abstract class NumericAxis
    extends AxisComponent {
  /**
   * Scientific notation format.
   */
  public static DecimalFormat scientificFormat =
      new DecimalFormat("0.0#######E0");

  /**
   * Array of formatters for 0-8 decimal places.
   */
  private static final DecimalFormat[] formats = new DecimalFormat[] {
      new DecimalFormat("#,##0"),
      new DecimalFormat("#,##0.0"),
      new DecimalFormat("#,##0.00"),
      new DecimalFormat("#,##0.000"),
      new DecimalFormat("#,##0.0000"),
      new DecimalFormat("#,##0.00000"),
      new DecimalFormat("#,##0.000000"),
      new DecimalFormat("#,##0.0000000"),
      new DecimalFormat("#,##0.00000000")
  };

  /**
   * Indexed by the rounded step mantissa, which is 1 to 10. 1 and 2 keep their value, 3 to 7
   * become 5, and 8 to 10 become 10. Index 0 is never reached because the mantissa is at least 1.
   */
  private static double[] niceFactors = {
      0, 1, 2, 5, 5, 5, 5, 5, 10, 10, 10
  };


  /**
   * Picks an appropriate formatter; uses scientific notation for values of a
   * million or more.
   */
  protected static DecimalFormat formatFor(double value) {
    if (value >= 1_000_000) {
      return scientificFormat;
    }

    // Rounding to seven significant digits hides binary noise: 0.1 becomes exactly 0.1, scale 1,
    // format "#,##0.0". 200 strips to 2E+2 with scale -2, which is clamped to 0 decimals. More
    // than eight decimals falls back to scientific.
    BigDecimal bd =
        new BigDecimal(value, MathContext.DECIMAL32)
            .stripTrailingZeros();

    int sc = bd.scale();

    if (sc < 0) {
      sc = 0;
    }

    return sc < formats.length ? formats[sc] : scientificFormat;
  }

  private static double computeStep(
      Range scale, int desiredMarks) {
    double range = Math.abs(scale.length);

    // A zero-length range or no marks gives step 0, which computeTickValues turns into an empty
    // array.
    if (range == 0 || desiredMarks <= 0) {
      return 0;
    }

    // For example, range 1000 with 5 marks gives margin 200, divided twice to 2 with scalex 0.01,
    // so the step is 2 / 0.01 = 200. Range 0.5 with 5 marks gives 0.1, raised to 1 with scalex 10,
    // so the step is 0.1.
    double margin = range / desiredMarks;
    double scalex = 1;

    // scale it up
    while (margin < 1) {
      margin *= 10;
      scalex *= 10;
    }

    // scale it down until it is at most 10
    while (margin > 10) {
      margin /= 10;
      scalex /= 10;
    }

    // margin is always gt-eq 1 and lt-eq 10 here
    margin = Math.round(margin);

    // now pick a nice step factor
    margin = niceFactors[(int) margin];
    return margin / scalex;
  }

  protected static double[] computeTickValues(
      Range axisScale, double step) {
    double[] values = new double[0];

    if (step == 0) {
      return values;
    }

    // round down to the nearest step interval
    double start = Math.floor(axisScale.min / step) * step;

    // round up to the nearest step interval
    double stop = Math.ceil(axisScale.max / step) * step;
    // A guard of a fifth of a step absorbs floating-point error so the last multiple is not
    // dropped. For example, min 0.3, max 9.7 and step 2 give start 0, stop 10 and floor(10.4 / 2)
    // + 1 = 6 values: 0, 2, ..., 10.
    double guard = step / 5;
    int valueCount =
        (int) Math.floor(((stop + guard) - start) / step) + 1;
    values = new double[valueCount];

    for (int i = 0; i < values.length; ++i) {
      values[i] = start + step * i;
    }

    // When min and max fall on the same multiple, say both 4 with step 2, the single value is
    // replaced by 3 and 5 so the axis keeps a span.
    if (values.length == 1) {
      double val = values[0];

      values = new double[] {
          val - 1, val + 1
      };
    }

    return values;
  }

  /**
   * Holds the values at which to draw a tick and the formatted label of each.
   */
  protected static class Ticks {
    /**
     * Starts as "0", so measureLongest never reports less than the width of "0", even when there
     * are no values.
     */
    private String longestLabel = "0";
    public double[] values;
    public DecimalFormat format;
    public String[] labels;

    public Ticks(
        DecimalFormat format, double... values) {
      this.values = values;
      this.format = format;

      this.labels = new String[values.length];

      for (int v = 0; v < this.values.length; ++v) {
        labels[v] = format.format(this.values[v]);

        // Longest means most characters, not widest when drawn; on a tie the earlier label is
        // kept.
        if (longestLabel.length() < labels[v].length()) {
          longestLabel = labels[v];
        }
      }
    }

    public double measureLongest(ChartCanvas c) {
      return c.stringWidth(longestLabel);
    }

    public Ticks(double... values) {
      this(scientificFormat, values);
    }
  }

  protected Ticks ticksFor(
      double origin, Range range, double step) {
    // The mark count handed to ticks is origin divided by step, rounded down.
    return ticks(
        range, (int) java.lang.Math.floor(origin / step));
  }

  protected Ticks ticks(Range range, int desiredMarks) {
    double step = computeStep(range, desiredMarks);

    return new Ticks(
        formatFor(step), computeTickValues(range, step));
  }

  protected void drawLabels(
      ChartCanvas c2d, Layout layout, AxisSide side,
      double vertI) {
    if (null != getLabel()) {
      Bounds ax = getBounds();

      double labelLength = c2d.stringWidth(getLabel());
      c2d.setColor(c2d.getTheme().getTextColor());

      // rotated
      if (side == AxisSide.Right || side == AxisSide.Left) {
        // Skips the title when the axis is shorter than the two span margins; otherwise the text
        // is ellipsized to the length left between them.
        if (ax.height < 2.0 * layout.span) {
          return;
        }

        String lab = c2d.ellipsizeTextTo(
            getLabel(), labelLength,
            ax.height - 2.0 * layout.span);

        // Reference comparison: the label is re-measured only when ellipsizing returned a
        // different string.
        if (lab != getLabel()) {
          labelLength = c2d.stringWidth(lab);
        }

        // On the right side, x is measured back from the right edge by layout.right and vertI; on
        // the left it is layout.span in from the left edge. y is the vertical centre shifted by
        // half the text length.
        c2d.drawStringOriented(
            lab,
            side == AxisSide.Right
                ? ax.x + ax.width - layout.right - vertI
                : ax.x + layout.span,
            ax.y + ax.height / 2 + labelLength / 2,
            ChartCanvas.Orientation.VERTICAL);
      }
      
      if (side == AxisSide.Buttom) {
        if (ax.width < 2.0 * layout.span) {
          return;
        }

        String lab = c2d.ellipsizeTextTo(
            getLabel(), labelLength,
            ax.width - 2.0 * layout.span);

        if (lab != getLabel()) {
          labelLength = c2d.stringWidth(lab);
        }
        
        // Centred horizontally by subtracting half the possibly shortened label width from the
        // axis midpoint. y sits layout.right plus vertI above the bottom edge.
        c2d.drawString(
            lab,
            ax.x + ax.width / 2 - labelLength/2,
            ax.y + ax.height - layout.right - vertI);
      }
    }
  }
}
