package az.qiyuan.os;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** «Жесты» — master switch, one switch per gesture, taking the touch, the capture state, the log. */
final class QoGestures {
    /** Setting keys of the gesture switches, with their icons, titles and hints at the same index. */
    private static final String[] KEYS = {"gest_back", "win_panel", "gest_recents", "gest_switch", "gest_throw", "gest_home"};
    private static final int[] ICONS = {
            R.drawable.ic_qo_gesture_back, R.drawable.ic_qo_gesture_split_panel, R.drawable.ic_qo_gesture_recents,
            R.drawable.ic_qo_gesture_switch_app, R.drawable.ic_qo_gesture_throw, R.drawable.ic_qo_gesture_home};
    private static final String[] TITLES = {
            "back", "window_pairs", "running_apps_zapushchennye_prilozheniya", "switch_app", "throw_to_a_screen", "home"};
    private static final String[] HINTS = {
            "one_finger_from_the_left_edge_to_the_right", "one_finger_from_the_right_edge_to_the_left",
            "three_fingers_up", "three_fingers_sideways", "four_fingers_drag_the_app_onto_a_screen",
            "five_fingers_pinching_in"};

    private QoGestures() {}

    /**
     * Every switch saves its setting, has the guard service apply it at once, and rebuilds the
     * page, so the values captured here are those of the current build.
     */
    static View build(QoMainActivity a) {
        Qo ui = a.designSystem();
        boolean master = QoPrefs.INSTANCE.gestures(a);
        boolean running = QoGestureController.INSTANCE.running();
        LinearLayout page = ui.row();
        page.setGravity(Gravity.NO_GRAVITY);
        page.setPadding(ui.px(64), ui.px(8), ui.px(64), 0);

        LinearLayout left = ui.col();
        LinearLayout head = ui.row();
        head.setGravity(Gravity.BOTTOM);
        LinearLayout titleCol = ui.col();
        TextView title = ui.text(QoLocalization.t("gestures"), 72, 800, ui.tx());
        title.setLetterSpacing(-0.02f);
        titleCol.addView(title);
        TextView sub = ui.text(QoLocalization.t("touch_gestures_over_any_app"), 30, 500, ui.tx2());
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(-2, -2);
        subP.topMargin = ui.px(6);
        titleCol.addView(sub, subP);
        head.addView(titleCol, new LinearLayout.LayoutParams(0, -2, 1f));
        // Running wins; on but not running means the capture failed or is still coming up.
        LinearLayout chip = running ? ui.chip(1, QoLocalization.t("on_vklyucheny"))
                : QoPrefs.INSTANCE.gesturesActive(a) ? ui.chip(2, QoLocalization.t("not_running"))
                : ui.chip(0, QoLocalization.t("off_vykl"));
        head.addView(chip, new LinearLayout.LayoutParams(-2, ui.px(72)));
        left.addView(head, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = ui.col();
        list.addView(switchRow(ui, R.drawable.ic_qo_gestures, QoLocalization.t("all_gestures"),
                QoLocalization.t("turning_on_with_every_gesture_off_turns_them_all_on"), master, v -> {
                    QoGestureController.INSTANCE.setMaster(a, !master);
                    QoGuardService.INSTANCE.start(a);
                    a.showScreen("gestures");
                }));
        for (int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            boolean on = QoPrefs.INSTANCE.gestureSettingEnabled(a, key);
            View row = spaced(ui, switchRow(ui, ICONS[i], QoLocalization.t(TITLES[i]), QoLocalization.t(HINTS[i]), on, v -> {
                QoPrefs.INSTANCE.set(a, key, !on);
                QoGuardService.INSTANCE.start(a);
                a.showScreen("gestures");
            }));
            // With the master switch off the rows stay usable but dimmed.
            if (!master) row.setAlpha(0.5f);
            list.addView(row);
        }
        scroll.addView(list);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollLp.topMargin = ui.px(32);
        scrollLp.bottomMargin = ui.px(8);
        left.addView(scroll, scrollLp);
        page.addView(left, new LinearLayout.LayoutParams(0, -1, 1.45f));

        // The right column scrolls on its own, like the list on the left.
        ScrollView rightScroll = new ScrollView(a);
        rightScroll.setVerticalScrollBarEnabled(false);
        LinearLayout right = ui.col();
        LinearLayout touch = card(ui);
        boolean pilfer = QoPrefs.INSTANCE.gestPilfer(a);
        // The recognizer reads this setting at each gesture, so saving it is enough.
        touch.addView(switchRow(ui, 0, QoLocalization.t("take_over_the_touch"),
                QoLocalization.t("the_app_below_does_not_get_the_touch_of_a_gesture"), pilfer, v -> {
                    QoPrefs.INSTANCE.set(a, "gest_pilfer", !pilfer);
                    a.showScreen("gestures");
                }));
        right.addView(touch);

        LinearLayout state = card(ui);
        state.addView(ui.eyebrow(QoLocalization.t("state"), ui.tx2()));
        fact(ui, state, QoLocalization.t("touch_capture"), QoLocalization.t(running ? "on_vkl" : "off_vykl"));
        String error = QoGestureController.INSTANCE.lastError();
        if (error != null) fact(ui, state, QoLocalization.t("capture_error"), error);
        String pilferError = QoGestureController.INSTANCE.pilferError();
        fact(ui, state, QoLocalization.t("touch_taken_from_an_app"), pilferError != null ? pilferError
                : QoLocalization.t(QoGestureController.INSTANCE.pilferDone() ? "yes" : "not_yet"));
        LinearLayout log = ui.button(1, QoLocalization.t("log"), 0, 96);
        log.setOnClickListener(v -> a.showScreen("log"));
        LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(-2, ui.px(96));
        logLp.topMargin = ui.px(24);
        state.addView(log, logLp);
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(-1, -2);
        stateLp.topMargin = ui.px(32);
        stateLp.bottomMargin = ui.px(8);
        right.addView(state, stateLp);
        rightScroll.addView(right);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1f);
        rp.leftMargin = ui.px(40);
        page.addView(rightScroll, rp);
        return page;
    }

    private static LinearLayout card(Qo ui) {
        LinearLayout c = ui.col();
        c.setBackground(ui.rr(ui.s1(), 56));
        c.setPadding(ui.px(40), ui.px(40), ui.px(40), ui.px(40));
        return c;
    }

    /** A label and its value, the value in monospace since errors are class names and messages. */
    private static void fact(Qo ui, LinearLayout parent, String label, String value) {
        parent.addView(ui.text(label, 26, 600, ui.tx2()), spacedLp(ui));
        TextView v = ui.text(value, 26, 600, ui.tx());
        v.setTypeface(Typeface.MONOSPACE);
        parent.addView(v);
    }

    private static LinearLayout.LayoutParams spacedLp(Qo ui) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ui.px(16);
        return lp;
    }

    private static View spaced(Qo ui, View v) {
        v.setLayoutParams(spacedLp(ui));
        return v;
    }

    /**
     * The whole row is the tap target; the toggle only shows the state. iconRes 0: no icon; hint
     * null: the title alone. The settings and languages screens use it too.
     */
    static View switchRow(Qo ui, int iconRes, String title, String hint, boolean on, View.OnClickListener click) {
        LinearLayout row = ui.row();
        row.setBackground(ui.pressable(ui.rr(ui.s2(), 32), ui.rr(ui.s3(), 32)));
        row.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        row.setMinimumHeight(ui.px(120));
        if (iconRes != 0) row.addView(ui.icon(iconRes, on ? ui.accent() : ui.tx2(), 56));
        LinearLayout meta = ui.col();
        meta.setPadding(ui.px(iconRes != 0 ? 24 : 0), 0, ui.px(16), 0);
        meta.addView(ui.text(title, 30, 700, ui.tx()));
        if (hint != null) meta.addView(ui.text(hint, 24, 500, ui.tx2()));
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(ui.toggle(on));
        row.setOnClickListener(click);
        ui.press(row);
        return row;
    }
}
