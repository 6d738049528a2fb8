/*
 * Implemented by ParameterContainer to hand out its parameter sets as an array.
 */
package app.params;

public interface ParameterSetProvider {

    ParameterSet[] getSets();
}
