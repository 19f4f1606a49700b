package az.qiyuan.os;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-app display density (DPI).
 *
 * Density is global (not per app), so we poll the focused app and switch to
 * its saved value, restoring this display's "neutral" density for apps
 * without one.
 *
 * The neutral density ("app_dpi_base") is captured the first time an app with
 * a saved density is focused, and forgotten again once it has been restored.
 */
public final class QoAppDensity {

    private static final String KEY = "app_dpi";
    private static final String BASE_KEY = "app_dpi_base";
    private static final long POLL_MS = 300L;

    private static HandlerThread thread;
    private static Handler handler;
    private static Context app;
    private static boolean running;
    private static String lastLogged = "";
    private static boolean noFgLogged;
    private static String lastFg = "";
    private static int streak;
    private static long lastApply;

    private QoAppDensity() {
    }

    /** pkg -> dpi. */
    public static synchronized Map<String, Integer> all(Context c) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // The stored format is "pkg=dpi;pkg=dpi". An entry with no '=' or an empty package name is
        // skipped, and when a package repeats, the later entry wins.
        String s = QoPrefs.INSTANCE.getString(c, KEY);
        if (s != null) {
            for (String part : s.split(";")) {
                int i = part.indexOf('=');
                if (i <= 0) continue;
                try {
                    m.put(part.substring(0, i), Integer.parseInt(part.substring(i + 1)));
                } catch (NumberFormatException ignored) {
                    // skip a corrupt entry rather than discard the whole map
                }
            }
        }
        return m;
    }

    private static void save(Context c, Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        // An empty map removes the key instead of saving an empty string, so all() sees null and
        // any() stays false.
        if (sb.length() == 0) QoPrefs.INSTANCE.clear(c, KEY);
        else QoPrefs.INSTANCE.setString(c, KEY, sb.toString());
    }

    /** The saved dpi for pkg, or 0 if none. */
    public static int get(Context c, String pkg) {
        Integer v = all(c).get(pkg);
        return v == null ? 0 : v;
    }

    public static boolean any(Context c) {
        return !all(c).isEmpty();
    }

    /** The neutral (restore) density for this display: the captured baseline,
     * or the initial display density when none was captured. */
    public static int base(Context c) {
        String s = QoPrefs.INSTANCE.getString(c, BASE_KEY);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
                // fall back to the initial density
            }
        }
        return QoDisplayDensity.initial(c);
    }

    public static void set(Context c, String pkg, int dpi) {
        Map<String, Integer> m = all(c);
        if (dpi <= 0) {
            m.remove(pkg);
        } else {
            // The dpi is clamped to 120..640, so 90 is saved as 120 and 800 as 640. Zero or a
            // negative value removes the entry.
            m.put(pkg, Math.max(QoDisplayDensity.MIN, Math.min(QoDisplayDensity.MAX, dpi)));
        }
        save(c, m);
        if (!m.isEmpty()) start(c);
        // Nothing saved: the poll loop restores the base dpi on its own.
    }

    /** Restore the stock dpi and forget everything. */
    public static void clearAll(Context c) {
        QoPrefs.INSTANCE.clear(c, KEY);
        QoPrefs.INSTANCE.clear(c, BASE_KEY);
        // Both keys are cleared before the reset, so a later tick finds no base and leaves the
        // density alone.
        QoDisplayDensity.reset(c);
    }

    public static synchronized void start(Context c) {
        // The context is refreshed even when the loop is already running, so tick always uses the
        // latest application context.
        app = c.getApplicationContext();
        if (running) return;
        running = true;
        thread = new HandlerThread("qiyuan-app-dpi");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.postDelayed(poll, POLL_MS);
    }

    private static final Runnable poll = new Runnable() {
        @Override
        public void run() {
            try {
                // Any failure in one tick is swallowed, so the loop keeps polling.
                tick(app);
            } catch (Throwable ignored) {
            }
            if (handler != null && running) handler.postDelayed(this, POLL_MS);
        }
    };

    private static void tick(Context c) {
        Map<String, Integer> map = all(c);
        // "current" holds the live density here, not the saved baseline, and every want is compared
        // against it.
        int current = QoDisplayDensity.current(c);
        String fg = QoWindowManager.INSTANCE.focusedPkg();
        // Falls back to the top package when no focused package is reported.
        if (fg == null) fg = QoWindowManager.INSTANCE.topPkg(c);
        if (fg == null) {
            // The missing-focus message is logged only once per process.
            if (!noFgLogged) {
                noFgLogged = true;
                QoDebugLog.INSTANCE.add("dpi: cannot detect the focused app");
            }
            return;
        }
        if (!fg.equals(lastLogged)) {
            lastLogged = fg;
            QoDebugLog.INSTANCE.add("dpi: focus " + fg + " wanted=" + map.get(fg) + " current=" + current);
        }
        // Never touch density while a keyboard / system UI is focused.
        if (neutral(c, fg)) return;
        boolean stable = fg.equals(lastFg);
        lastFg = fg;
        // The streak counts consecutive polls on the same package: 0 on the first sight, 1 on the
        // next.
        streak = stable ? streak + 1 : 0;
        Integer dpi = map.get(fg);
        int want;
        if (dpi != null) {
            want = dpi;
            // Capture the neutral baseline on the first touch, when none is
            // saved yet and the current density differs from the wanted one.
            String bs = QoPrefs.INSTANCE.getString(c, BASE_KEY);
            // The baseline is only captured when it differs from the wanted dpi. If the display
            // already sits at the wanted dpi, nothing is saved, and no restore follows for that
            // app.
            if (bs == null && current != dpi) {
                QoPrefs.INSTANCE.setString(c, BASE_KEY, String.valueOf(current));
            }
        } else {
            // No saved dpi: restore the neutral base - only if one was ever
            // captured.
            if (QoPrefs.INSTANCE.getString(c, BASE_KEY) == null) return;
            want = base(c);
        }
        // Already at the wanted density, so nothing is written.
        if (want == current) return;
        // A saved dpi needs the app to be seen on consecutive polls. A
        // restore is immediate.
        if (dpi != null && streak < 1) return;
        // Changes are spaced at least 700 ms apart to limit back-to-back switches.
        if (SystemClock.elapsedRealtime() - lastApply < 700L) return;
        lastApply = SystemClock.elapsedRealtime();
        QoDebugLog.INSTANCE.add("dpi: " + fg + " -> " + want + " (was " + current + ")");
        if (dpi == null) {
            // Restore the captured base and forget it; the next capture happens from the restored
            // density.
            QoDisplayDensity.set(c, want);
            // The base is cleared after the restore, so the next capture reads the density that
            // the restore produced.
            QoPrefs.INSTANCE.clear(c, BASE_KEY);
        } else {
            QoDisplayDensity.set(c, want);
        }
    }

    /**
     * Packages left alone: the OS's own interactive UI (keyboards / IME,
     * system chrome). We never retune density while one has focus, so a
     * keyboard or system UI never inherits an app-specific dpi.
     */
    private static boolean neutral(Context c, String pkg) {
        // Name checks run first, so the common cases never query the input method service.
        if (pkg.equals("android") || pkg.equals("com.android.systemui")
                || pkg.endsWith(".inputmethod") || pkg.contains("inputmethod")
                || pkg.contains("keyboard")) {
            return true;
        }
        // Any enabled input method - query the platform instead of guessing
        // from names.
        try {
            InputMethodManager imm =
                    (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            // If the service query fails, the package is treated as not neutral.
            for (InputMethodInfo i : imm.getEnabledInputMethodList()) {
                if (i.getPackageName().equals(pkg)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
