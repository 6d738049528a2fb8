package app.model;

/**
 * An entity named by an identifier.
 */
public interface Identifiable<T extends Identifier> {
    T getIdentifier();

    default void setIdentifier(T identifier) {
        throw new UnsupportedOperationException();
    }
}
