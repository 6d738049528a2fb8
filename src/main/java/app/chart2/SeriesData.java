/*
 * Holds a named pair of x and y arrays, either passed in directly or copied out of a ChartSeries
 * slice, optionally under the series write lock. The getters return the same public arrays, not
 * copies.
 */
package app.chart2;

public class SeriesData {
    private String name;
    private int minIndex;
    private int maxIndex;
    public double[] xValues;
    public double[] yValues;

    public SeriesData(String name, double[] xValues, double[] yValues) {
        this.name = name;
        this.xValues = xValues;
        this.yValues = yValues;
    }

    public String getName() {return name;}
    public double[] getXValues(){return xValues;}
    public double[] getYValues(){return yValues;}

    /**
     * Copies the inclusive slice between the two indexes, given in either order. Example: (5, 2)
     * copies points 2..5, which is four x and four y values.
     */
    public SeriesData(ChartSeries series, int startIndex, int endIndex, boolean lock) {
        try {
            if(lock) series.getWriteLock().lock();
            this.name = series.getName2();
            this.minIndex = Math.min(startIndex, endIndex);
            this.maxIndex = Math.max(startIndex, endIndex);
            this.xValues = new double[this.maxIndex - this.minIndex + 1];
            this.yValues = new double[this.maxIndex - this.minIndex + 1];
            for(int i = this.minIndex; i <= this.maxIndex; i++) {
                this.xValues[i - this.minIndex] = series.getX(i);
                this.yValues[i - this.minIndex] = series.getY(i);
            }
        } finally {
            if(lock) series.getWriteLock().unlock();
        }
    }
}
