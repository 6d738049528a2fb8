/*
 * Final unchecked exception type whose four constructors only forward an optional message and an
 * optional cause to RuntimeException.
 */
package app.core;

public final class ProcessingException extends RuntimeException {
    public ProcessingException(String str) {
        super(str);
    }

    public ProcessingException(String str, Throwable th) {
        super(str, th);
    }

    public ProcessingException(Throwable th) {
        super(th);
    }

    public ProcessingException() {
    }
}
