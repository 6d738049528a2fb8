/*
 * updateMetrics must run before drawText, since it caches the canvas layout and derives the dot
 * size, indent and row step from it, and takes the text color from the theme foreground and the
 * dot color from that foreground with an alpha scale of 0.5. It refreshes these only when the
 * theme font or foreground object changes. drawText then places the title's newline-separated
 * entries left to right, starting a new row when an entry would not fit, while drawLabel lays out
 * a separate text pattern at the plot's lower-left corner.
 */
package app.chart.layout;

import graph.geometry.Bounds;
import app.chart4.ChartCanvas;
import charting.ChartElement;
import graph.geometry.PlotRect;
import graph.geometry.ScalePair;
import lib.drarivan.chart2d.drawings.patterns.TablePattern;
import app.style.Color2;

/*
 * Draws the plot title text, line by line with a marker dot before each line, and the plot label.
 */
public class TitleRenderer extends ChartElement
{
	protected TablePattern textPattern;
	private Color2 font;
	private Color2 subFont;
	private double charSpacing;
	private double halfCharWidth;
	private double lineHeight;
	private PlotRect bounds2;
	private ChartCanvas.Layout metrics;
	private String text;
	private boolean visible2;

	private ChartPlot owner;

	public TitleRenderer(ChartPlot owner)
	{
		this.textPattern = new TablePattern();
		this.text = null;
		this.visible2 = true;
		this.bounds2 = this.getBounds();
		this.owner = owner;
	}

	// Draw one title line with a marker dot before it; lines below the bounds are skipped
	private void drawLine(ChartCanvas g, String line, double fx, double fy, double lineHeight)
	{
		if (fy + lineHeight > this.bounds2.bottom)
			return;
		g.setColor(this.subFont);
		g.fillOval(fx + this.halfCharWidth, fy + this.metrics.right + this.metrics.top, this.charSpacing, this.charSpacing);
		g.setColor(this.font);
		g.drawString(line, fx + this.lineHeight, fy + lineHeight);
	}

	@Override
	public void applyLayoutFull(ChartCanvas g)
	{
		return;
	}

	public void drawText(ChartCanvas g)
	{
		String text = this.text;
		if (text == null)
			return;

		g.setColor(this.font);
		g.setFont(g.getTheme().getFont());
		String[] lines = text.split("\n");

		double fx = this.bounds2.x + this.halfCharWidth;
		double fy = this.bounds2.y;

		for (int i = 0; i < lines.length; i++)
		{
			// Each entry needs the indent plus its text width; with an indent of 16 and text 40
			// wide, it takes 56.
			double charcellWidth = this.lineHeight + g.stringWidth(lines[i]);
			double nextX = fx + charcellWidth;
			// The comparison is strict, so an entry that would end exactly on the right edge
			// wraps.
			if (nextX < this.bounds2.x + this.bounds2.width)
			{
				drawLine(g, lines[i], fx, fy, this.metrics.span);
				fx = nextX;
			}
			else
			{
				// Wrap to the start of the next row
				fx = this.bounds2.x + charcellWidth;
				// fx already points just past this entry at the row start, so the next entry
				// continues after it on the new row.
				fy += this.metrics.span;
				drawLine(g, lines[i], this.bounds2.x, fy, this.metrics.span);
			}
		}
	}

	public void drawLabel(ChartCanvas g, ScalePair scale, PlotRect rect, String tickLabel)
	{
		this.textPattern.setFont(g.getTheme().getLabelFont());
		this.textPattern.setTextColor(g.getTheme().getTextColor());
		this.textPattern.setTextColor(g.getTheme().getForeground());
		this.textPattern.setText(tickLabel);

		this.textPattern.layoutText(g);
		double pixelTopOfEll = g.transformX(6.0D);

		// Align label to the lower-left corner of the plot rectangle, inset by the padding
		Bounds b = this.textPattern.getBounds();
		this.textPattern.setPosition(scale, rect, rect.x + pixelTopOfEll,
									 rect.bottom - (b.height) - pixelTopOfEll);
		this.textPattern.draw(g, scale, rect);
	}

	public void updateMetrics(ChartCanvas g, double domainAxisArea, double rangeAxisArea)
	{
		g.setFont(g.getTheme().getFont());

		// The fonts are compared by reference, so an equal but distinct font object also triggers
		// a refresh.
		if (this.metrics == null || this.metrics.font != g.getTheme().getFont())
		{
			this.metrics = g.getLayout();
			this.charSpacing = this.metrics.left;
			this.halfCharWidth = this.charSpacing / 2.0D;
			// With a layout left of 8, the dot is 8 wide, the half width is 4, and each entry's
			// text is indented by 16 from its start.
			this.lineHeight = this.charSpacing + this.halfCharWidth + this.halfCharWidth;
		}

		if (this.font == null || this.font != g.getTheme().getForeground())
		{
			this.font = g.getTheme().getForeground();
			this.subFont = Color2.withAlphaScale(this.font, 0.5D);
		}
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
