/*
 * Holds a two-app pairing: the left and right package names, the split ratio in percent and the
 * pair mode, stored as given without checks.
 */
package az.qiyuan.os;

public final class QoWindowPairSnapshot {
  private final String leftPackage;
  private final String rightPackage;
  private final int ratioPercent;
  private final QoPairMode mode;

  QoWindowPairSnapshot(String leftPackage, String rightPackage, int ratioPercent, QoPairMode mode) {
    this.leftPackage = leftPackage;
    this.rightPackage = rightPackage;
    this.ratioPercent = ratioPercent;
    this.mode = mode;
  }

  String leftPackage() { return leftPackage; }
  String rightPackage() { return rightPackage; }

  int ratioPercent() { return ratioPercent; }
  QoPairMode mode() { return mode; }
}
