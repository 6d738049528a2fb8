package lib.drarivan.chart2d.drawings.patterns;

/**
 * Three Drives: a polyline through the points 0,1,A,2,B,3.
 */
public class ThreeDrivesPattern extends LabelledPolylinePattern {

    public ThreeDrivesPattern() {
        super("ThreeDrives", "Three Drives", "0", "1", "A", "2", "B", "3");
    }
}
