/*
 * Holds a left and a right rectangle, copying them in the constructor and on each read so callers
 * never share the stored ones.
 */
package az.qiyuan.os;

import android.graphics.Rect;

public final class QoWindowBoundsPair {
  private final Rect left;
  private final Rect right;

  QoWindowBoundsPair(Rect left, Rect right) {
    this.left = new Rect(left);
    this.right = new Rect(right);
  }

  Rect left() { return new Rect(left); }
  Rect right() { return new Rect(right); }
}
