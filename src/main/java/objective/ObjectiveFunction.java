package objective;

/** A function of {@link #dimension()} variables to minimize. */
public interface ObjectiveFunction {
    double value(double... x);

    int dimension();
}
