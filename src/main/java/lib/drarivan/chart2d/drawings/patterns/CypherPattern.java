package lib.drarivan.chart2d.drawings.patterns;

/**
 * Cypher Pattern: a polyline through the points X,A,B,C,D.
 */
public class CypherPattern extends LabelledPolylinePattern {

    public CypherPattern() {
        super("Cypher", "Cypher Pattern", "X", "A", "B", "C", "D");
    }
}
