/*
 * Static wrappers around Android trace sections; each beginSection needs a later endSection on the
 * same thread.
 */
package app.tracing;

import android.os.Trace;

public final class TraceSections {
  private TraceSections() {
  }

  public static void beginSection(String name) {
    Trace.beginSection(name);
  }

  public static void endSection() {
    Trace.endSection();
  }
}
