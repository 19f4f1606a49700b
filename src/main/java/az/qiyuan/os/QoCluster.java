/*
 * Builds the scrollable settings screen for the app frame on one vehicle display. It picks the
 * display, finds its label and pixel size, and starts from the live frame geometry if there is
 * one, otherwise from the stored one. It shows the frame before any view is built. Edits made in
 * the editor and in the preset buttons go back to QoClusterMap. Drag changes are pushed with the
 * last flag false and not saved. Commits and presets are pushed with true and also saved. When an
 * app is placed on the display, the screen also offers a button that turns the frame off and
 * returns to the "windows" screen.
 */
package az.qiyuan.os;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Экран настройки рамки приложения на втором дисплее: размер, положение и пресеты.
 */
final class QoCluster {
    private QoCluster() {}

    static View build(QoMainActivity acts) {
        Qo qo = acts.designSystem();
        int editing = acts.editingDisplayId();
        // A negative editing id means no display was chosen, so the default target is used.
        int clusterDisplayId = editing >= 0 ? editing : QoVehicleDisplays.defaultTargetId(acts);
        QoVehicleDisplays.Target found = null;
        for (QoVehicleDisplays.Target target : QoVehicleDisplays.targets(acts)) {
            if (target.id() == clusterDisplayId) {
                found = target;
                break;
            }
        }
        // If the id is not among the known targets, a generic localized "second screen" name is
        // used instead of a label.
        String subjectName = found == null ? QoLocalization.t("second_screen") : found.label();
        Point size = QoVehicleDisplays.size(acts, clusterDisplayId);
        String installedPkg = QoClusterMap.INSTANCE.currentPkg(clusterDisplayId);
        // Live geometry wins over the stored one, so the editor opens on what is actually shown;
        // loadGeom gets the display size to work with.
        QoClusterMap.Geom geom = QoClusterMap.INSTANCE.isLive(clusterDisplayId)
                ? QoClusterMap.INSTANCE.currentGeom(clusterDisplayId)
                : QoClusterMap.INSTANCE.loadGeom(acts, clusterDisplayId, size.x, size.y);
        QoClusterMap.INSTANCE.show(acts.getApplicationContext(), installedPkg, clusterDisplayId, geom, -1);
        ScrollView scroll = new ScrollView(acts);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = qo.col();
        root.setPadding(qo.px(64.0f), qo.px(24.0f), qo.px(64.0f), qo.px(40.0f));
        scroll.addView(root);
        LinearLayout headerRow = qo.row();
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBlock = qo.col();
        titleBlock.addView(qo.text(subjectName, 64.0f, 800, qo.tx()));
        // The hint is built from two localized fragments around the display name. The name is
        // lowercased with Locale.ROOT so the result does not depend on the device locale.
        addTop(qo, titleBlock, qo.text(QoLocalization.t("move_the_frame_and_drag_the_edges_the_app_on") + subjectName.toLowerCase(Locale.ROOT) + QoLocalization.t("follows_you"), 26.0f, 500, qo.tx2()), 8.0f);
        // Zero width with weight 1 lets the title take all space left after the size chip and the
        // back button.
        headerRow.addView(titleBlock, new LinearLayout.LayoutParams(0, -2, 1.0f));
        headerRow.addView(qo.chip(0, size.x + "×" + size.y));
        LinearLayout backWide = qo.button(1, QoLocalization.t("back"), R.drawable.ic_qo_back, 96.0f);
        backWide.setOnClickListener(clickView -> {
            acts.showScreen("windows");
        });
        // Width -2 is WRAP_CONTENT; the height is fixed to match the 96 dp button.
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-2, qo.px(96.0f));
        backLp.leftMargin = qo.px(20.0f);
        headerRow.addView(backWide, backLp);
        root.addView(headerRow);
        // The hint only appears when no app package is recorded for this display.
        if (installedPkg == null) {
            TextView hint = qo.text(QoLocalization.t("nothing_has_been_thrown_here_yet_the_frame_holds_a_coloured_rectangle_you_can_fit_the_spot_in_advance_the_app_arrives_with_a_gesture_four_fingers_toward_this_screen"), 26.0f, 500, qo.tx2());
            hint.setBackground(qo.ring(qo.s1(), qo.line(), 2.0f, 40.0f));
            hint.setPadding(qo.px(32.0f), qo.px(28.0f), qo.px(32.0f), qo.px(28.0f));
            addTop(qo, root, hint, 24.0f);
        }
        LinearLayout stage = qo.col();
        stage.setBackground(qo.rr(qo.s1(), 44.0f));
        stage.setPadding(qo.px(32.0f), qo.px(28.0f), qo.px(32.0f), qo.px(28.0f));
        stage.addView(qo.text(QoLocalization.t("size_and_position"), 34.0f, 700, qo.tx()));
        QoClusterEditor editor = new QoClusterEditor(acts);
        editor.setDispId(clusterDisplayId);
        // The last argument tells the editor whether an app is placed on the display.
        editor.setModel(size.x, size.y, geom, installedPkg != null);
        // Fires while the frame is being moved; it updates the frame with false and does not
        // persist, so intermediate positions are not saved.
        editor.setOnChange(new Function1<QoClusterMap.Geom, Unit>() {
            @Override
            public Unit invoke(QoClusterMap.Geom p) {
                QoClusterMap.INSTANCE.update(acts.getApplicationContext(), clusterDisplayId, p, false);
                return Unit.INSTANCE;
            }
        });
        // Fires when an edit ends; it updates with true and saves the geometry, so loadGeom can
        // restore it when the frame is not live.
        editor.setOnCommit(new Function1<QoClusterMap.Geom, Unit>() {
            @Override
            public Unit invoke(QoClusterMap.Geom p) {
                QoClusterMap.INSTANCE.update(acts.getApplicationContext(), clusterDisplayId, p, true);
                QoClusterMap.INSTANCE.saveGeom(acts, clusterDisplayId, p);
                return Unit.INSTANCE;
            }
        });
        LinearLayout.LayoutParams editorClusterLp = new LinearLayout.LayoutParams(-1, qo.px(540.0f));
        editorClusterLp.topMargin = qo.px(20.0f);
        stage.addView(editor, editorClusterLp);
        LinearLayout presets = qo.row();
        presets.setGravity(Gravity.CENTER_VERTICAL);
        boolean filled = installedPkg != null;
        // Full screen spans the whole display. Left takes half the width using integer division;
        // for example, 1920×720 gives 960×720 at the origin. Only the first preset has no left
        // gap.
        addPreset(qo, presets, acts, QoLocalization.t("full_screen"), new QoClusterMap.Geom(0, 0, size.x, size.y, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0), editor, clusterDisplayId, size, filled, false);
        addPreset(qo, presets, acts, QoLocalization.t("left"), new QoClusterMap.Geom(0, 0, size.x / 2, size.y, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0), editor, clusterDisplayId, size, filled, true);
        addPreset(qo, presets, acts, QoLocalization.t("center"), QoClusterMap.INSTANCE.defaultGeom(size.x, size.y), editor, clusterDisplayId, size, filled, true);
        LinearLayout.LayoutParams presetsLp = new LinearLayout.LayoutParams(-1, qo.px(96.0f));
        presetsLp.topMargin = qo.px(20.0f);
        stage.addView(presets, presetsLp);
        addTop(qo, root, stage, 24.0f);
        if (installedPkg != null) {
            LinearLayout excludeWide = qo.button(4, QoLocalization.t("remove_from") + subjectName + "»", R.drawable.ic_qo_close, 104.0f);
            excludeWide.setOnClickListener(clickView2 -> {
                // The frame is switched off before navigating, so the windows screen sees the
                // display as free.
                QoClusterMap.INSTANCE.off(clusterDisplayId);
                acts.showScreen("windows");
            });
            addTop(qo, root, excludeWide, 20.0f);
        }
        return scroll;
    }

    /**
     * Adds one equal-width preset button. A click loads the preset into the editor, then pushes it
     * with true and saves it, the same way a commit from the editor does.
     */
    private static void addPreset(Qo qo, LinearLayout row, QoMainActivity acts, String title, QoClusterMap.Geom geom, QoClusterEditor editor, int clusterDisplayId, Point size, boolean filled, boolean gap) {
        LinearLayout button = qo.button(6, title, 0, 96.0f);
        if (gap) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, qo.px(96.0f), 1.0f);
            lp.leftMargin = qo.px(16.0f);
            row.addView(button, lp);
        } else {
            row.addView(button, new LinearLayout.LayoutParams(0, qo.px(96.0f), 1.0f));
        }
        button.setOnClickListener(clickView -> {
            editor.setModel(size.x, size.y, geom, filled);
            QoClusterMap.INSTANCE.update(acts.getApplicationContext(), clusterDisplayId, geom, true);
            QoClusterMap.INSTANCE.saveGeom(acts, clusterDisplayId, geom);
        });
    }

    /**
     * Adds a child at full width (-1) and wrap height (-2), with a top margin given in dp and
     * converted by qo.px.
     */
    private static void addTop(Qo qo, LinearLayout box, View child, float topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = qo.px(topDp);
        box.addView(child, lp);
    }
}
