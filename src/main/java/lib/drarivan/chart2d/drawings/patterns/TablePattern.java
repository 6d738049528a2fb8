/*
 * Renders tab- and newline-separated text as a table in a filled box anchored at the first handle.
 * layoutText splits the text into rows and cells, measures each column's widest cell in the
 * drawing's font, adds padding and sizes the box. draw then shrinks the box to fit the plot and
 * writes cells left to right, ellipsizing each to the room left. Layout results live in fields, so
 * draw shows the last layout until layoutText runs again. Moves of the second handle are ignored
 * and setEndpoints uses only the start point.
 */
package lib.drarivan.chart2d.drawings.patterns;

import app.chart4.ChartCanvas;
import app.params.Parameter;
import app.style.Color2;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.drawings.ChartDrawing;
import lib.drarivan.chart2d.drawings.HandlePoint;
import lib.drarivan.datastructure.datatype.DataTypes;

public class TablePattern extends ChartDrawing {

    protected String propertiesTitle = setParameterName("P", "Properties");

    private Parameter textProperty = addParameter("P:Text", "Text", DataTypes.textType, "New Text");
    /**
     * Screen-space box sized by layoutText, positioned by setPosition and intersects, and shrunk
     * by draw.
     */
    private PlotRect bounds = new PlotRect(0, 0, 10, 10);
    /**
     * Rows from the last layout; rows can hold different numbers of cells.
     */
    private String[][] cells = new String[0][0];
    /**
     * Widest cell per column plus one padding, indexed by column across all rows.
     */
    private double[] columnWidths = new double[0];
    private double totalWidth;
    private double rowHeight;
    private double cellPadding;
    private Color2 textColor = null;

    @Override
    public void setHandlePosition(HandlePoint handle, double x, double y) {
        if (handle == getHandle(1))
            return;
        else
            super.setHandlePosition(handle, x, y);
    }

    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        getHandle(0).moveTo(x1, y1);
    }

    public PlotRect getBounds() {
        return bounds;
    }

    public String getText() {
        return textProperty.getStringOrNull();
    }

    public void layoutText(ChartCanvas canvas) {
        String[] lines = getText().split("\n");
        cells = new String[lines.length][];
        int numColumns = 0;
        for (int i = 0; i < lines.length; i++) {
            cells[i] = lines[i].split("\t");
            numColumns = Math.max(cells[i].length, numColumns);
        }
        canvas.setFont(this.getFont());
        columnWidths = new double[numColumns];
        // Text "a\tbb\nccc" gives rows [a, bb] and [ccc] and two columns: column 0 as wide as
        // "ccc", column 1 as wide as "bb".
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                columnWidths[j] = Math.max(columnWidths[j], canvas.stringWidth(cells[i][j]));
            }
        }
        totalWidth = 0;
        rowHeight = canvas.getSpan();
        cellPadding = canvas.transformX(5);
        for (int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] += cellPadding;
            totalWidth += columnWidths[i];
        }
        // The box adds one more padding on the right and below; raw widths 25 and 15 with padding
        // 5 make columns 30 and 20 and a box 55 wide.
        bounds.setSize(totalWidth + cellPadding, canvas.getSpan() * lines.length + cellPadding);
    }

    public void setPosition(ScalePair sp, PlotRect r, double x, double y) {
        // x and y are screen coordinates: the handle stores their data values while the box keeps
        // the screen position.
        getHandle(0).moveTo(sp.interpolateX(x, r), sp.interpolateY(y, r));
        bounds.setPosition(x, y);
    }

    public void setText(String text) {
        textProperty.setValue(text);
    }

    public void setTextColor(Color2 textColor) {
        this.textColor = textColor;
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        // Shrinks the box to end one padding inside the plot's right and bottom edges; it never
        // grows here, so the full size only returns on the next layoutText.
        bounds.setSize(
                Math.min(
                        bounds.width,
                        (r.right - bounds.x - cellPadding)),
                Math.min(
                        bounds.height,
                        (r.bottom - bounds.y - cellPadding)));
        canvas.setFont(this.getFont());
        canvas.setStroke(this.getStyle());
        canvas.setColor(Color2.withAlphaScale(this.getColor(), 0.75));
        canvas.drawRect(bounds);
        canvas.setColor(this.getColor());
        canvas.fillRect(bounds);
        canvas.setColor(textColor == null ? canvas.getTheme().getTextColor() : textColor);
        for (int j = 0; j < cells.length; j++) {
            double xPos = bounds.x;

            for (int i = 0; i < cells[j].length; i++) {
                // A row stops once no room remains past the padding; baselines are one row height
                // apart, the first one row height below the box top.
                if ((xPos + cellPadding) >= bounds.right) {
                    break;
                }
                canvas.drawString(
                        canvas.ellipsizeText(cells[j][i],
                                bounds.right - xPos - cellPadding),
                        xPos + cellPadding,
                        bounds.y + rowHeight * (j + 1));
                xPos += columnWidths[i];
            }
        }

        super.drawHandles(canvas, sp, r);
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        // Moves the shared box to the handle's current screen position first, keeping the size
        // from the last layout or draw.
        this.bounds.setPosition(
                getHandle(0).getScreenX(sp, r),
                getHandle(0).getScreenY(sp, r));

        return this.bounds.intersects(bounds);
    }

    public TablePattern() {
        super("Table", "Table");
    }

}
