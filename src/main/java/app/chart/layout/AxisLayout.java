package app.chart.layout;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import charting.ChartElement;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import java.util.List;
import lib.drarivan.chart2d.components.axis.AxisComponent;

/**
 * Computes and lays out the axis components for each plot.
 *
 */
public class AxisLayout {
   private ChartPlot owner;

   // X position and Y position 
   public double xPosition, yPosition;
   private double span;

   // Offsets for page and plot
   private double topOffset, // height of the item strip
      leftExtent, rightExtent;

   // Offsets for the stacked axes
   private double
      leftShift, leftStack, rightStack,

      gap;

   private double leftInset, rightInset;

   private PlotRect plotBounds,
      frameBounds, axisBounds;

   private boolean enabled;

   // Share of the chart height given to the plot; negative until the layout sets it.
   private double weight = -1.0;

   private List axes;
   private boolean ready;

   /**
    * Constructor class for computing and laying out the axis components.
    *
    * @param plot2d ChartPlot 
    */
   public AxisLayout(ChartPlot plot2d) {
      // Set all booleans and Double variables
      this.axisBounds = plot2d.getTitleLayer().getBounds();
      this.axes = plot2d.getBindings();
      // gap, the positions and both insets start at -1.0. layoutAxes adds leftInset and rightInset
      // directly, so setLeftInset and setRightInset must be called before it, or the title layer
      // is shifted by -1.
      this.gap = -1.0;
      this.plotBounds = plot2d.getBounds();
      this.enabled = false;
      this.ready = false;
      this.xPosition = -1.0;
      this.yPosition = -1.0;
      this.leftInset = -1.0;
      this.rightInset = -1.0;
      this.frameBounds = plot2d.getGridLayer().getBounds();
      this.owner = plot2d;
   }

   /**
    * Gets the value of the private gap 
    *
    * @return The gap value
    */
   public double getGap() {
      return gap;
   }

   /**
    * Gets the value of the private leftExtent 
    *
    * @return The value of all of the offsets added do to the left axes
    */
   public double getLeftExtent() {
      return leftExtent;
   }

   /**
    * Gets the value of the private rightExtent 
    *
    * @return The value of all of the offsets added do to the right axes
    */
   public double getRightExtent() {
      return rightExtent;
   }

   /**
    * Updates the bounds of the title layer and of the visible axes.
    *
    * @param canvas ChartCanvas (not used)
    */
   public void layoutAxes(ChartCanvas canvas) {
      // Initialize doubles
      this.topOffset = frameBounds.height;
      // leftShift is always 0.0 here, so the title layer height is just plot height minus
      // topOffset.
      this.leftShift = 0.0;
      this.leftStack = 0.0;
      this.rightStack = 0.0;
      
      // Update the bounds of the title layer from the insets and offsets.
      ChartElement titleLayer = owner.getTitleLayer();
      Bounds pltBounds = this.plotBounds;
      
      // Title layer is the plot minus the insets and the item strip. For example, plot x=0,
      // width=500, leftInset=40 and rightInset=30 give x=40 and w=430.
      double x = pltBounds.x + leftInset;
      double y = pltBounds.y + topOffset;
      double w = pltBounds.width - rightInset - leftInset;
      double h = pltBounds.height - topOffset - leftShift;
      titleLayer.setBounds(x,y,w,h);
      
      // Initialize len, the length of the axis (Used below as the height/length)
      double len = this.plotBounds.height - topOffset;
      
      
      // Iterate through all axis bindings
      for (int ix = 0; ix < this.axes.size(); ++ix) {
         
         // Get the axis of the binding
         AxisComponent.AxisOwner axisOwner = ((AxisBinding) this.axes.get(ix)).getAxisBase();
         AxisComponent axis = (AxisComponent) axisOwner;

         // If the axis is visible, update its bounds based on where the axis is located
         if (axis.isVisible()) {
            Bounds b;
            // The offset measured by drawAxisBounds in updateAxes is used as the axis width, so
            // updateAxes must run first.
            double axisWidth = axis.getOffsetX();
            // If the axis is on the left side
            if (axisOwner.getAxisHost() == AxisComponent.AxisOwner.AxisSide.Left) {
               // Set its bounds
               b = this.axisBounds;
               // Left axes stack outward from the left edge of axisBounds. With widths 30 then 20,
               // the first starts at b.x-30 and the second at b.x-50.
               axis.setBounds(b.x - axisWidth - this.leftStack, b.y, axisWidth, len);
               //Increment the leftStack double
               leftStack += axisWidth;
            }

            // If the axis is on the right side
            if (axisOwner.getAxisHost() == AxisComponent.AxisOwner.AxisSide.Right) {
               // Set the bounds, increment the right stack variable
               b = this.axisBounds;
               // Right axes stack outward from the right edge of axisBounds in list order.
               axis.setBounds(b.x + b.width + this.rightStack, b.y, axisWidth, len);
               rightStack += axisWidth;
            }
         }
      }

   }

   /**
    * Assigns each visible axis to a side, measures the axes and sums up the left and right extents.
    *
    * @param canvas ChartCanvas 
    * @param x The value passed on to each axis when it is measured
    * @param y Not used
    */
   public void updateAxes(ChartCanvas canvas,  double x, double y) {
      // Set the xPosition = x and reset the yPosition
      this.xPosition = x;
      this.yPosition = -1.0;
      // Span = the height of the plot - the height of the item strip
      this.span = this.plotBounds.height - this.frameBounds.height;

      int i;
      // For every visible axis in the list set it to either the left or right side
      for ( i = 0; i < this.axes.size(); ++i) {
         AxisComponent.AxisOwner axisOwner = ((AxisBinding) this.axes.get(i)).getAxisBase();
         if (((AxisComponent) axisOwner).isVisible()) {
            // Sides alternate by list index: 0 right, 1 left, 2 right. The index counts hidden
            // bindings too, so a hidden axis still uses up a slot.
            axisOwner.setAxisHost(i % 2 == 0 ? AxisComponent.AxisOwner.AxisSide.Right : AxisComponent.AxisOwner.AxisSide.Left);
         }
      }
      // Reset the left and right extents
      this.leftExtent = this.rightExtent = 0.0;

      // This second pass relies on every side being set by the loop above before the extents are
      // summed.
      for ( i = 0; i < this.axes.size(); ++i) {
         
         AxisComponent.AxisOwner axisOwner = ((AxisBinding) this.axes.get(i)).getAxisBase();
         AxisComponent axis = (AxisComponent)axisOwner;
         
         ScalePair pair = ((AxisBinding) this.axes.get(i)).getSeries().getRange();
         // Single-axis mode is on only when the list holds exactly one binding, hidden or not.
         axis.setSingleAxis(this.axes.size() > 1 ? false : true);
         // Every axis is measured, but only visible ones add to the extents.
         axis.drawAxisBounds(canvas,pair, x, this.span);
         if (axis.isVisible()) {
            if (axisOwner.getAxisHost() == AxisComponent.AxisOwner.AxisSide.Right) {
               this.rightExtent += axis.getOffsetX();
            }

            if (axisOwner.getAxisHost() == AxisComponent.AxisOwner.AxisSide.Left) {
               this.leftExtent += axis.getOffsetX();
            }
         }
      }

   }

   public void setLeftInset(double left0) {
      this.leftInset = left0;
   }

   public void setRightInset(double right0) {
      this.rightInset = right0;
   }

   public double getWeight() {
      return weight;
   }

   public void setWeight(double weight) {
      this.weight = weight;
   }

   public void setGap(double gap0) {
      this.gap = gap0;
   }
}
