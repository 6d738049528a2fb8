/*
 * Ordered, growable list of handle points that gives each drawing its geometry by index. getHandle
 * creates missing entries with NaN coordinates instead of failing, so setters can address any
 * non-negative index, and allFinite later reports such unset handles. Copying duplicates each
 * point, and transform moves every point by an offset applied between unmapping and mapping.
 */
package lib.drarivan.chart2d.drawings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import graph.geometry.Bounds;
import graph.geometry.PixelPoint;
import app.chart4.ChartCanvas;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;

public class HandleList implements Cloneable, Serializable {

    private List handles = new ArrayList();

    public HandleList() {

    }

    /**
     * Returns the new handle's index, which equals the list size before adding.
     */
    public int addHandle(double x, double y) {
        HandlePoint next = new HandlePoint();
        next.setPosition(x, y);
        handles.add(next);
        return handles.size() - 1;
    }

    /**
     * When handles overlap, the first match in insertion order wins; returns null when none is
     * hit.
     */
    public HandlePoint findHandleAt(ScalePair scale, PlotRect bounds, double px, double py) {
        for (Iterator ij = handles.iterator(); ij.hasNext();) {
            HandlePoint handlePoint = (HandlePoint) ij.next();
            if (handlePoint.hitTest(scale, bounds, px, py)) {
                return handlePoint;
            }
        }
        return null;
    }

    public HandleList copy() {
        HandleList list = new HandleList();
        Iterator ij = handles.iterator();
        for (; ij.hasNext();) {
            HandlePoint h = (HandlePoint) ij.next();
            list.handles.add(h.duplicate());
        }
        return list;
    }

    public void drawAll(ChartCanvas canvas, ScalePair scale, PlotRect bounds) {
        Iterator ij = handles.iterator();
        for (; ij.hasNext();) {
            HandlePoint ih = (HandlePoint) ij.next();
            ih.draw(canvas, scale, bounds);
        }
    }

    public void drawSegment(ChartCanvas canvas, ScalePair scale, PlotRect bounds, int i, int j) {
        HandlePoint h1 = getHandle(i);
        HandlePoint h2 = getHandle(j);
        canvas.drawLine(h1.getScreenX(scale, bounds), h1.getScreenY(scale, bounds),
                h2.getScreenX(scale, bounds), h2.getScreenY(scale, bounds));
    }

    /**
     * Pads the list up to index i. With two handles, getHandle(4) adds indices 2, 3 and 4, all at
     * NaN, so the size becomes 5. A negative index reaches get unchanged.
     */
    public HandlePoint getHandle(int i) {
        if ((handles.size() - 1) < i) {
            int alloc = handles.size();
            for (int j = alloc; j <= i; j++) {
                handles.add(new HandlePoint());
            }
        }
        return (HandlePoint) handles.get(i);
    }

    public boolean anyIntersects(ScalePair scale, PlotRect bounds, Bounds rect) {
        Iterator ij = handles.iterator();
        for (; ij.hasNext();) {
            HandlePoint h = (HandlePoint) ij.next();
            if (h.intersects(scale, bounds, rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list counts as finite. A handle that was never positioned stays NaN and fails the
     * check.
     */
    public boolean allFinite() {
        for (int i = 0; i < size(); i++) {
            PixelPoint h = (PixelPoint) getHandle(i);
            if (Double.isInfinite(h.getX()) || Double.isNaN(h.getX()))
                return false;
            if (Double.isInfinite(h.getY()) || Double.isNaN(h.getY()))
                return false;
        }
        return true;
    }

    public int size() {
        return handles.size();
    }

    /**
     * The offset is added after unmapX/unmapY and the sum is mapped back, so x and y offsets are
     * in unmapped units.
     */
    public void transform(AxisMapping mapping, double x, double y) {
        Iterator ij = handles.iterator();
        for (; ij.hasNext();) {
            HandlePoint next = (HandlePoint) ij.next();
            double locx = next.getX();
            double locy = next.getY();
            locx = mapping.unmapX(locx);
            locx = locx + x;
            locx = mapping.mapX(locx);
            locy = mapping.unmapY(locy);
            locy = locy + y;
            locy = mapping.mapY(locy);
            next.setPosition(locx, locy);
        }
    }

    /**
     * Preallocates count handles at NaN; a count of 0 or less gives an empty list.
     */
    public HandleList(int count) {
        for (int i = 0; i < count; i++) {
            handles.add(new HandlePoint());
        }
    }
}
