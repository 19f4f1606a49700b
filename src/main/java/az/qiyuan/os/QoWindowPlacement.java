/*
 * Records a package name, an int mode and optional bounds; a null rectangle stays null, while a
 * non-null one is copied in the constructor and on every read.
 */
package az.qiyuan.os;

import android.graphics.Rect;

final class QoWindowPlacement {
  private final String packageName;
  private final int mode;
  private final Rect bounds;

  QoWindowPlacement(String packageName, int mode, Rect bounds) {
    this.packageName = packageName;
    this.mode = mode;
    this.bounds = bounds == null ? null : new Rect(bounds);
  }

  String packageName() { return packageName; }
  int mode() { return mode; }
  Rect bounds() { return bounds == null ? null : new Rect(bounds); }
}
