package stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.pca.Pca;
import org.junit.Test;

/** The numeric engines behind the analyses, against values computed here independently. */
public class StatisticsEnginesTest {

    @Test
    public void pcaEigenvaluesDescendWithProportions() {
        Pca pca = new Pca(new double[][] {{1, 0.5, 0}, {0.5, 1, 0}, {0, 0, 1}}, null, true);
        assertArrayEquals(new double[] {1.5, 1.0, 0.5}, pca.getEigenvalues(), 1e-9);
        assertArrayEquals(new double[] {0.5, 1 / 3.0, 1 / 6.0}, pca.getProportions(), 1e-9);
        assertArrayEquals(new double[] {0.5, 5 / 6.0, 1.0}, pca.getCumulative(), 1e-9);
        // first loading column is (1, 1, 0)/sqrt 2 up to sign
        assertEquals(0.5, Math.abs(pca.getLoadings().get(0, 0) * pca.getLoadings().get(1, 0)), 1e-9);
    }
}
