/*
 * Bundles the colours, fonts and line stroke a chart draws with. The constructors chain: the
 * no-argument one feeds the seven-colour one, which reorders its arguments and adds three default
 * fonts before calling the ten-argument one that sets the fields. Getters expose each value,
 * several under more than one name; only the fill and border colours can be changed afterwards.
 */
package app.chart4;

import app.chart.ChartDefaults;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;

public abstract class ChartTheme {
	/**
	 * This is a shared, reassignable instance. Building it runs the ten-argument constructor, so
	 * it also sets ChartDefaults.defaultColorA when the class is initialized.
	 */
	public static ChartTheme DEFAULT=new DefaultChartTheme();
	private Color2 backgroundColor;
	private Color2 titleColor;
	private Color2 axisColor;
	private Color2 tickColor;
	private Color2 gridColor;
	private Color2 labelColor;
	private Color2 highlightColor;
	/**
	 * No constructor sets fill, border or stroke, so every theme starts with red, green and a
	 * solid stroke of width 1.
	 */
	private Color2 fillColor=Color2.RED;
	private Color2 borderColor=Color2.GREEN;
	private Font titleFont;
	private Font tickFont;
	private Font labelFont;
	private Stroke stroke = new Stroke("Solid",1f);

	public ChartTheme() {
		// Passes a white background, black title, blue axis, gray tick, white grid and black
		// label. The half-transparent blue stores alpha 127, because 0.5 times 255 is truncated.
		this(Color2.WHITE,Color2.BLACK,Color2.BLUE,Color2.GRAY,Color2.WHITE,Color2.BLACK,new Color2(0,0,255,0.5f));
	}

	// The themes pass axis, label text, background, point, line, grid and draw colour, in this order.
	public ChartTheme(Color2 axisColor,Color2 titleColor,Color2 backgroundColor,Color2 tickColor,
			Color2 labelColor,Color2 gridColor,Color2 singleColor,Font titleFont,Font axisFont,Font rangeFont) {
		// This writes a shared static default, so each theme constructed overwrites it with its
		// own single colour; the last one built wins.
		ChartDefaults.defaultColorA=singleColor;
		this.highlightColor=singleColor;
		this.backgroundColor=backgroundColor;
		this.axisColor=axisColor;
		this.tickColor=tickColor;
		this.gridColor=gridColor;
		this.titleColor=titleColor;
		this.labelColor=labelColor;
		this.titleFont=titleFont;
		// The axisFont argument becomes the label font, and rangeFont becomes the tick font.
		this.labelFont=axisFont;
		this.tickFont=rangeFont;
	}

	public ChartTheme(Color2 backgroundColor,Color2 titleColor,Color2 axisColor,Color2 tickColor,
			Color2 gridColor,Color2 labelColor,Color2 singleColor) {
		this(axisColor,titleColor,backgroundColor,tickColor,labelColor,gridColor,singleColor,
				Font.createDefault(),Font.createDefault(),Font.createDefault());
	}

	public Color2 getAxisColor() { return axisColor; }

	public Stroke getStroke() { return stroke; }

	public Color2 getGridColor() { return gridColor; }

	public Color2 getTitleColor() { return titleColor; }

	public Color2 getLabelColor() { return labelColor; }

	public Color2 getTickColor() { return tickColor; }

	public Font getTitleFont() { return titleFont; }

	public Font getLabelFont() { return labelFont; }

	public Color2 getFillColor() { return fillColor; }

	public Color2 getBorderColor() { return borderColor; }

	public Font getTickFont() { return tickFont; }

	public Color2 getBackgroundColor() { return backgroundColor; }

	// The themes pass (axis, label text, background, point, line, grid, draw colour); these name
	// the colours by that role.
	public Color2 getForeground() { return axisColor; }

	public Color2 getTextColor() { return titleColor; }

	public Color2 getAccent() { return tickColor; }

	public Color2 getAccentColor() { return tickColor; }

	public Color2 getBaseColor() { return labelColor; }

	public Color2 getMarkerColor() { return gridColor; }

	public Color2 getHighlightColor() { return highlightColor; }

	public Font getFont() { return labelFont; }

	/**
	 * Returns the same Stroke object as getStroke.
	 */
	public Stroke getBorderStroke() { return stroke; }

	public void setFillColor(Color2 value) { fillColor=value; }

	public void setBorderColor(Color2 value) { borderColor=value; }

	public static class DefaultChartTheme extends ChartTheme {
		public DefaultChartTheme() {
			super(new Color2(70,70,95),new Color2(0,0,0),new Color2(95,116,177,0.8f),
					new Color2(18,18,25),new Color2(200,200,200,1.0f),new Color2(200,200,200,1.0f),new Color2(136,120,255,0.5f),
					new Font("Arial","Normal",10f),new Font("Arial","Normal",11f),new Font("Arial","Normal",12f));
		}
	}

}
