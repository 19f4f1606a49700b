package az.qiyuan.os;

/** A launchable app that per-app settings can target. */
public final class QoAppTarget {
    private final String packageName;
    private final String label;

    /**
     * Either value may be null, since neither is checked.
     */
    public QoAppTarget(String p, String l) {
        packageName = p;
        label = l;
    }

    public String getPkg() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }
}
