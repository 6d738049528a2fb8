package app.optimize;

/** A fitted model: its prediction at given predictors and its number of parameters. */
public interface ObjectiveFunction {
    double predict(double... predictors);

    int getParameterCount();
}
