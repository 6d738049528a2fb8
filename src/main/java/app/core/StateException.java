/*
 * Unchecked exception that forwards message and cause to RuntimeException; unlike its siblings it
 * is not final, so it can be subclassed.
 */
package app.core;

public class StateException extends RuntimeException {
    public StateException(String str) {
        super(str);
    }

    public StateException(String str, Throwable th) {
        super(str, th);
    }

    public StateException(Throwable th) {
        super(th);
    }

    public StateException() {
    }
}
