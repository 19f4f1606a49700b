/*
 * Launches an installed package's launch activity onto a fixed secondary display and reports
 * whether a display with that id exists. Launch failures are logged and returned as false rather
 * than thrown.
 */
package az.qiyuan.os;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;

public final class QoSecondScreen {

    /**
     * Display id used both by `exists` and as the launch target.
     */
    public static final int DISPLAY_ID = 1;

    private QoSecondScreen() {}

    public static boolean exists(Context c) {
        try{
            DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            // False when the display service is missing, when no display has this id, or when
            // anything throws.
            return dm != null && dm.getDisplay(DISPLAY_ID) != null;
        }catch(Throwable t){ return false; }
    }

    public static boolean launch(Context c, String pkg) {
        Intent it = c.getPackageManager().getLaunchIntentForPackage(pkg);
        // Packages with no launch intent return false without starting anything.
        if (it == null) return false;
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            if (Build.VERSION.SDK_INT >= 29) {
                ActivityOptions o = ActivityOptions.makeBasic();
                // On API 29 and later, a failure to set the display id still lets the options be
                // passed. If starting with the options throws, the activity is started again
                // without them, on the default display, and true is still returned.
                try{ o.setLaunchDisplayId(DISPLAY_ID); }catch(Throwable ignore){}
                try{ c.startActivity(it, o.toBundle()); }
                catch(Exception e){ c.startActivity(it); }
            } else {
                c.startActivity(it);
            }
            return true;
        }catch(Throwable t){
            // The log entry holds the translated prefix, the package name and the exception's
            // simple class name.
            QoDebugLog.INSTANCE.add(QoLocalization.t("to_the_2nd_screen_na_2_y_ekran") + pkg + " — " + t.getClass().getSimpleName());
            return false;
        }
    }
}
