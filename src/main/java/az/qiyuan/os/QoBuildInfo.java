/*
 * Returns a fixed version string through one shared instance; the private constructor blocks
 * others.
 */
package az.qiyuan.os;

public final class QoBuildInfo {
    public static final QoBuildInfo INSTANCE = new QoBuildInfo();
    private static final String VERSION = "1.2.0";

    private QoBuildInfo() {
    }

    public final String getVersion() {
        return VERSION;
    }
}
