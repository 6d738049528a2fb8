package lib.drarivan.chart2d.drawings.patterns;

/**
 * ABCD Pattern: a polyline through the points A,B,C,D.
 */
public class AbcdPattern extends LabelledPolylinePattern {

    public AbcdPattern() {
        super("ABCD", "ABCD Pattern", "A", "B", "C", "D");
    }
}
