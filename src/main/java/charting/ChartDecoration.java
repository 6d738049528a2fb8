/*
 * Base for chart decorations that combine the color, stroke and font parameters of
 * StyledDecorative with a background or foreground placement. Subclasses supply the abstract
 * painting and hit-test hooks, which share one pair of scales and a plot rectangle. Nested types
 * describe axis kinds and per-axis attributes.
 */
package charting;

import app.chart.ChartDefaults;
import app.chart4.ChartCanvas;
import app.style.Color2;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;

public abstract class ChartDecoration extends StyledDecorative implements Cloneable {

    // style properties
    private Placement placement = Placement.FOREGROUND;

    public ChartDecoration() {
        super();
        // Runs after the parent has registered its parameters, so the color default set there is
        // replaced by defaultColorA.
        setColor(ChartDefaults.defaultColorA);
    }

    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public abstract void paint(ChartCanvas canvas, ScalePair scales, PlotRect bounds);

    public abstract boolean hitTest(ScalePair scales, PlotRect bounds, Bounds bounds2);

    // ---------- nested types ----------

    public interface Attributes2 {

        enum AxisType {
            Domain,
            Range
        }

        double getValue();

        AxisType getKind();

        Color2 getDefaultStyle();

        Color2 getMinimum();

        Color2 getMaximum();

        boolean isInverted();
    }

    public enum Placement {
        BACKGROUND,
        FOREGROUND
    }
}
