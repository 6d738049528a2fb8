/*
 * Holds a font family, style name and size, and normalizes the size and style on every write.
 */
package app.style;

/**
 * Font objects hold a font family, a style name and a size.
 *
 */
public class Font {
	public static final String[] STYLES={"Normal","Bold","Italic","Bold Italic"};

	private String family;

	private float size;

	protected String style;

	public static Font createDefault() {
		final Font t=new Font("Arial","Normal",12f);
		return t;
	}

	public Font(String family,String style,float size) {
		this.family=family;
		// A negative size is stored as its absolute value, so -12 becomes 12.
		this.size=Math.abs(size);
		setStyle(style);
	}

	public String getFamily() { return family; }

	public float getSize() { return size; }

	public String getStyle() { return style; }

	public void setSize(float value) { size=Math.abs(value); }

	/**
	 * A null or blank value falls back to Normal; other values are kept even if they are not in
	 * STYLES.
	 */
	public void setStyle(String value) { this.style=value==null||value.trim().isEmpty()?"Normal":value; }

}
