package fibonacci;

/**
 * Fibonacci numbers and the golden ratio, for the Fibonacci drawings.
 */
public final class FibonacciSequence {

    /** (1 + sqrt 5) / 2. */
    public static final double goldenRatio = (1.0 + Math.sqrt(5.0)) / 2.0;

    private FibonacciSequence() {
    }

    /** The Fibonacci numbers 1, 1, 2, 3, 5, 8, ... for n = 0, 1, 2, ...; 1 for n below 0. */
    public static double fibonacci(int n) {
        double a = 1, b = 1;
        for (int i = 0; i < n; i++) {
            double t = a + b;
            a = b;
            b = t;
        }
        return a;
    }
}
