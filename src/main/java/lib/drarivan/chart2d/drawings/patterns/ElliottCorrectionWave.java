package lib.drarivan.chart2d.drawings.patterns;

/**
 * Elliott Correction Wave: a polyline through the points 0,A,B,C.
 */
public class ElliottCorrectionWave extends LabelledPolylinePattern {

    public ElliottCorrectionWave() {
        super("ElliottCorrection", "Elliott Correction Wave", "0", "A", "B", "C");
    }
}
