/*
 * Display modes with a stable key for storage and a localized title; fromKey() falls back to
 * DASHBOARD for any unknown key, null included.
 */
package az.qiyuan.os;

/// Режим отображения. Ключ хранится стабильно; заголовок локализуется.
public enum QoPairMode {
    DASHBOARD("dash", "На главной"),
    FULLSCREEN("full", "Во весь экран");

    private final String key, title;
    QoPairMode(String key, String title) {
        this.key = key; this.title = QoLocalization.fromRussian(title);
    }
    public String getKey() { return key; }
    public String getTitle() {
        // DASHBOARD takes its title from a separate localization key, not the title set in the
        // constructor.
        return this == DASHBOARD ? QoLocalization.t("instead_of_the_map") : title;
    }
    public static QoPairMode fromKey(String key) {
        for (final QoPairMode mode : values()) if (mode.key.equals(key)) return mode;
        return DASHBOARD;
    }
}
