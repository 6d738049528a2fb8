package lib.drarivan.chart2d.drawings.patterns;

/**
 * XABCD Pattern: a polyline through the points X,A,B,C,D.
 */
public class XabcdPattern extends LabelledPolylinePattern {

    public XabcdPattern() {
        super("XABCD", "XABCD Pattern", "X", "A", "B", "C", "D");
    }
}
