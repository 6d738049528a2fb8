/*
 * Two-value flag recording whether something has finished loading.
 */
package app.state;

public enum LoadState {
    NOT_READY,

    READY
}
