package core;

/**
 * An object that yields a numeric measure.
 */
public interface Measurable {
    /**
    Returns a measurable result from this object.
     */
    public double getValue();


}
