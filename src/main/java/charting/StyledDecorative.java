/*
 * Base container that registers color, stroke and font parameters under the D prefix and exposes
 * them through typed getters and setters, with defaults taken from ChartDefaults.
 */
package charting;

import app.chart.ChartDefaults;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import lib.drarivan.datastructure.datatype.DataTypes;

public abstract class StyledDecorative extends ParameterContainer {

    /**
     * Field initializers run after super("CHARTING"), so the name and then the three parameters
     * are registered on the container in declaration order.
     */
    protected String label = setParameterName("D", "Decorative");
    
    private Parameter colorSetting  = addParameter("D:Color", "Color", DataTypes.colorType, ChartDefaults.defaultColorC);
    private Parameter styleSetting  = addParameter("D:Style", "Style", DataTypes.strokeType, ChartDefaults.defaultPointStyle);
    private Parameter fontSetting = addParameter("D:Font", "Font", DataTypes.fontType, ChartDefaults.defaultLineStyle);
    
    public StyledDecorative() {
    	super("CHARTING");
    }
    
    public Color2 getColor() {
        // Getters cast the stored value, so a value of another type placed through the container
        // throws ClassCastException here.
        return (Color2)colorSetting.getValue();
    }
    
    public Font getFont() {
    	return (Font)fontSetting.getValue();
    }

    public Stroke getStyle() {
    	return (Stroke)styleSetting.getValue();
    }
    
    public void setColor(Color2 color) {
    	colorSetting.setValue(color);
    }
    
    public void setFont(Font font) {
    	fontSetting.setValue(font);
    }
    
    public void setStyle(Stroke style) {
    	styleSetting.setValue(style);
    }
}
