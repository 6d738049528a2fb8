/*
 * Holds one integer resource identifier constant in a non-instantiable holder class.
 */
package app.resources5;

public final class StyleIds {
  private StyleIds() {
  }

  public static final int resourceId = 2130903945;
}
