package lib.drarivan.chart2d.drawings.patterns;

/**
 * Elliott Impulse Wave: a polyline through the points 0,1,2,3,4,5.
 */
public class ElliottImpulseWave extends LabelledPolylinePattern {

    public ElliottImpulseWave() {
        super("ElliottImpulse", "Elliott Impulse Wave", "0", "1", "2", "3", "4", "5");
    }
}
