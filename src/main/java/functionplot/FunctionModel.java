package functionplot;

import app.model.Identifiable;
import app.params.ParameterSet;

/**
 * A real function of one variable shown in a chart as a curve, with its parameters.
 */
public interface FunctionModel extends Identifiable {

    String getName();

    ParameterSet[] getParameterSets();

    double evaluate(double x);
}
