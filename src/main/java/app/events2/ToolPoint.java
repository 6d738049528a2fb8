/*
 * Holds a chart together with a time, a price and a value for one tool position; only the value
 * and the chart are readable.
 */
package app.events2;

import chart.Chart;

public class ToolPoint {
    private Chart chart;
    private double time, price, value;


    public ToolPoint(Chart chart, double time, double price, double value) {
        this.chart = chart;
        this.time = time;
        this.price = price;
        this.value = value;
    }


    public double getValue() {
        return value;
    }


    public Chart getChart() {
        return chart;
    }
}
