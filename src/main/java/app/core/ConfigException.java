/*
 * Unchecked exception type whose four constructors only pass an optional message and an optional
 * cause on to RuntimeException.
 */
package app.core;

public final class ConfigException extends RuntimeException {
    public ConfigException(String str) {
        super(str);
    }

    public ConfigException(String str, Throwable th) {
        super(str, th);
    }

    public ConfigException(Throwable th) {
        super(th);
    }

    public ConfigException() {
    }
}
