/*
 * Holds three consecutive dimension resource ids as constants; the private constructor blocks
 * instances.
 */
package app.resources;

/**
 * Dimension resource ids.
 */
public final class DimenIds {
    public static final int dimenFirst = 2131165348;

    public static final int dimenSecond = 2131165349;

    public static final int dimenThird = 2131165350;

    private DimenIds() {
    }
}
