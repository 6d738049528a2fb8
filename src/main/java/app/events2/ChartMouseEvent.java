/*
 * Immutable snapshot of a pointer event on a chart: coordinates, price and button. The constructor
 * clamps negative coordinates and price to zero.
 */
package app.events2;

import chart.Chart;

public class ChartMouseEvent {
    public final int price;
    public final int x;
    public final int y;
    public final MouseButton button;
    public final Chart chart;

    public ChartMouseEvent(Chart c, MouseButton button, int x, int y, int price) {
        // Example: x = -5 is stored as 0.
        this.price = Math.max(price, 0);
        this.x = Math.max(x, 0);
        this.y = Math.max(y, 0);
        this.button = button;
        this.chart = c;
    }

    /**
     * Price is kept as an int; this only widens it.
     */
    public double getPrice() {
        return price;
    }

    public Chart getChart() {
        return chart;
    }
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
    public boolean isPrimaryButton() {
        return button == MouseButton.PRIMARY;
    }
    public boolean isSecondaryButton() {
        return button == MouseButton.SECONDARY;
    }

    public enum MouseButton {
        /**
         * NONE makes both button tests false.
         */
        NONE,
        PRIMARY,
        SECONDARY
    }

    public enum MouseAction {
        CLICKED,
        PRESSED,
        RELEASED,
        MOVED,
        DRAGGED
    }
}
