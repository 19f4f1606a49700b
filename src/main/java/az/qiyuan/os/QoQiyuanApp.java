/*
 * Application start-up: initializes localization, writes the gesture and window-panel defaults on
 * first run only, then starts `QoAppDensity` when `QoAppDensity.any` reports true.
 */
package az.qiyuan.os;

import android.app.Application;
import android.content.SharedPreferences;

public final class QoQiyuanApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        QoLocalization.init(this);
        SharedPreferences sp = getSharedPreferences("qiyuan_os", MODE_PRIVATE);
        // The marker key is written in the same edit as the defaults, so later launches skip this
        // block and never overwrite the user's own settings. `apply` writes asynchronously.
        if (!sp.contains("gest_defaults_v2")) {
            sp.edit()
                    .putBoolean("gestures_enabled", true)
                    .putBoolean("gest_back", true)
                    .putBoolean("gest_recents", true)
                    .putBoolean("gest_switch", true)
                    .putBoolean("gest_home", true)
                    .putBoolean("gest_throw", true)
                    .putBoolean("win_panel", true)
                    .putBoolean("gest_defaults_v2", true)
                    .apply();
        }
        if (QoAppDensity.any(this)) QoAppDensity.start(this);
    }
}
