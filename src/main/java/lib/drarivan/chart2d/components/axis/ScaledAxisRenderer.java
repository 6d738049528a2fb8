/*
 * Draws and manages a vertical value axis for one series collection, choosing among four shared
 * scale types. drawAxisBounds is the measuring pass: it caches font metrics, builds the tick set
 * and computes offsetX, the axis width. paintAt then uses those cached fields to place the spine,
 * tick marks, labels, the scale-name box at the top and the handle strip at the bottom, so
 * drawAxisBounds must run first. layout binds the series and copies its scale and visibility into
 * two parameters, and their listener writes later changes back to the series. Clicks on the strip
 * highlight the series bound to this axis, other clicks with modifier 2 cycle the scale type, and
 * drags either widen the value range or shift the series' tolerance box.
 */
package lib.drarivan.chart2d.components.axis;

import java.util.List;

import chart.Chart;
import chart.series.SeriesCollection;
import app.chart4.ChartCanvas;
import app.chart4.ChartCanvas.Layout;
import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner.AxisSide;
import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import app.params.ParameterListener;
import graph.geometry.ClampedRect;
import graph.geometry.PlotRect;
import graph.geometry.Range;
import graph.geometry.ScalePair;
import graph.scale.ContinuousScale;
import graph.scale.Scale;
import app.style.Color2;

public class ScaledAxisRenderer extends NumericAxis implements AxisOwner {

    /**
     * Shared by every instance. The cycle in mouseClicked finds the current scale by reference, so
     * a series scale that is not one of these four instances is never matched, and cycling
     * continues from the last cycleIndex.
     */
    private static Scale[]                scaleTypes =
            new Scale[] { new ContinuousScale.LinearScale(),
                    new ContinuousScale.LogScale(),
                    new ContinuousScale.InvertedLinearScale(),
                    new ContinuousScale.LogScale.InvertedLogScale() };
    private Parameter                     scaleProperty, autoScaleProperty;
    private AxisSide                      axisPosition = AxisSide.Left;
    private SeriesCollection              series;
    private PlotRect                      axisRect    = new PlotRect();
    private PlotRect                      plotBounds  = getBounds();
    /**
     * Replaced on every drawAxisBounds call by ticksFor; paintAt draws its values and formatted
     * labels at matching indices.
     */
    private Ticks                         tickSet     = new Ticks(new double[] { 0 });
    /**
     * Font metrics from the canvas, refreshed only when the theme font changes. left serves as the
     * tick label height, span sets the tick length, and right adds height to the scale-name box.
     */
    private Layout                        labelMetrics;
    private double                        labelWidth, labelX, labelExtent,
            titleOffset, tickHeight;
    private double                        majorTickStart, majorTickEnd,
            minorTickStart, minorTickEnd, tickLength, minorTickLength;
    private double                        halfHeight, labelGap;
    private double                        handleSize, innerStart, innerEnd;
    /**
     * Index into scaleTypes of the scale last chosen by cycling; it is kept between clicks.
     */
    private int                           cycleIndex  = 0;

    protected String                      propertiesLabel = setParameterName(
            "P", "Properties");

    public ScaledAxisRenderer() {
        super();
        this.scaleProperty = addParameter("P:Scale", "Scale", DataTypes.timeType,
                scaleTypes[0], scaleTypes);
        this.autoScaleProperty = addParameter("P:Auto-Scale", "Auto Scale",
                DataTypes.bigDecimalType, true);
        // Ignores changes until layout has bound a series. A Scale value becomes the series' Y
        // scale. A Boolean for auto scale becomes the series' visible flag, which mouseDragged
        // reads to choose between widening the range and shifting the tolerance box.
        ParameterListener propertyListener = new ParameterListener() {
            @Override
            public void onValueChanged(Parameter parameter, Object oldValue,
                    Object newValue) {
                if (series == null) {
                    return;
                }
                if (parameter == scaleProperty && newValue instanceof Scale) {
                    series.getRange().setScaleY((Scale) newValue);
                }

                if (parameter == autoScaleProperty && newValue instanceof Boolean) {
                    series.setVisible((Boolean) newValue);
                }
            }
        };
        scaleProperty.addListener(propertyListener);
        autoScaleProperty.addListener(propertyListener);
    }

    /**
     * Fills a strip handleSize tall along the bottom of plotBounds, and that strip is the click
     * target tested in mouseClicked. When the plot is no taller than the strip, nothing is drawn
     * and axisRect keeps its previous bounds. A highlighted series gets an accent overlay at half
     * alpha, inset by a quarter handleSize on each side: with handleSize 10, gh is 5, so the
     * overlay starts 2.5 in and is 5 narrower and shorter.
     */
    private void drawFrame(ChartCanvas canvas, ScalePair scale) {
        if (plotBounds.height <= handleSize) {
            return;
        }
        canvas.setColor(canvas.getTheme().getForeground());
        axisRect.setBounds(plotBounds.x, plotBounds.maxY - handleSize, plotBounds.width,
                handleSize);
        canvas.fillRect(axisRect);
        if (series != null && series.isHighlighted()) {
            double gh = handleSize / 2.0;
            canvas.setColor(Color2.withAlphaScale(canvas.getTheme().getAccent(), 0.5));
            canvas.fillRect(axisRect.x + gh / 2.0, axisRect.y + gh / 2.0,
                    axisRect.width - gh, axisRect.height - gh);
        }
    }

    /**
     * Boxes the scale name at the top of the axis for every scale whose class is not exactly
     * LinearScale. Nothing is drawn if two tick heights exceed the plot height. The name is
     * centred using labelWidth from drawAxisBounds, and the box height, tickHeight plus
     * labelMetrics.right, matches the space paintAt reserves through innerStart.
     */
    private void drawSeriesLabel(ChartCanvas canvas, ScalePair scale) {
        if (scale.getScaleY().getClass() == ContinuousScale.LinearScale.class) {
            return;
        }
        if (tickHeight * 2.0 > plotBounds.height) {
            return;
        }
        canvas.setColor(canvas.getTheme().getForeground());
        canvas.setFont(canvas.getTheme().getTitleFont());
        canvas.drawRect(plotBounds.x, plotBounds.y, plotBounds.width,
                tickHeight + labelMetrics.right);
        String label = scale.getScaleY().getName();
        canvas.drawString(label,
                plotBounds.x + plotBounds.width / 2.0 - labelWidth / 2.0,
                plotBounds.y + labelMetrics.left);

    }

    /**
     * The label text is drawn only when isVisible is set, with y + height/2 as its baseline so the
     * text sits roughly centred on the tick. The grid line controlled by isVisible2 is drawn
     * whether or not the label was shown.
     */
    private void drawTickLabel(boolean isVisible, ChartCanvas canvas,
            Color2 foreground, PlotRect bounds, String label, double y,
            double height) {
        if (isVisible) {
            canvas.setColor(foreground);
            canvas.drawString(label, labelX, y + height / 2.0);
        }
        if (!isVisible2()) {
            return;
        }
        drawHorizontalLine(canvas, y, bounds, canvas.getTheme().getGridColor());
    }

    @Override
    public AxisSide getAxisHost() {
        return axisPosition;
    }

    @Override
    public void setAxisHost(AxisSide axisPosition) {
        this.axisPosition = axisPosition;
    }

    /**
     * Draws the axis spine on the edge that faces the plot: a right-hand axis gets a line on its
     * left edge and a left-hand axis on its right edge. Other sides draw nothing.
     */
    @Override
    public void applyLayout(ChartCanvas canvas) {
        final Color2 fg = canvas.getTheme().getForeground();
        canvas.setColor(fg);
        if (axisPosition == AxisSide.Right) {
            canvas.drawLine(plotBounds.x, plotBounds.y, plotBounds.x,
                    plotBounds.maxY);
        }
        if (axisPosition == AxisSide.Left) {
            canvas.drawLine(plotBounds.maxX, plotBounds.y, plotBounds.maxX,
                    plotBounds.maxY);
        }
    }

    /**
     * The hit test uses a square of side handleSize centred on the click, so a click up to half a
     * handle away from the strip still counts.
     */
    @Override
    public void mouseClicked(Chart host, int modifiers, int px, int py) {
        // a click on the frame below the axis selects only the series bound to this axis
        if (axisRect.intersects(
                px - handleSize / 2.0, py - handleSize / 2.0,
                handleSize, handleSize)) {
            // If no plot lies under the point, the click does nothing. Setting false for the other
            // bindings clears any earlier highlight on them.
            ChartPlot plot = host.getPlotAt(px, py);
            if (plot == null) {
                return;
            }
            List<AxisBinding> bindings = plot.getBindings();
            for (AxisBinding binding : bindings) {
                SeriesCollection series = binding.getSeries();
                series.setHighlighted(
                        binding.getAxisBase() == this);
            }
        } else {
            // modifier value 2 cycles through the scale types
            if (modifiers == 2 && series != null) {
                // If the current scale is not found, cycleIndex keeps its previous value and the
                // step below starts from there.
                Scale currentScale = series.getRange().getScaleY();
                for (int i = 0; i < scaleTypes.length; i++) {
                    if (currentScale == scaleTypes[i]) {
                        cycleIndex = i;
                        break;
                    }
                }
                // Wraps after the last type: with four types, index 3 becomes 4 and is then reset
                // to 0, the linear scale.
                cycleIndex++;
                if (cycleIndex > scaleTypes.length - 1) {
                    cycleIndex = 0;
                }
                scaleProperty.setValue(scaleTypes[cycleIndex], true);
                host.refreshLayout();
            }
        }
    }

    /**
     * The nclicks argument is used as a pixel distance and divided by the title layer height,
     * giving a fraction of that height.
     */
    @Override
    public void mouseDragged(Chart host, int x, int y, int modifier, int nclicks) {
        ChartPlot plot = host.getPlotAt(x, y);
        if (plot == null) {
            return;
        }
        // only the first binding whose area holds the point is adjusted
        for (AxisBinding binding : (List<AxisBinding>) plot.getBindings()) {
            if (binding.getAxis().getBounds().contains(x, y)) {
                SeriesCollection series = binding.getSeries();
                ClampedRect box = series.getTolerance();
                Scale scale = series.getRange().getScaleY();
                Range range = series.getRange().getRangeY();
                if (range == null) {
                    return;
                }
                // A series that is not visible (auto scale off) has its range widened in scale
                // space by the same amount at both ends. For example, on a linear scale with range
                // 0 to 100, nclicks 10 and title layer height 200, the fraction is 0.05 and the
                // delta 5, so the range becomes -5 to 105. The change is applied only if the scale
                // accepts both new bounds.
                if (!series.isVisible()) {
                    double pixelToCard = nclicks / plot.getTitleLayer().getBounds().height;
                    double card0 = scale.toScale(range.min);
                    double card1 = scale.toScale(range.max);
                    double pixeltoCard =
                            Math.abs(card1 - card0) * pixelToCard;
                    double value0 = scale.fromScale(card0 - pixeltoCard);
                    double value1 = scale.fromScale(card1 + pixeltoCard);
                    if (scale.inBounds(value0) && scale.inBounds(value1)) {
                        range.setBounds(value0, value1);
                    }
                } else {
                    // A visible series instead shifts its tolerance box vertically by the raw
                    // fraction, and only while both edges stay within 0 to 0.75. For example,
                    // startY 0.1 and endY 0.2 with fraction 0.05 become 0.15 and 0.25.
                    double pixelToBox = nclicks / plot.getTitleLayer().getBounds().height;
                    double newLeft = box.startY + pixelToBox;
                    double newRight = box.endY + pixelToBox;
                    if (newLeft >= 0 && newRight >= 0 && newLeft <= 0.75
                            && newRight <= 0.75) {
                        box.setClamped(box.startX, newLeft, box.endX, newRight);
                    }

                }
                host.refreshLayout();
                return;
            }
        }

    }

    /**
     * Delegates to drawTickLabels with three theme colours, marking the value given as position.
     */
    @Override
    public void drawAxisLine(ChartCanvas canvas, ScalePair scale,
            PlotRect bounds, double position) {
        drawTickLabels(canvas, scale, bounds, position,
                canvas.getTheme().getBackgroundColor(),
                canvas.getTheme().getForeground(),
                canvas.getTheme().getAccent());
    }

    /**
     * Draws one value marker. The value at startY is formatted with the current tick format and
     * cut to fit offsetX minus two tick lengths. It is drawn over a filled box that spans the full
     * axis width, is tickHeight plus labelGap tall and is centred on the value's screen position;
     * the box is then outlined. Returns early until drawAxisBounds has set labelMetrics.
     */
    @Override
    public void drawTickLabels(ChartCanvas canvas, ScalePair scale,
            PlotRect bounds, double startY, Color2 foreground,
            Color2 background,
            Color2 border) {
        if (scale == null || scale.getRangeY() == null || labelMetrics == null
                || !isVisible()) {
            return;
        }
        canvas.setFont(canvas.getTheme().getFont());
        canvas.setStroke(canvas.getTheme().getStroke());
        String clipped =
                canvas.ellipsizeText(tickSet.format.format(startY),
                        offsetX - tickLength * 2);
        double screenY = scale.projectY(startY, bounds);
        double bgAdjust = tickHeight + labelGap;
        canvas.setColor(background);
        canvas.fillRect(plotBounds.x, screenY - bgAdjust / 2.0, offsetX,
                bgAdjust);
        canvas.setColor(foreground);
        drawTickLabel(true, canvas, foreground, bounds, clipped, screenY,
                labelMetrics.span);
        canvas.setColor(border);
        canvas.drawRect(plotBounds.x, screenY - bgAdjust / 2.0, offsetX, bgAdjust);
    }

    /**
     * Relies on the fields drawAxisBounds computed for the same scale. innerStart leaves room at
     * the top for the scale-name box, and innerEnd leaves one tick height at the bottom.
     */
    @Override
    public void paintAt(ChartCanvas canvas, ScalePair scale, PlotRect bounds) {

        if (scale == null || !isVisible()) {
            return;
        }

        Range range = scale.getRangeY();
        if (range == null) {
            return;
        }

        canvas.setFont(canvas.getTheme().getFont());
        canvas.setStroke(canvas.getTheme().getStroke());
        applyLayout(canvas);
        drawLabels(canvas, labelMetrics, axisPosition, halfHeight);

        double lastScreenY = bounds.y;
        innerStart = bounds.y + tickHeight + labelMetrics.right;
        innerEnd = bounds.y + bounds.height - tickHeight;

        // Tick marks start at the plot-facing edge. On a right axis they run rightward from x and
        // labels start two tick lengths in. On a left axis they end at maxX and labels start after
        // the title offset.
        if (axisPosition == AxisSide.Right) {
            minorTickStart = majorTickStart = plotBounds.x;
            majorTickEnd = plotBounds.x + tickLength;
            minorTickEnd = plotBounds.x + minorTickLength;
            labelX = plotBounds.x + tickLength * 2.0;
        }
        if (axisPosition == AxisSide.Left) {
            minorTickEnd = majorTickEnd = plotBounds.maxX;
            labelX = plotBounds.x + tickLength + titleOffset;
            majorTickStart = plotBounds.maxX - tickLength;
            minorTickStart = plotBounds.maxX - minorTickLength;
        }

        for (int i = 0; i < tickSet.values.length; i++) {
            double y = scale.projectY(tickSet.values[i], bounds);
            // A label is shown only if it fits fully inside the band and sits more than one
            // tickHeight from the last shown label. With tickHeight 12 and the last label at y
            // 100, a tick at 108 keeps its mark but hides its label. lastScreenY stays at 100
            // until a label is shown.
            boolean isVisible =
                    y - (tickHeight) / 2.0 > innerStart
                            && y + tickHeight / 2.0 < innerEnd
                            && Math.abs(y - lastScreenY) > tickHeight;
            lastScreenY = isVisible ? y : lastScreenY;
            // Ticks whose centre lies outside the band get no mark, label or grid line.
            if ((y < innerStart || y > innerEnd)) {
                continue;
            }
            drawTickLabel(isVisible, canvas, canvas.getTheme().getTextColor(), bounds,
                    tickSet.labels[i], y, labelMetrics.span);
            canvas.setColor(canvas.getTheme().getForeground());
            canvas.drawLine(majorTickStart, y, majorTickEnd, y);
            // Minor ticks sit at the value midpoint of neighbouring ticks, projected through the
            // scale. On a log scale they are therefore not halfway between the marks on screen.
            if (i != 0) {
                double iy = scale.projectY(
                        (tickSet.values[i - 1] + tickSet.values[i]) / 2.0,
                        bounds);
                if (iy > innerStart && iy < innerEnd) {
                    canvas.drawLine(minorTickStart, iy, minorTickEnd,
                            iy);
                }
            }
        }

        // Drawn after the ticks so the name box and handle strip paint over them.
        drawSeriesLabel(canvas, scale);
        drawFrame(canvas, scale);
    }

    /**
     * This measuring pass must precede paintAt. With no Y range, the axis collapses to width 1.
     */
    @Override
    public void drawAxisBounds(ChartCanvas canvas, ScalePair scale,
            double startX, double endX) {
        double nowidth;
        if (scale.getRangeY() == null) {
            offsetX = nowidth = 1;
            return;
        }
        canvas.setFont(canvas.getTheme().getFont());
        // Metrics are recomputed only on the first call or when the theme font is a different
        // object by reference. Every tick size derives from the font's span and left values.
        if (labelMetrics == null || labelMetrics.font != canvas.getTheme().getFont()) {
            labelMetrics = canvas.getLayout();
            halfHeight = labelMetrics.span / 2.0;
            labelGap = canvas.transformX(16.0);
            tickHeight = labelMetrics.left;
            tickLength = labelMetrics.span / 2.0;
            minorTickLength = tickLength / 2.0;
            handleSize = canvas.transformX(10.0);
        }
        boolean isLinear = scale.getScaleY().getClass() == ContinuousScale.LinearScale.class;
        Range range = scale.getRangeY();
        // Ticks are spaced at least one label height plus labelGap apart.
        tickSet = ticksFor(endX, range, tickHeight + labelGap);
        labelExtent = tickSet.measureLongest(canvas);
        // Width of the scale name drawn above the axis; linear scales show none.
        labelWidth = isLinear ? 0 : canvas.stringWidth(scale.getScaleY().getName());
        titleOffset =
                getLabel() != null ? labelMetrics.left + halfHeight : 0;
        // The axis width is the wider of scale name and tick labels, plus title offset, two tick
        // lengths and half a line. For example, labels 40 wide on a linear scale with no title and
        // span 12 give tickLength 6 and halfHeight 6, so 40 + 0 + 12 + 6 = 58.
        offsetX =
                Math.ceil(Math.max(labelWidth,
                        labelExtent)
                        + titleOffset
                        + tickLength * 2.0
                        + halfHeight);
    }

    /**
     * Binds the series that the listener, drawing and cycling use. Copies its current scale and
     * visibility into the parameters with false as the second argument, where mouseClicked passes
     * true.
     */
    @Override
    public void layout(SeriesCollection series) {
        this.series = series;
        scaleProperty.setValue(series.getRange().getScaleY(), false);
        autoScaleProperty.setValue(this.series.isVisible(), false);
    }

}
