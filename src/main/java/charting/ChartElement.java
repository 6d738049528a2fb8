/*
 * Base for rectangular chart parts that keep one bounds rectangle, visibility and highlight flags,
 * and X and Y offsets, and can fill their bounds with theme colors. Mouse handlers do nothing
 * here. getBounds hands out the stored rectangle itself, so callers that resize it change the
 * element directly.
 */
package charting;

import app.chart4.ChartCanvas;
import app.params.ParameterContainer;
import chart.Chart;
import graph.geometry.PlotRect;

public abstract class ChartElement extends ParameterContainer {

    /**
     * Both offsets start at -1, and this class never changes them.
     */
    protected double offsetX = -1;
    protected double offsetY = -1;

    private boolean highlighted = false;
    private boolean visible = true;
    private PlotRect bounds = new PlotRect();

    public ChartElement() {
        super("CHARTING");
    }

    /**
     * Paints the whole bounds area with the theme background.
     */
    public void applyLayout(ChartCanvas canvas) {
        canvas.setColor(canvas.getTheme().getBackgroundColor());
        canvas.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void applyLayoutFull(ChartCanvas canvas) {
        canvas.setStroke(canvas.getTheme().getBorderStroke());
        canvas.setColor(canvas.getTheme().getBorderColor());
        canvas.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isVisible() {
        return visible;
    }

    public void mouseClicked(Chart chart, int drawWidth, int drawHeight, int s) {
        // override in decendants
    }

    public void mouseDragged(Chart chart, int drawWidth, int drawHeight, int s, int maxYPointLabelWidth) {
        // override in decendants
    }

    public void setBounds(double x, double y, double width, double height) {
        // Position is kept as given while width and height are rounded, so a size of 10.4 by 20.6
        // becomes 10 by 21.
        bounds.setRect(x, y, Math.round(width), Math.round(height));
    }

    public PlotRect getBounds() {
        return this.bounds;
    }

    public void setHighlighted(boolean b) {
        this.highlighted = b;
    }

    public void setVisible(boolean b) {
        this.visible = b;
    }
}
