/*
 * Base chart that keeps a list of plots and a list of event listeners, and builds the Chart
 * contract on top of them; subclasses supply the model, axis and chart type name. Painting happens
 * in three layers chosen by ChartComponent: plots and the axis, then each binding's decorations
 * clipped to its plot, then the active tool. Hit testing walks plots, axis bindings, series groups
 * and decorations to turn a pointer position into chart elements or Drawing wrappers. Each notify
 * method forwards an event to every registered listener and, for pointer events, to the current
 * tool afterwards; these methods and painting are synchronized on the chart. Painting the Chart
 * layer sets the shared hit tolerance that getElementsAt reads.
 */
package chart;

import app.chart.ChartDefaults;
import app.chart.UndoManager;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.chart2.SeriesBase;
import app.chart4.ChartCanvas;
import app.drawing.Drawing;
import app.drawing.DrawingContext;
import app.drawing.LabelDrawing;
import app.drawing.SeriesDrawing;
import app.drawing.StyledDrawing;
import app.events2.ChartEventListener;
import app.events2.ChartMouseEvent;
import app.events2.MouseDispatcher;
import app.events2.ToolPoint;
import app.model.Identifier;
import chart.edit.EditAction;
import chart.label.LabelModel;
import chart.series.ChartSeries;
import chart.series.ElementList;
import chart.series.SeriesCollection;
import chart.series.SeriesData;
import chart.series.SeriesGroup;
import charting.ChartDecoration;
import charting.ChartElement;
import charting.SeriesLayout;
import graph.geometry.AxisMapping;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import graph.geometry.Bounds;
import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.components.axis.AxisComponent;
import lib.drarivan.chart2d.drawings.ChartDrawing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

public abstract class AbstractChart implements Chart {
    private static final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

    /**
     * Copy-on-write list: every notification loop iterates a snapshot, so listeners may be added
     * or removed during a notification, and a listener removed mid-loop still receives the current
     * event.
     */
    private List listeners = new CopyOnWriteArrayList();
    /**
     * Plots in hit-test priority order. The constructor adds one ChartPlot, and the subclasses
     * shown build their model from this same live list; being copy-on-write, painting iterates a
     * snapshot while plots are added.
     */
    private List plots = new CopyOnWriteArrayList();
    private MouseDispatcher selectionModel = new MouseDispatcher();
    private UndoManager zoomHandler = new UndoManager(this);
    private SeriesLayout drawingManager = new SeriesLayout(this);
    /**
     * Outer chart rectangle; setBounds mutates this one instance, so the object returned by
     * getBoundsRect stays current, and the Chart layer draws the border from it.
     */
    private PlotRect bounds = new PlotRect();
    /**
     * Active tool, or null for none; each forwarding to the tool and the ChartingTool layer check
     * for null first.
     */
    private ChartingTool tool = null;
    private long lastTime = 0;
    /* The name of the chart */
    private String name;
    /* The identifier of this chart */
    private Identifier identifier;

    public AbstractChart() {
        // Without an identifier the name is the decimal text of a random int, which may be
        // negative, and the identifier stays null until setIdentifier is called.
        this(null, String.valueOf(ThreadLocalRandom.current().nextInt()));
    }


    public AbstractChart(Identifier identifier, String name) {
        this.name = name;
        this.identifier = identifier;
        // The chart starts with one plot, so a subclass field initializer that calls getPlots,
        // which runs after this constructor, already sees it.
        this.addPlot(new ChartPlot());
    }

    @Override
    public List getPlots() {
        return plots;
    }

    @Override
    synchronized public void notifyPointerEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event, DrawingContext dc) {
        // Listeners are called first, in registration order, and the tool last.
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners) {
            cel.onMouseTargetEvent(action, event, dc);
        }
        if (tool != null)
            tool.onMouseToolEvent(action, event, dc);
    }

    @Override
    public SeriesData[] getSeries() {
        // Flattens every series in plot, binding, group order; the array holds the data objects
        // themselves, not Drawing wrappers as getDataSeries does.
        List<SeriesData> series = new ArrayList<SeriesData>();
        for (ChartPlot plot : (List<ChartPlot>) getPlots()) {
            for (AxisBinding ab : (List<AxisBinding>) plot.getBindings()) {
                for (SeriesGroup cse : (List<SeriesGroup>) ab.getSeries().getGroups()) {
                    for (ChartSeries cs : (List<ChartSeries>) cse.getSeries()) {
                        series.add(cs.getData());
                    }
                }
            }
        }

        return series.toArray(new SeriesData[series.size()]);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ChartPlot getPlotAt(int x, int y) {
        int index = indexOfPlotAt(x, y);
        // indexOfPlotAt gives -1 when no plot contains the point, which becomes null here.
        return (index < 0) ? null : (ChartPlot) getPlots().get(index);
    }

    @Override
    synchronized public void notifyChartEvent(ChartEventListener.CursorRequest action) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onCursorRequested(action, this);
    }

    @Override
    synchronized public void notifyDrawEvent(ChartMouseEvent.MouseAction action, ChartMouseEvent event, ChartElement element) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onMouseInteraction(action, event, element);
        if (tool != null)
            tool.onMouseObjectEvent(action, event, element);
    }

    @Override
    synchronized public void notifyStateChanged(ChartEventListener.ObjectEvent event, Drawing drawing) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onObjectAction(event, this, drawing);
    }

    @Override
    public MouseDispatcher getSelectionModel() {
        return selectionModel;
    }

    @Override
    public UndoManager getZoomHandler() {
        return zoomHandler;
    }

    @Override
    synchronized public void notifyItemChanged(StyledDrawing drawing, ChartPlot plotTitle) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners) {
            cel.onObjectAdded(this, drawing, plotTitle);
        }
    }

    @Override
    public void removeListener(ChartEventListener cel) {
        listeners.remove(cel);
    }

    @Override
    public ChartElement getElementAt(int x, int y) {
        ChartPlot plot = getPlotAt(x, y);
        if (plot != null) {
            // Layers are tested in a fixed order: title, axis, grid, then each binding's axis; the
            // first whose bounds contain the point wins even where later ones overlap.
            if (plot.getTitleLayer().getBounds().contains(x, y))
                return plot.getTitleLayer();
            if (plot.getAxisLayer().getBounds().contains(x, y))
                return plot.getAxisLayer();
            if (plot.getGridLayer().getBounds().contains(x, y))
                return plot.getGridLayer();
            for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
                ChartElement plotElement = binding.getAxis();
                if (plotElement.getBounds().contains(x, y)) {
                    return plotElement;
                }
            }
        }

        // Falls back to the chart-wide axis, which is tested even when no plot is under the point;
        // null when nothing matches.
        return (getAxis().getBounds().contains(x, y)) ? (AxisComponent) getAxis() : null;
    }

    @Override
    public Drawing[] getElementsAt(int x, int y) {
        ArrayList<Drawing> selecteddrawings = new ArrayList<>();
        ChartPlot plot = getPlotAt(x, y);
        if (plot != null) {
            PlotRect plotBounds = plot.getTitleLayer().getBounds();
            // Only points inside the plot's title layer bounds can hit series or drawings, and
            // that same rectangle is the pixel area used to map to data coordinates.
            if (plotBounds.contains(x, y)) {

                // Square of tolerance around the pointer, used for the hit tests.
                int size = ChartDefaults.defaultHeight;
                // The tolerance square is centred on the pointer: with defaultHeight 10, half is 5
                // and the square starts at x-5, y-5 with side 10. An odd size such as 11 still
                // halves to 5, leaving one extra pixel on the right and bottom.
                int scale_x = size / 2;
                int scale_y = scale_x;

                Bounds r = new Bounds(x - scale_x, y - scale_y, size, size);

                for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
                    SeriesCollection series = binding.getSeries();
                    ScalePair range = series.getRange();
                    // A range missing its X or Y part cannot be mapped or hit, so that binding is
                    // skipped.
                    if (range.getRangeX() == null || range.getRangeY() == null)
                        continue;

                    // Converts the pointer pixel into data coordinates for the handle search
                    // below; the body hit tests use the pixel square instead.
                    double x_interp = range.interpolateX(x, plotBounds);
                    double y_interp = range.interpolateY(y, plotBounds);

                    for (SeriesGroup scs : (List<SeriesGroup>) series.getGroups()) {
                        for (ChartSeries cs : (List<ChartSeries>) scs.getSeries()) {
                            // Hit testing is delegated to the series' chart style. A series that
                            // is both a SeriesBase and a LabelModel yields two entries, since the
                            // checks are independent; one that is neither is matched but not
                            // reported.
                            if (cs.getChartStyle().intersects(plotBounds, range, cs, r))
                                {
                                if (cs instanceof SeriesBase) {
                                    selecteddrawings.add(new StyledDrawing(this, plot, binding, scs, (SeriesBase)cs));
                                }

                                if (cs instanceof LabelModel) {
                                    LabelDrawing ld = new LabelDrawing(this, plot, binding, scs, (LabelModel) cs);
                                    selecteddrawings.add(ld);
                                }

                            }
                        }
                    }

                    for (ChartDecoration cd2 : (List<ChartDecoration>) series.getElements().getElements()) {
                        if (cd2 instanceof ChartDrawing) {

                            /*
                            * A drawing is hit by its body or, when dirty, by one of its handles.
                            */
                            ChartDrawing drawing = (ChartDrawing) cd2;
                            boolean bodyHit = ((ChartDrawing) cd2).hitTest(range, plotBounds, r);
                            // Handles are searched only on dirty drawings, using the data-space
                            // pointer rather than the tolerance square.
                            boolean handleHit = drawing.isDirty() && drawing.getHandleList().findHandleAt(range, plotBounds, x_interp, y_interp) != null;
                            if (bodyHit || handleHit) {
                                SeriesDrawing sd = new SeriesDrawing(this, plot, binding, (ChartDrawing) cd2);
                                selecteddrawings.add(sd);
                            }
                        }
                    }
                }

            }
        }

        // Returns an empty array, not null, when nothing is hit.
        return (selecteddrawings.isEmpty()) ? new Drawing[0] : selecteddrawings.toArray(new Drawing[selecteddrawings.size()]);
    }

    @Override
    synchronized public void refreshAll() {
        // The model is refreshed before listeners are asked to repaint, so a repaint sees the
        // refreshed model.
        getModel().refresh();
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onRepaintRequested(this);
    }

    @Override
    public void addPlot(ChartPlot plot) {
        // Appends to the live list, so the new plot has the lowest priority in indexOfPlotAt.
        getPlots().add(plot);
    }

    @Override
    synchronized public void enableAllComponents() {
        // Sends one setComponentTypes call per component, three in all, so listeners get three
        // onHandlesChanged calls each carrying a single component rather than one call with all of
        // them.
        Chart.ChartComponent[] components = Chart.ChartComponent.values();
        for (Chart.ChartComponent cc : components)
            this.setComponentTypes(cc);
    }

    @Override
    synchronized public void paintLayer(Chart.ChartComponent component, ChartCanvas canvas) {
        switch (component) {
            case Chart:
                // Updates the shared hit tolerance from the canvas scale on every paint of this
                // layer; getElementsAt reads it, so hit tests before the first paint use whatever
                // value ChartDefaults already holds.
                ChartDefaults.defaultHeight = (int)canvas.transformX(ChartDefaults.defaultWidth);
                long currentTime = System.nanoTime();
                try {
                    // With no plots the return leaves before layout and before the border is
                    // drawn.
                    if (getPlots().size() == 0)
                        return;
                    // The drawing manager is attached to this canvas and laid out before any plot
                    // paints.
                    drawingManager.attach(canvas);
                    drawingManager.layout(canvas);

                    final List<ChartPlot> plots = getPlots();
                    ScalePair refScale = null;

                    for (ChartPlot plot : plots) {
                        plot.paint(canvas, this);
                        // The first plot that has a binding supplies the range for the chart-wide
                        // axis; if no plot has bindings, null is passed.
                        if (refScale == null && !plot.getBindings().isEmpty()) {
                            refScale = ((AxisBinding) plot.getBindings().get(0)).getSeries().getRange();
                        }
                    }

                    // Order is plot.paint for all plots, then the axis, then plot.paintChart for
                    // all plots, so the second pass draws after the axis.
                    getAxis().paintAxis(canvas, refScale, plots);

                    for (ChartPlot plot : plots)
                        plot.paintChart(canvas, this);

                    canvas.setStroke(canvas.getTheme().getStroke());
                    canvas.setColor(canvas.getTheme().getBorderColor());

                    Bounds bounds = this.bounds;
                    // Width and height minus one keep the outline inside the bounds: a
                    // 200-pixel-wide chart at x 0 gets its right edge at 199.
                    canvas.drawRect(bounds.x, bounds.y, bounds.width - 1.0, bounds.height - 1.0);
                } catch (Throwable pe) {
                    pe.printStackTrace();
                }
                break;
            case Drawings:
                final List<ChartPlot> plots2 = this.getPlots();
                for (ChartPlot plot : plots2) {
                    final PlotRect defaultBounds = plot.getTitleLayer().getBounds();
                    // Plots under 10 pixels tall are skipped entirely, including the clip and the
                    // save and restore.
                    if (defaultBounds.height < 10.0)
                        continue;
                    ElementList el;
                    ScalePair sp;

                    // Clip the region to within the bounds of the plot.
                    canvas.save();
                    // The clip starts one pixel in at the left and top and is one pixel narrower
                    // and shorter, so it ends at the same right and bottom edge as the plot.
                    canvas.clipRectangle(defaultBounds.x + 1, defaultBounds.y + 1, defaultBounds.width - 1,
                            defaultBounds.height - 1);

                    for (AxisBinding binding : (List<AxisBinding>) plot.getBindings())
                        try {
                            sp = binding.getSeries().getRange();
                            el = binding.getSeries().getElements();

                            if (sp.getRangeX() != null && sp.getRangeY() != null) {
                                Iterator<ChartDecoration> iterator = el.getElements().iterator();
                                while (iterator.hasNext()) {
                                    ChartDecoration decoration = (ChartDecoration) iterator.next();
                                    // Only decorations whose hit test against the full plot
                                    // rectangle succeeds are painted.
                                    if (decoration.hitTest(sp, defaultBounds, defaultBounds.toRect()))
                                        decoration.paint(canvas, sp, defaultBounds);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    canvas.restore();
                }
                break;
            case ChartingTool:
                try {
                    // Exceptions from the tool's paint are printed and swallowed; Errors are not
                    // caught here and propagate.
                    if (tool != null)
                        tool.paint(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    synchronized public void notifyDataSelected(Drawing[] seriesdrawings, ChartEventListener.Callback callback) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onSelectionChanged(this, seriesdrawings, callback);
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    synchronized public void setComponentTypes(ChartComponent... handles) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onHandlesChanged(this, handles);
    }

    @Override
    public void setBounds(int minx, int miny, int plotWidth, int plotHeight) {
        // Mutates the existing rectangle instead of replacing it, so earlier results of
        // getBoundsRect see the change.
        bounds.setBounds(minx, miny, plotWidth, plotHeight);
    }

    @Override
    public PlotRect getBoundsRect() {
        return bounds;
    }

    @Override
    synchronized public void refreshLayout() {
        // The model's layout is updated first, then each drawing is recomputed from the current
        // plot bounds and ranges, and only then are listeners told of the change.
        getModel().updateLayout();
        updateDrawings();
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners) {
            cel.onChartChanged(this);
        }
    }

    synchronized public void notifyToolChanged(Chart element, ChartingTool currentTool,
                                               ChartingTool newTool) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onToolMoved(element, currentTool, newTool);
    }

    protected List getListeners() {
        // Callers get a read-only view; iterating it walks a snapshot of the copy-on-write list.
        return Collections.unmodifiableList(listeners);
    }

    @Override public Drawing[] getDataSeries() {
        List<Drawing> series =  new ArrayList<Drawing>();
        for (ChartPlot plot : (List<ChartPlot>) this.getPlots()) {
            for (AxisBinding ab : (List<AxisBinding>) plot.getBindings()) {
                for (SeriesGroup cse : (List<SeriesGroup>) ab.getSeries().getGroups()) {
                    for (ChartSeries cs : (List<ChartSeries>) cse.getSeries()) {
                        // Each series is wrapped in a new Drawing on every call, so two calls give
                        // distinct objects; series of neither type are left out, and one of both
                        // types appears twice.
                        if (cs instanceof SeriesBase)
                            series.add(new StyledDrawing(this, plot, ab, cse, (SeriesBase) cs));
                        if (cs instanceof  LabelModel)
                            series.add(new LabelDrawing(this, plot, ab, cse, (LabelModel) cs));
                    }
                }
            }
        }
        return series.toArray(new Drawing[series.size()]);
    }

    /*
      Updates all drawings of the plots against the axis mapping of their binding.
       */
    public void updateDrawings() {
        for (ChartPlot plot : (List<ChartPlot>) this.getPlots()) {
            for (AxisBinding ab : (List<AxisBinding>) plot.getBindings()) {
                try {
                    ScalePair scale = ab.getSeries().getRange();
                    PlotRect titleLayerBounds = plot.getTitleLayer().getBounds();
                    AxisMapping mapping = new AxisMapping(scale, titleLayerBounds);

                    // Don't draw - has not been initialized.
                    if (scale.getRangeX() == null || scale.getRangeY() == null)
                        continue;
                    for (ChartDecoration dec : (List<ChartDecoration>) ab.getSeries().getElements().getElements())
                        if (dec instanceof ChartDrawing) {
                            ChartDrawing cd = (ChartDrawing) dec;
                            // The drawing is tied to a series by key; if the key matches no
                            // series, or a series of another type, the drawing is painted with
                            // null series data.
                            SeriesData seriesdata = ab.getSeries().findSeriesByKey(cd.getSeriesIdentifier());
                            cd.paint(seriesdata instanceof app.chart2.ChartSeries ? (app.chart2.ChartSeries)seriesdata : null, mapping);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void addListener(ChartEventListener chartChangeListener) {
        // Registration is idempotent by equals, so a listener added twice is notified once.
        if (listeners.contains(chartChangeListener))
            return;
        listeners.add(chartChangeListener);
    }

    @Override
    public ChartingTool getTool() {
        return tool;
    }

    @Override
    synchronized public void notifyEvent(ToolPoint model) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onPointerMoved(model);

        if (tool != null)
            tool.onMouseWheel(model);
    }

    /*
     Updates the ID used for this chart.
     */
    @Override
    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public SeriesLayout getDrawingManager() {
        return drawingManager;
    }

    @Override public int indexOfPlotAt(int x, int y) {
        // The lower index wins where plot bounds overlap; -1 means no plot contains the point.
        for (int j = 0; j < plots.size(); j++) {
            if (((ChartPlot)plots.get(j)).getBounds().contains(x, y))
                return j;
        }
        return -1;
    }

    @Override synchronized public void notifyPlotChanged(ChartMouseEvent.MouseAction action, ChartMouseEvent event) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners)
            cel.onMouseEvent(action, event);
        if (tool != null)
            tool.onMouseDragged(action, event);
    }

    @Override  public void clearAndRefresh() {
        for (ChartPlot plot : (List<ChartPlot>) this.getPlots()) {
            for (AxisBinding ab : (List<AxisBinding>) plot.getBindings()) {
                ElementList data = ab.getSeries().getElements();
                // Only the drawings in each binding's element list are removed; series and plots
                // stay, and refreshLayout then relays out and notifies.
                data.getElements().clear(); // clear all drawings
            }
        }
        refreshLayout();
    }

    @Override synchronized public void notifyLayerChanged(ChartEventListener.HistoryAction id, EditAction active) {
        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners) cel.onHistoryAction(id, this, active);
    }

    @Override public StyledDrawing findDrawing(Identifier id) {
        // Linear search over freshly built wrappers; the first styled drawing whose series
        // identifier equals id is returned, and id must be non-null because equals is called on
        // it.
        for (Drawing data : this.getDataSeries()) {
            if (data instanceof StyledDrawing) {
                StyledDrawing series = (StyledDrawing)data;
                if (id.equals(series.getModel().getSeries().getIdentifier()))
                    return series;
            }
        }
        return null;
    }

    @Override synchronized public void notifySelectionChanged(ChartEventListener.ObjectEvent event, ChartElement value) {
        // The highlight flag is set before listeners run, so they observe the new state; other
        // event kinds leave it unchanged, and value must be non-null for the two that touch it.
        if (event==ChartEventListener.ObjectEvent.ObjectSelected)
            value.setHighlighted(true);
        if (event== ChartEventListener.ObjectEvent.ObjectDeselected)
            value.setHighlighted(false);

        List<ChartEventListener> listeners = getListeners();
        for (ChartEventListener cel : listeners) cel.onObjectEvent(event, this, value );
    }

    @Override
    public void setTool(ChartingTool ct) {
        // The tool is replaced before listeners are told, with both old and new tool; passing null
        // removes the tool, and setting the same tool again still notifies.
        ChartingTool old = tool;
        this.tool = ct;
        notifyToolChanged(this, old, ct);

    }

}
