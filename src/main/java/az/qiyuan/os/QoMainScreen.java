/*
 * Starts an installed package's launch activity, targeting display 0 through ActivityOptions on
 * Android 10 and later and with a plain start on older releases.
 */
package az.qiyuan.os;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Launches apps on the main display; display 0 is hard-pinned.
 */
public final class QoMainScreen {
    private QoMainScreen() { }

    public static final int DISPLAY_ID = 0;

    /**
     * Returns false when the package has no launch intent or when starting it throws, and true
     * once startActivity returns.
     */
    public static boolean launch(Context c, String pkg) {
        Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) return false;
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setLaunchDisplayId(DISPLAY_ID);
                c.startActivity(i, opts.toBundle());
            } else {
                c.startActivity(i);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
