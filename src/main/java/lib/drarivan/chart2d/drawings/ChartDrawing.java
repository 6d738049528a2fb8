/*
 * Base type for drawings placed on a chart: each holds a list of handle points that define its
 * geometry, optional child drawings, two identifiers and a caption. Painting and hit testing from
 * the decoration interface go straight to the abstract draw and intersects. Validity checks
 * children first and then that every handle has finite coordinates. deepCopy rebuilds a drawing
 * through its no-argument constructor and copies children and handles recursively, and the dirty
 * flag decides whether handles are drawn.
 */
package lib.drarivan.chart2d.drawings;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import charting.ChartDecoration;
import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.chart2.SeriesData;
import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import app.model.Identifier;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import app.style.Color2;

/*
 * Abstract component that acts as prototype for all drawings in the pane
 */
public abstract class ChartDrawing extends
        ChartDecoration implements Cloneable {

    /**
     * Copy-on-write, so the loops here iterate over a snapshot; adding or clearing children during
     * painting does not disturb them.
     */
    private List children = new CopyOnWriteArrayList();

    private HandleList handleList = new HandleList();

    public HandleList getHandleList() {
        return handleList;
    }

    private Identifier style = null;
    private Identifier descriptor = null;

    protected String caption = null;
    private String name;
    private boolean dirty = false;

    /**
     * Looks up both x and y with indexOfValue on the same series. Returns null if the series is
     * null or either index is -1. When locked is set, the write lock is held for the lookups and
     * released in finally even if a lookup throws.
     */
    public static SeriesData findPointAt(boolean locked, ChartSeries s, double x, double y) {
        if (s == null) {
            return null;
        }
        try {
            if (locked) {
                s.getWriteLock().lock();
            }
            int locx = SeriesBase.indexOfValue(s, x, false);
            int locy = SeriesBase.indexOfValue(s, y, false);
            if (locx == -1 || locy == -1) {
                return null;
            }
            return new SeriesData(s, locx, locy, false);
        } finally {
            if (locked) {
                s.getWriteLock().unlock();
            }
        }
    }

    /**
     * Divides opacity by scale rather than multiplying: opacity 0.8 with scale 2 gives 0.4, and a
     * scale below 1 raises it.
     */
    public static Color2 scaleAlpha(Color2 color, double scale) {
        final Color2 copy = new Color2(color.getRed(), color.getGreen(),
                color.getBlue(), (float) (color.getOpacity() / scale));
        return copy;
    }

    /**
     * True on the first NaN or infinite value; an empty argument list gives false.
     */
    protected static boolean hasInvalid(double... values) {
        for (double value : values) {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any invalid child makes the whole drawing invalid before its own handles are checked.
     */
    public boolean isValid() {
        Iterator j = children.iterator();
        for (; j.hasNext();) {
            ChartDrawing child = (ChartDrawing) j.next();
            if (!child.isValid()) {
                return false;
            }
        }
        return getHandleList().allFinite();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setHandlePosition(HandlePoint ip, double x, double y) {
        ip.setPosition(x, y);
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Positions handles 0 and 1. HandleList.getHandle adds missing handles, so this also works on
     * an empty list.
     */
    public void setEndpoints(double x1, double y1, double x2, double y2) {
        getHandle(0).setPosition(x1, y1);
        getHandle(1).setPosition(x2, y2);
    }

    public void setHandles(HandleList list) {
        this.handleList = list;
    }

    public void setSeriesIdentifier(Identifier style) {
        this.style = style;
    }

    public void setCaption(String text) {
        this.caption = text;
    }

    public void transformHandles(AxisMapping mapping, double x,
            double y) {
        handleList.transform(mapping, x, y);
    }

    public void paintChildren(ChartSeries series, AxisMapping mapping) {
        for (Iterator i = children.iterator(); i.hasNext();) {
            ChartDrawing d = (ChartDrawing) i.next();
            d.paint(series, mapping);
        }

    }

    public void paint(ChartSeries series, AxisMapping mapping) {
        this.paintChildren(series, mapping);
    }

    public abstract void draw(ChartCanvas canvas, ScalePair scale, PlotRect bounds);

    public abstract boolean intersects(ScalePair scale, PlotRect bounds, Bounds rect);

    @Override
    public void paint(ChartCanvas canvas, ScalePair scale, PlotRect bounds) {
        draw(canvas, scale, bounds);
    }

    @Override
    public boolean hitTest(ScalePair scale, PlotRect bounds, Bounds rect) {
        return intersects(scale, bounds, rect);
    }

    /**
     * Returns the descriptor label, which the constructor sets to the caption argument; toString
     * uses the same text.
     */
    public String describe() {
        return descriptor.getLabel();
    }

    public void addChild(ChartDrawing child) {
        children.add(child);
    }

    @Override
    public ChartDrawing clone() {
        try {
            return (ChartDrawing) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs a no-argument constructor in the concrete subclass that newInstance can call. Any
     * children that constructor added are cleared and replaced with deep copies. The two
     * identifiers are assigned by reference, while handles are duplicated, so moving them in the
     * copy leaves the original in place. The copy starts not dirty.
     */
    public ChartDrawing deepCopy() throws IllegalAccessException, InstantiationException {
        ChartDrawing copy = (ChartDrawing) ChartDrawing.this.getClass().newInstance();
        copy.children.clear();
        copy.descriptor = descriptor;
        copy.style = style;
        for (Iterator i = children.iterator(); i.hasNext();) {
            ChartDrawing d = (ChartDrawing) i.next();
            copy.children.add(d.deepCopy());
        }
        copy.addSets(getSets());
        copy.setHandles(getHandleList().copy());
        copy.setPlacement(getPlacement());
        copy.caption = caption;
        copy.dirty = false;
        return copy;
    }

    public void clearChildren() {
        children.clear();
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * Handles appear only while the drawing is marked dirty; clearDirty hides them again.
     */
    protected void drawHandles(ChartCanvas canvas, ScalePair scale, PlotRect bounds) {
        if (isDirty()) {
            handleList.drawAll(canvas, scale, bounds);
        }
    }

    public ChartDrawing getChild(int i) {
        return (ChartDrawing) children.get(i);
    }

    public int childCount() {
        return children.size();
    }

    public String getName() {
        return name;
    }

    public HandlePoint getHandle(int i) {
        return handleList.getHandle(i);
    }

    public Identifier getSeriesIdentifier() {
        return style;
    }

    public String getCaption() {
        return caption;
    }

    public boolean anyChildIntersects(ScalePair scale, PlotRect bounds, Bounds rect) {
        Iterator j = children.iterator();
        for (; j.hasNext();) {
            ChartDrawing d = (ChartDrawing) j.next();
            if (d.intersects(scale, bounds, rect)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * The display name becomes both the name and the descriptor key, and the caption becomes the
     * descriptor label that describe returns.
     */
    protected ChartDrawing(String displayName, String caption) {
        this.name = displayName;
        descriptor = Identifier.of(displayName, "CHARTING");
        descriptor.setLabel(caption);
    }
}
