/*
 * Holds data points as handles and draws each one as a small filled square. draw maps every handle
 * to screen coordinates and skips those outside the plot rectangle, and hit testing goes to the
 * handle list. Handle moves, endpoint setting and handle transforms do nothing, so points stay
 * where addPoint put them.
 */
package lib.drarivan.chart2d.drawings;

import app.chart4.ChartCanvas;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;

public class DataContainer extends ChartDrawing {

    int markerSize = 4;

    @Override
    public void setHandlePosition(HandlePoint handle, double x, double y) {
    }

    @Override
    public void setEndpoints(double x1, double y1, double x2, double y2) {

    }

    public void addPoint(double sx, double sy) {
        getHandleList().addHandle(sx, sy);
    }

    @Override
    public void draw(ChartCanvas canvas, ScalePair sp, PlotRect r) {
        canvas.setColor(getColor());
        canvas.setStroke(this.getStyle());

        HandleList handles = getHandleList();
        for (int i = 0; i < handles.size(); i++) {
            HandlePoint ph = handles.getHandle(i);
            if (r.contains(ph.getScreenX(sp, r), ph.getScreenY(sp, r))) {
                // Integer division centres the marker: with size 4 the square starts 2 pixels left
                // of and above the point and spans 4 by 4.
                canvas.fillRect(ph.getScreenX(sp, r) - markerSize / 2, ph.getScreenY(sp, r) - markerSize / 2, markerSize,
                        markerSize);
            }
        }
    }

    @Override
    public boolean intersects(ScalePair sp, PlotRect r, Bounds bounds) {
        return super.getHandleList().anyIntersects(sp, r, bounds);
    }

    @Override
    public void transformHandles(AxisMapping mapping, double dx, double dy) {

    }

    @Override
    public String getName() {
        return "DataContainer";
    }

    public DataContainer() {
        super("DataContainer", "DataContainer");
    }

}
