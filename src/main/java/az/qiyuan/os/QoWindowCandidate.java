/*
 * Pairs a package name with a window rectangle; the rectangle is copied in the constructor and
 * again on each read.
 */
package az.qiyuan.os;

import android.graphics.Rect;

final class QoWindowCandidate {
  private final String packageName;
  private final Rect bounds;

  QoWindowCandidate(String packageName, Rect bounds) {
    this.packageName = packageName;
    this.bounds = new Rect(bounds);
  }

  String packageName() { return packageName; }
  Rect bounds() { return new Rect(bounds); }
}
