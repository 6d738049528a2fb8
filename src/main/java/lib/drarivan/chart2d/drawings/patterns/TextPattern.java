/*
 * Draws multi-line text in a filled box whose top-left corner is the first handle's screen
 * position. layoutLines measures the widest line in the canvas's current font and sizes the shared
 * box; draw sets the font and calls it each time before outlining, filling and writing, so the box
 * follows the text and the handle. intersects moves the box to the handle but reuses the last
 * layout's size. setEndpoints only moves the start handle.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.PolylineDrawing;
import lib.drarivan.datastructure.datatype.DataTypes;

public class TextPattern extends PolylineDrawing {

    protected String propertiesTitle = setParameterName("P", "Properties");

    private Parameter textProperty = addParameter("P:Text", "Text", DataTypes.textType, "New Text");
    /**
     * Screen-space box written by layoutLines, setPosition and intersects and returned by
     * layoutText, so callers see later changes to it.
     */
    private PlotRect bounds = new PlotRect(0, 0, 10, 10);
    public Color2 textColor = null;

    private String[] getLines() {
        return getText().split("\n");
    }

    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        getHandle(0).moveTo(x1, y1);
    }

    @Override
    public int getShapeType() {
        return 1;
    }

    public String getText() {
        return textProperty.getStringOrNull();
    }

    public PlotRect layoutText(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        return layoutLines(canvas, sp, r, getLines());
    }

    public PlotRect layoutLines(ChartCanvas canvas, ScalePair sp, PlotRect r, String[] lines) {
        // Width is the widest line plus padding on both sides and height one span per line plus a
        // single padding: two lines of span 12 with padding 5 give height 29.
        final double rowHeight = canvas.getSpan();
        final double padding = canvas.transformX(5);
        double maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, canvas.stringWidth(line));
        }
        bounds.set(
                getHandle(0).getScreenX(sp, r),
                getHandle(0).getScreenY(sp, r),
                maxWidth + 2 * padding, (rowHeight) * lines.length + padding);

        return bounds;
    }

    public void setPosition(ScalePair sp, PlotRect r, double x, double y) {
        // x and y are screen coordinates: the handle gets their data values, the box the screen
        // position directly.
        getHandle(0).moveTo(sp.interpolateX(x, r), sp.interpolateY(y, r));
        bounds.setPosition(x, y);
    }

    public void setText(String text) {
        textProperty.setValue(text);
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setFont(this.getFont());
        canvas.setStroke(this.getStyle());
        // The outline uses the colour with alpha scaled by 0.25, then the fill uses the full
        // colour.
        canvas.setColor(Color2.withAlphaScale(this.getColor(), 0.25));

        String[] lines = getLines();
        layoutLines(canvas, sp, r, lines);

        canvas.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        canvas.setColor(this.getColor());
        canvas.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        canvas.setColor(textColor == null ? canvas.getTheme().getTextColor() : textColor);

        // Row height and padding are read again from the canvas with the same font, so they match
        // what layoutLines used.
        final double rowHeight = canvas.getSpan();
        final double padding = canvas.transformX(5);

        for (int j = 0; j < lines.length; j++) {
            canvas.drawString(lines[j],
                    bounds.x + padding,
                    bounds.y + rowHeight * (j + 1));
        }

        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        this.bounds.setPosition(
                getHandle(0).getScreenX(sp, r),
                getHandle(0).getScreenY(sp, r));

        return this.bounds.intersects(bounds);
    }

    public TextPattern() {
        super("Text", "Text");
    }

}
