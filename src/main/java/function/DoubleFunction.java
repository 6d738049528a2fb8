package function;

/** A real function of one real variable. */
public interface DoubleFunction {
    double apply(double x);
}
