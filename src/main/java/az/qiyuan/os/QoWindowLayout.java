/*
 * Lists the placements forLayout handles, each with a stable key and a display title that
 * QoLocalization.fromRussian derives from the Russian text when the constants are created.
 */
package az.qiyuan.os;

/** Standard placements within the visible navigation area. */
public enum QoWindowLayout {
  FULL("full", "Зона навигатора"),
  LEFT("left", "Левая половина"),
  RIGHT("right", "Правая половина"),
  TOP("top", "Верхняя половина"),
  BOTTOM("bottom", "Нижняя половина"),
  CENTER("center", "Окно по центру");

  private final String key;
  private final String title;

  QoWindowLayout(String key, String title) {
    this.key = key;
    this.title = QoLocalization.fromRussian(title);
  }

  public String getKey() { return key; }
  public String getTitle() { return title; }

  /**
   * Unknown or null keys fall back to CENTER instead of failing.
   */
  public static QoWindowLayout fromKey(String key) {
    for (QoWindowLayout layout : values()) {
      if (layout.key.equals(key)) {
        return layout;
      }
    }
    return CENTER;
  }
}
