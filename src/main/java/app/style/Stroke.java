/*
 * Holds a line style name and width; the setters normalize input, and the constructors that take
 * arguments apply them.
 */
package app.style;

/**
 * Stroke objects hold a line style name and a line width.
 *
 */
public class Stroke {
	public static final String[] STYLE_NAMES={"Solid","Dot","Spaced Dot","Dash","Short Dash","Long Dash"};

	private String style="Solid";

	private float width=1f;

	public Stroke() {
		super();
	}

	public String getStyle() { return style; }

	public float getWidth() { return width; }

	public void setStyle(String value) { this.style=value==null||value.trim().isEmpty()?"Solid":value; }

	/**
	 * Takes the absolute value with a floor of 0.1, so -2 gives 2 and 0 gives 0.1.
	 */
	public void setWidth(float value) { width=Math.max(Math.abs(value),0.1f); }

	public Stroke(float w) {
		super();
		setWidth(w);
	}

	public Stroke(String style,float width) {
		setStyle(style);
		setWidth(width);
	}

}
