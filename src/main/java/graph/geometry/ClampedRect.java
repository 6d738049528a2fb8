/*
 * Stores four coordinates that all begin at one shared value and that the setters clamp into the
 * range 0 to 1.
 */
package graph.geometry;

public class ClampedRect {

    public double startX;
    public double startY;
    public double endX;
    public double endY;

    public ClampedRect(double defaultValue) {
        startX = startY = endX = endY = defaultValue;
    }

    /**
     * Values below 0 become 0 and above 1 become 1, so -0.2 gives 0 and 1.5 gives 1; NaN fails
     * both tests and is returned unchanged.
     */
    private double clamp(double propotionX)
    {
        if(propotionX < 0)
            return 0;
        else if(propotionX > 1)
            return 1;
        return propotionX;
    }

    /**
     * Only the end pair changes here; startX and startY keep whatever they held before.
     */
    public void setClampedEnds(double endPropotionX, double endPropotionY) {
        endX = clamp(endPropotionX);
        endY = clamp(endPropotionY);
    }

    public void setClamped(double startPropotionX, double startPropotionY, double endPropotionX, double endPropotionY) {
        startX = clamp(startPropotionX);
        startY = clamp(startPropotionY);
        endX = clamp(endPropotionX);
        endY = clamp(endPropotionY);
    }
}
