/*
 * Collects a plain-text report of the build, process uid, grant state of five fixed permissions,
 * every display's real size and the gesture controller's state, and renders it above the in-memory
 * debug log on the "log" screen. facts() returns the report as a string; build() puts it, with the
 * log text, in one monospace TextView inside a scrolling rounded panel. The refresh and clear
 * buttons both call showScreen("log"), which rebuilds the view from current state; clear first
 * empties the debug log, so the rebuilt view shows the empty placeholder.
 */
package az.qiyuan.os;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** System facts + the on-device debug log list. */
final class QoLog {
    private QoLog() { }

    /**
     * Builds the report line by line in one StringBuilder, one item per line; the uid line ends
     * with " (system)" only when the uid equals SYSTEM_UID, otherwise with a translated note.
     */
    static String facts(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("Qiyuan OS ").append(QoBuildInfo.INSTANCE.getVersion())
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT)
                .append("), ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\nuid=").append(android.os.Process.myUid())
                .append(android.os.Process.myUid() == android.os.Process.SYSTEM_UID ? " (system)" : QoLocalization.t("not_system_no_privileges")).append('\n');
        // Permissions whose grant state is reported.
        for (String p : new String[]{
                "android.permission.MONITOR_INPUT", "android.permission.INJECT_EVENTS",
                "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.MANAGE_ACTIVITY_TASKS",
                "android.permission.WRITE_SECURE_SETTINGS"}) {
            // Checks against this app's own grants, and prints only the last dotted segment, so
            // "android.permission.INJECT_EVENTS" shows as "✓ INJECT_EVENTS" or "✗ INJECT_EVENTS".
            boolean granted = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
            sb.append(granted ? "\u2713 " : "\u2717 ").append(p.substring(p.lastIndexOf('.') + 1)).append('\n');
        }
        // A failure while listing displays is written into the report as a "displays:" line rather
        // than aborting it, so the gesture lines below still appear.
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            for (Display d : dm.getDisplays()) {
                Point real = new Point();
                d.getRealSize(real);
                sb.append("display ").append(d.getDisplayId()).append(": ").append(real.x).append('x')
                        .append(real.y).append(" \u00ab").append(d.getName()).append("\u00bb\n");
            }
        } catch (Throwable t) { sb.append("displays: ").append(t).append('\n'); }
        // The translated labels are joined directly to the raw boolean values on one line, so any
        // spacing between them has to come from the translation strings.
        sb.append(QoLocalization.t("gestures_enabled_zhesty_vklyucheny")).append(QoPrefs.INSTANCE.gestures(ctx))
                .append(QoLocalization.t("active_aktivny")).append(QoPrefs.INSTANCE.gesturesActive(ctx))
                .append(QoLocalization.t("capture")).append(QoGestureController.INSTANCE.running()).append('\n');
        // The error line is added only when the controller reports a non-null last error.
        String err = QoGestureController.INSTANCE.lastError();
        if (err != null) sb.append(QoLocalization.t("error_oshibka_3")).append(err).append('\n');
        return sb.toString();
    }

    /**
     * Returns a fresh view tree on each call, with the report and log text read when it is built,
     * so newer log entries appear only after another showScreen("log").
     */
    static View build(QoMainActivity a) {
        Qo ui = a.designSystem();
        LinearLayout col = ui.col();
        col.setPadding(ui.px(64f), ui.px(8f), ui.px(64f), 0);

        LinearLayout header = ui.row();
        header.setGravity(Gravity.BOTTOM);
        TextView title = ui.text(QoLocalization.t("log"), 72f, 800, ui.tx());
        title.setLetterSpacing(-0.02f);
        // The title takes weight 1 with zero width, which pushes the three buttons to the right
        // edge of the header.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout refresh = ui.button(1, QoLocalization.t("refresh"), 0, 96f);
        refresh.setOnClickListener(v -> a.showScreen("log"));
        header.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(96f)));
        LinearLayout clear = ui.button(1, QoLocalization.t("clear"), 0, 96f);
        clear.setOnClickListener(v -> { QoDebugLog.INSTANCE.clear(); a.showScreen("log"); });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(96f));
        cp.leftMargin = ui.px(16f);
        header.addView(clear, cp);
        LinearLayout back = ui.button(0, QoLocalization.t("back"), 0, 96f);
        back.setOnClickListener(v -> a.showScreen("gestures"));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(96f));
        bp.leftMargin = ui.px(16f);
        header.addView(back, bp);
        col.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The report and the log are joined into one string, and a translated "empty" text stands
        // in for the log when it has no entries.
        String body = facts(a) + "\n" + QoLocalization.t("log_zhurnal") + "\n"
                + (QoDebugLog.INSTANCE.isEmpty() ? QoLocalization.t("empty") : QoDebugLog.INSTANCE.text());
        TextView log = ui.text(body, 24f, 500, ui.tx2());
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextIsSelectable(false);
        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout panel = ui.col();
        panel.setBackground(ui.rr(ui.s1(), 40f));
        panel.setPadding(ui.px(40f), ui.px(32f), ui.px(40f), ui.px(32f));
        panel.addView(log);
        scroll.addView(panel);
        // Zero height with weight 1 lets the scroll view fill whatever height the header leaves.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        sp.topMargin = ui.px(32f);
        sp.bottomMargin = ui.px(8f);
        col.addView(scroll, sp);
        return col;
    }
}
