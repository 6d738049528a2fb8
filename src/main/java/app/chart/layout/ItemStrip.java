/*
 * Lays out and paints a strip of series items for one plot, each drawn as a filled, outlined
 * colour square followed by its label. computeItems must run before layoutContent and paintItems:
 * it derives every spacing field from the canvas font metrics, rebuilds the entry list from the
 * plot's bindings, and measures the strip's size. When overflow is enabled and the strip is not
 * highlighted, items that do not fit on the single row are replaced by three dots; otherwise they
 * wrap onto further rows. Double-clicks and drags on the strip act on the chart's plot list.
 */
package app.chart.layout;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import chart.Chart;
import chart.series.ChartSeries;
import chart.series.SeriesGroup;
import charting.ChartElement;
import graph.geometry.PlotRect;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Calculates layout of each series item in the plot.
 *
 */
public class ItemStrip extends ChartElement {

   /**
    * Width is the square's slot plus the label text: with metrics.left at 10 and text 40 wide,
    * width is 2 × 10 + 40 = 60, matching leftMargin plus the text.
    */
   public static class Entry {
      public double width;
      public ChartSeries item;
      public String label;

      public Entry(ChartCanvas canvas, ChartCanvas.Layout layout, ChartSeries item1) {
         this.item = item1;
         this.label = item1.getData().getName2();
         // A series whose data has no name is shown as "N/A".
         if (this.label == null) {
            label = "N/A";
         }
         this.width = layout.left *2.0 + canvas.stringWidth(
               this.label);
      }
   }

   private ChartPlot owner;
   private boolean overflowEnabled = true;
   private PlotRect bounds3;
   /**
    * Spacing values derived from the font metrics in computeItems; they stay 0 until it runs.
    */
   private double halfSlot = 0.0,
         tickSize = 0.0,
         leftMargin = 0.0;
   
   // Space kept free at the end of a row for the overflow marker
   private double threshold = 0.0;
   
   /**
    * Vertical offset of the square and the overflow dots within a row, set to metrics.right plus
    * metrics.top.
    */
   private double topOffset = 0.0;
   
   /**
    * Height of one row, also used as the strip's height per row.
    */
   public double groupSpacing = 0.0;
   private ChartCanvas.Layout metrics;
   private java.util.List items = new ArrayList(10);
   private List seriesList;

   /**
    * Calculates layout of each series item in the plot.
    *
    * @param parent ChartPlot 
    */
   public ItemStrip(ChartPlot parent) {
      this.owner = parent;
      this.seriesList = parent.getBindings();
      this.bounds3 = parent.getBounds();
      
      this.metrics = new ChartCanvas.Layout();
   }

   /**
    * The square starts halfSlot into the entry and is metrics.left on each side; the label starts
    * at leftMargin. With metrics.left at 10 the square spans x+5 to x+15 and the label starts at
    * x+20.
    */
   private void drawItem(ChartCanvas canvas, ItemStrip.Entry entry, double x, double y) {
      canvas.setColor(entry.item.getColor());
      double x2 = x + this.halfSlot;
      double y2 = y + this.topOffset;
      double w = this.metrics.left;
      double h = this.metrics.left;
      
      canvas.fillRect(x2, y2, w, h);
      
      canvas.setColor(canvas.getTheme().getForeground());
      x2 = x + this.halfSlot;
      y2 = y + this.topOffset;
      w = this.metrics.left;
      h = this.metrics.left;
      
      canvas.drawRect(x2, y2, w, h);
      canvas.setColor(canvas.getTheme().getTextColor());
      // The label is shortened to fit within the plot width less the left margin.
      String s = canvas.ellipsizeTextTo(entry.label, entry.width, this.bounds3.width - this.leftMargin);
      canvas.drawString(s,  x + this.leftMargin,  y + this.metrics.span);
   }

   @Override
   public void mouseClicked(Chart chart, int clickCount, int x, int y) {

      // Only a double-click inside the strip acts; an index of 0 or below ends the handler without
      // changing anything.
      if (clickCount == 2 && this.getBounds().contains(x, y)) {
         int plotIndex = chart.indexOfPlotAt(x, y);
         if (plotIndex <= 0) {
            return;
         }

         chart.getDrawingManager().adjustBoundary(plotIndex, 0);
      }

   }

   @Override
   public void mouseDragged(Chart chart, int x, int y, int x2, int y2) {
      // Move the plot when it is dragged past the middle of another plot
      int startIndex = chart.getPlots().indexOf(this.owner);
      int endIndex = chart.indexOfPlotAt(x, y);
      if (endIndex >= 0 && startIndex >= 0) {
         ChartElement targetPlot = (ChartPlot) chart.getPlots().get(endIndex);
         ChartPlot sourcePlot = (ChartPlot) chart.getPlots().get(startIndex);
         if (targetPlot != sourcePlot) {
            double centerY = targetPlot.getBounds().y + targetPlot.getBounds().height / 2.0;
            // A move happens only when the pointer is past the target plot's vertical centre in
            // the direction of the move; with plots A, B, C, dragging A onto C removes A, giving
            // B, C, and reinserts it at index 2, giving B, C, A.
            boolean swap = startIndex > endIndex && centerY > y;
            swap |= startIndex < endIndex && centerY < y;
            if (swap) {
               chart.getPlots().remove(startIndex);
               chart.getPlots().add(endIndex, sourcePlot);
            }

         }
      }
   }

   public void paintItems(ChartCanvas canvas) {
      // The fields this method reads are set by computeItems, which must have run with the current
      // font.
      this.applyLayout(canvas);
      canvas.setColor(canvas.getTheme().getForeground());
      canvas.setFont(canvas.getTheme().getFont());
      canvas.setStroke(canvas.getTheme().getStroke());
      
      
      // Lay out the items from left to right, wrapping into new rows
      Bounds b = this.bounds3;
      double x = b.x;
      double y = b.y;
      double xMax = x + b.width;

      int i = 0;

      for (int num = 0; i < this.items.size(); ++num) {
         ItemStrip.Entry e = (ItemStrip.Entry) this.items.get(i);
         // An item is placed on the current row only if it ends before the space reserved for the
         // overflow dots.
         if (e.width + x < xMax - this.threshold) {
            this.drawItem(canvas, e, x, y);
            x += e.width;
         } else {
            if (this.overflowEnabled && !this.isHighlighted()) {
               canvas.setColor(canvas.getTheme().getForeground());
               double radius = this.tickSize;
               // Three dots of diameter tickSize sit 2, 4 and 6 diameters in from the right edge;
               // with tickSize 5 they start at xMax−10, −20 and −30, inside the threshold of 40.
               canvas.fillOval(xMax - radius * 2.0, y + this.topOffset + radius, radius, radius);
               radius = this.tickSize;
               canvas.fillOval(xMax - radius * 4.0, y + this.topOffset + radius, radius, radius);
               radius = this.tickSize;
               canvas.fillOval(xMax - radius * 6.0, y + this.topOffset + radius, radius, radius);
            } else {
               x = this.bounds3.x + e.width;
               // num is 0 only for the first item, so a first item too wide for an empty row is
               // drawn on the first row rather than opening a new one.
               y += num == 0 ? 0.0 : this.groupSpacing;
               this.drawItem(canvas, e, this.bounds3.x, y);
            }
         }

         ++i;
      }

      b = this.bounds3;
      // The strip's height is one groupSpacing per row drawn: two rows put y one groupSpacing
      // below b.y, giving 2 × groupSpacing.
      this.setBounds(b.x, b.y, b.width, y - b.y + this.groupSpacing);
   }

   public ChartPlot getOwner() {
      return this.owner;
   }

   public void computeItems(ChartCanvas canvas, double width, double height) {
      canvas.setFont(canvas.getTheme().getFont());
      // Metrics are recomputed only when the theme's font object differs from the one they were
      // measured with.
      if (this.metrics == null || this.metrics.font != canvas.getTheme().getFont()) {
         this.metrics = canvas.getLayout();
         this.groupSpacing = this.metrics.span + this.metrics.right * 2.0;
         this.halfSlot = this.metrics.left / 2.0;
         this.leftMargin = this.halfSlot + this.metrics.left + this.halfSlot;
         this.tickSize = this.metrics.left / 2.0;
         this.threshold = this.tickSize * 8.0;
         this.topOffset = this.metrics.right + this.metrics.top;
      }

      // The strip starts at one row high and as wide as given.
      this.offsetY = this.groupSpacing;
      this.offsetX = width;
      this.items.clear();
      double nextOffsetY = 0.0;
      Iterator i = this.seriesList.iterator();

      // The outer loop runs its body once and returns after every binding is visited.
      while (true) {
         Iterator j;
         Iterator k;
         ChartSeries item;
         double itemWidth;
         while (i.hasNext()) {
            AxisBinding binding = (AxisBinding) i.next();
            j = binding.getSeries().getGroups().iterator();

            while (j.hasNext()) {
               k = ((SeriesGroup) j.next()).getSeries().iterator();

               while (k.hasNext()) {
                  item = (ChartSeries) k.next();
                  if (item.getData() != null) {
                     
                     // Row wrapping is measured against the width less the overflow reserve; with
                     // width 300, threshold 40 and entries 100 wide, the running sum goes 100,
                     // 200, 300, which exceeds 260, so the third entry starts a second row and
                     // offsetY becomes 2 × groupSpacing.
                     itemWidth = width - this.threshold;
                     Entry entry = new Entry(canvas, this.metrics, item);
                     this.items.add(entry);
                     if (!this.overflowEnabled || this.isHighlighted()) {
                        nextOffsetY += entry.width;
                        if (nextOffsetY > itemWidth) {
                           nextOffsetY = entry.width;
                           this.offsetY += this.groupSpacing;
                        }
                     }
                  }
               }
            }
         }

         return;
      }
   }

   /**
    * Places the strip across the top of its plot, as wide and as high as computeItems measured.
    */
   public void layoutContent(ChartCanvas canvas) {
      PlotRect plot = this.owner.getBounds();
      // offsetX and offsetY come from computeItems, so it must run first.
      this.setBounds(plot.x, plot.y, this.offsetX, this.offsetY);
   }

   public void setOverflowEnabled(boolean overflowEnabled) {
      this.overflowEnabled = overflowEnabled;
   }
}
