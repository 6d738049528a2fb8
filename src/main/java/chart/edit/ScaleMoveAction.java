/*
 * Moves a series or a whole scale between chart plots in one of three ways, chosen by mode.
 * Everything happens in the constructor, followed by a refresh. apply and revert are empty, so
 * this action cannot be undone or redone.
 */
package chart.edit;

import app.chart.layout.AxisBinding;
import app.chart.layout.ChartPlot;
import app.drawing.StyledDrawing;
import chart.Chart;
import chart.series.SeriesCollection;

public class ScaleMoveAction
        implements EditAction
 {
    public static enum ScaleMoveMode
    {
        MoveSeriesToNewScale,
        MergeSeriesWithScale,
        MoveScaleToWindow
    }

    /**
     * The entries line up with the enum constants in declaration order. For example, index 1 holds
     * the label for MergeSeriesWithScale.
     */
    public static final String[] actionLabels =
    {
        "Move series to new scale",
        "Merge series with scale",
        "Move scale to window"
    };

    private Chart chart;

    
    public ScaleMoveAction(Chart chart, ChartPlot plotItemSrc, StyledDrawing styledDrawing, ScaleMoveMode mode)
    {
        // The move is skipped when either argument is null or the drawing already belongs to the
        // target plot. In that case the method returns before chart is set and before refresh
        // runs.
        if (plotItemSrc == null || styledDrawing == null || styledDrawing.getChart() == plotItemSrc)
            return;
        
        this.chart = chart;
        
        switch (mode) {
            
            case MoveSeriesToNewScale:
            {
                SeriesCollection groupDst = new SeriesCollection();
                // The group is put into the new collection and attached to the target plot before
                // it is taken out of its old collection. For a short time it is held by both.
                groupDst.addGroup(styledDrawing.getStyle3());
                plotItemSrc.addSeries(groupDst);
                plotItemSrc.selectSeries(groupDst);
                styledDrawing.getStyle().getGroups().remove(styledDrawing.getStyle3());
                
                // If the group that the series is moved from contains no series, remove it from its chartPlot.
                if (styledDrawing.getStyle().getGroups().size() == 0)
                    styledDrawing.getChart().removeSeries(styledDrawing.getStyle());
                
                break;
            }
            
            case MergeSeriesWithScale:
            {
                // Both checks only break out of the switch. With no bindings or no selected
                // binding, nothing moves, but the refresh below still runs.
                if (plotItemSrc.getBindings().size() == 0)
                    break;

                AxisBinding binding = plotItemSrc.getSelectedBinding();
                if (binding == null)
                    break;

                // The group joins the series of the target plot's currently selected binding.
                binding.getSeries().addGroup(styledDrawing.getStyle3());
                styledDrawing.getStyle().getGroups().remove(styledDrawing.getStyle3());

                // If the group that the series is moved from contains no series, remove it from its chartPlot.
                if (styledDrawing.getStyle().getGroups().size() == 0)
                    styledDrawing.getChart().removeSeries(styledDrawing.getStyle());
                
                break;
            }
            
            case MoveScaleToWindow:
            {
                // Moves the whole binding. Its series is detached from the source chart, and the
                // binding itself is then attached to the target plot.
                AxisBinding binding = styledDrawing.getSeries();
                styledDrawing.getChart().removeSeries(binding.getSeries());
                plotItemSrc.addBinding(binding);
                plotItemSrc.selectSeries(binding.getSeries());

                break;
            }

        }

        refresh();
    }

    /**
     * Empty. The constructor has already made the change, so applying or undoing this action
     * leaves the chart unchanged.
     */
    @Override
    public void apply()
    {
        
    }

    @Override
    public void revert()
    {
        
    }
    
    public void refresh()
    {
        chart.refreshLayout();
        chart.enableAllComponents();
    }
 }
