package app.chart.layout;

import graph.geometry.Bounds;
import app.chart.ChartDefaults;
import app.chart4.ChartCanvas;
import app.style.Color2;
import chart.Chart;
import charting.ChartElement;
import graph.geometry.PlotRect;

/**
 * Creates legend labels which are attributed to each data series.
 *
 */
public class LegendPanel extends ChartElement {
   private ChartPlot owner;
   private PlotRect rect;
   private ItemStrip strip;
   private PlotRect bounds4;

   /**
    * Constructor class for creating legend labels
    *
    * @param parent ChartPlot 
    */
   public LegendPanel(ChartPlot parent) {
      this.bounds4 = this.getBounds();
      this.owner = parent;
      this.strip = parent.getGridLayer();
      this.rect = this.strip.getBounds();
   }

   @Override
   public void mouseClicked(Chart chart, int click, int mouseX, int mouseY) {
      this.owner.getGridLayer().mouseClicked(chart, click, mouseX, mouseY);
   }

   @Override
   public void mouseDragged(Chart chart, int mouseX1, int mouseX2, int mouseY1, int mouseY2) {
      int index = chart.getPlots().indexOf(this.owner);
      // The first plot is never resized by dragging. Its new height is the owner height minus the
      // fourth mouse argument.
      if (index != 0) {
         double height = this.owner.getBounds().height - mouseY2;
         chart.getDrawingManager().adjustBoundary(index, (int) height);
      }

   }

   /**
    * Updates the bounds and location of the legend label, takes in the chart canvas to draw it.
    *
    * @param canvas ChartCanvas 
    * @param chart Chart
    */
   public void layoutLegend(ChartCanvas canvas, Chart chart) {
      Bounds b = this.rect;
      
      // The marker starts a third of the strip height down. Its height is capped at the middle
      // third, or at groupSpacing if that is smaller. For example, height 30 gives y=10 and height
      // min(10, groupSpacing).
      double y = b.height * 1.0 / 3.0;
      // Centering uses the width the marker is drawn with.
      double w = ChartDefaults.defaultHeight * 2;
      double x = b.getCenterX() - w / 2.0;
      
      b = this.rect;
      double h = b.height;
      this.bounds4.setRect(x, b.y, w, h);
      Color2 c = Color2.withAlphaScale(canvas.getTheme().getForeground(), 0.25);
      canvas.setColor(c);
      canvas.drawRect(x, b.y + y, w, Math.min(b.height - y * 2.0, this.strip.groupSpacing));
   }

   public ChartPlot getOwner() {
      return this.owner;
   }
}
