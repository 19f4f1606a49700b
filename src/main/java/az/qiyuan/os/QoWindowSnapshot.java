/*
 * Describes one task's window: its id, package name, label, bounds and the managedByQiyuan flag.
 * Bounds may be null; otherwise they are copied in the constructor and in getBounds, so each
 * caller gets its own Rect. getPkg and getOurs return packageName and managedByQiyuan.
 */
package az.qiyuan.os;

import android.graphics.Rect;

public final class QoWindowSnapshot {
  private final int taskId;
  private final String packageName;
  private final String label;
  private final Rect bounds;
  private final boolean managedByQiyuan;

  public QoWindowSnapshot(
      int taskId, String packageName, String label, Rect bounds, boolean managedByQiyuan) {
    this.taskId = taskId;
    this.packageName = packageName;
    this.label = label;
    this.bounds = bounds == null ? null : new Rect(bounds);
    this.managedByQiyuan = managedByQiyuan;
  }

  public int getTaskId() { return taskId; }
  public String getPkg() { return packageName; }
  public String getLabel() { return label; }
  public Rect getBounds() { return bounds == null ? null : new Rect(bounds); }
  public boolean getOurs() { return managedByQiyuan; }
}
