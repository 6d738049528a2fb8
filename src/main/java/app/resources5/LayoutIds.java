/*
 * Holds three consecutive integer resource identifiers as constants in a non-instantiable class.
 */
package app.resources5;

public final class LayoutIds {
  private LayoutIds() {
  }

  public static final int firstId = 2131099803;

  public static final int secondId = 2131099804;

  public static final int thirdId = 2131099805;
}
