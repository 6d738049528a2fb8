package stats.sample;

/**
 * Plotting positions p = (i - a) / (n + 1 - 2a) for the i-th smallest of n values (i from 1); never
 * 0 or 1.
 */
public enum QuantileMethod {
    WEIBULL("Weibull i/(n+1)", 0.0),
    HAZEN("Hazen (i-1/2)/n", 0.5),
    BLOM("Blom (i-3/8)/(n+1/4)", 0.375),
    TUKEY("Tukey (i-1/3)/(n+1/3)", 1.0 / 3.0);

    private final String label;
    private final double a;

    QuantileMethod(String label, double a) {
        this.label = label;
        this.a = a;
    }

    public static QuantileMethod[] getMethods() {
        return values();
    }

    public double probabilityAt(int rank, int n) {
        return (rank - a) / (n + 1.0 - 2.0 * a);
    }

    @Override
    public String toString() {
        return label;
    }
}
