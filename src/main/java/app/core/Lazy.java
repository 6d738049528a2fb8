/*
 * Single-method interface that hands back a value, typed as Object, through getValue.
 */
package app.core;

public interface Lazy {
    Object getValue();
}
