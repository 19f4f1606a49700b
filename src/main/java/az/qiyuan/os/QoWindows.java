/*
 * Builds the Windows screen as a two-column view tree. Pair presets and cluster geometry are
 * migrated before anything reads them. The left column holds a header with a status chip, a
 * warning card when freeform support is off, a banner for the pair that is open now, and a
 * two-by-two grid of preset slots. The right column scrolls a card of output targets and an
 * expandable panel of system flags, with a fixed footer below. Nothing updates in place: each
 * click handler changes state, then calls activity.showScreen(activity.currentScreen()) so build
 * runs again and reads fresh values.
 */
package az.qiyuan.os;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/** «Окна» — пары приложений, куда выводить, флаги. */
final class QoWindows {
    /**
     * Whether the advanced panel is expanded. It is static so it keeps its value across the
     * rebuilds that follow every click, and it starts expanded.
     */
    static boolean advOpen = true;

    private QoWindows() {}

    /**
     * Returns a square icon of size design units on each side, for use inside LinearLayouts. It
     * uses the installed app icon for pkg, or a placeholder of the same size when no icon can be
     * loaded.
     */
    static View appIcon(QoMainActivity activity, Qo ui, String pkg, float size) {
        Drawable icon = null;
        // A package that is not installed makes getApplicationIcon throw. Catching Throwable turns
        // that, and any other failure, into the placeholder path instead of a crash.
        try {
            icon = activity.getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable ignored) {}
        if (icon != null) {
            ImageView iv = new ImageView(activity);
            iv.setImageDrawable(icon);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(new LinearLayout.LayoutParams(ui.px(size), ui.px(size)));
            return iv;
        }
        // Иконки нет — квадрат-заглушка.
        TextView stub = ui.text("\u25a2", 0.4f * size, 700, ui.tx3());
        // The placeholder scales with size: at size 64 the glyph is 25.6 units and the corner
        // radius is 16, so it stays square and matches the real icon slot.
        stub.setGravity(Gravity.CENTER);
        stub.setBackground(ui.rr(ui.s3(), 0.25f * size));
        stub.setLayoutParams(new LinearLayout.LayoutParams(ui.px(size), ui.px(size)));
        return stub;
    }

    /**
     * Builds a new page on each call. Callers swap the result in through showScreen, and the
     * handlers attached here call showScreen again to rebuild.
     */
    static View build(QoMainActivity activity) {
        Qo ui = activity.designSystem();
        // Both migrations must run before liveNow, count and all below, or those reads could see
        // data in an older stored shape.
        QoPresets.INSTANCE.migrate(activity);
        QoClusterMap.INSTANCE.migrateGeom(activity);
        boolean freeformSupported = QoWindowManager.INSTANCE.freeformSupported(activity);
        QoPresets.Live winLive = QoPresets.INSTANCE.liveNow(activity);
        int savedPairs = QoPresets.INSTANCE.count(activity);
        // The grid further down calls slots.get(0..3), so this list must have at least four
        // entries, with null marking an empty slot.
        List<QoPresets.Pair> slots = QoPresets.INSTANCE.all(activity);
        LinearLayout page = ui.row();
        page.setGravity(Gravity.NO_GRAVITY);
        // The page row has NO_GRAVITY, so the two columns line up at the top instead of being
        // centred by whatever default ui.row sets.
        page.setPadding(ui.px(64), ui.px(8), ui.px(64), 0);

        LinearLayout left = ui.col();

        LinearLayout head = ui.row();
        head.setGravity(Gravity.BOTTOM);
        LinearLayout titleCol = ui.col();
        TextView title = ui.text(QoLocalization.t("windows"), 72, 800, ui.tx());
        title.setLetterSpacing(-0.02f);
        titleCol.addView(title);
        TextView sub = ui.text(QoLocalization.t("split_screen_pairs_open_with_a_swipe_from_the_right_edge"), 30, 500, ui.tx2());
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(-2, -2);
        subP.topMargin = ui.px(6);
        titleCol.addView(sub, subP);
        head.addView(titleCol, new LinearLayout.LayoutParams(0, -2, 1f));

        // The chip checks conditions in priority order: freeform off (kind 2), then a live
        // cluster, then an open pair, then the saved-pair count. Only the first match is shown.
        boolean off = !freeformSupported;
        String chipText;
        int chipKind;
        if (off) {
            chipText = QoLocalization.t("off_in_the_system");
            chipKind = 2;
        } else if (QoClusterMap.INSTANCE.isLive()) {
            chipText = QoLocalization.t("on_the_second_screen");
            chipKind = 1;
        } else if (winLive != null) {
            chipText = QoLocalization.t("pair_is_open");
            chipKind = 1;
        } else {
            // This branch shows the number of saved pairs against the fixed capacity of 4, which
            // is the size of the slot grid.
            chipText = QoLocalization.t("on_vklyucheny") + " · " + QoLocalization.f("count_of_count", savedPairs, 4);
            chipKind = 1;
        }
        LinearLayout chip = ui.chip(chipKind, chipText);
        chip.setMinimumHeight(ui.px(72));
        head.addView(chip, new LinearLayout.LayoutParams(-2, ui.px(72)));
        left.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // The warning card appears only when freeform support is off. Its Enable button turns
        // support on and rebuilds, so on the next build this card is gone and the chip changes.
        if (off) {
            LinearLayout warn = ui.row();
            warn.setBackground(ui.rr(ui.col(R.color.qo_warning_tint), 48));
            warn.setPadding(ui.px(40), ui.px(24), ui.px(24), ui.px(24));
            warn.addView(ui.icon(R.drawable.ic_qo_warning, ui.col(R.color.qo_warning), 56));
            LinearLayout wt = ui.col();
            wt.setPadding(ui.px(28), 0, ui.px(28), 0);
            wt.addView(ui.text(QoLocalization.t("windows_are_off_in_the_system_apps_will_open_full_screen"), 30, 700, ui.col(R.color.qo_warning_text)));
            TextView mono = ui.text("enable_freeform_support = 0", 24, 500, 0xFFC9A86A);
            mono.setTypeface(Typeface.MONOSPACE);
            LinearLayout.LayoutParams monoLp = new LinearLayout.LayoutParams(-2, -2);
            monoLp.topMargin = ui.px(4);
            wt.addView(mono, monoLp);
            warn.addView(wt, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout enable = ui.button(2, QoLocalization.t("enable"), 0, 104);
            enable.setBackground(ui.pressable(ui.rr(ui.col(R.color.qo_warning), 52), ui.rr(0xFFD99E2E, 52)));
            enable.setPadding(ui.px(44), 0, ui.px(44), 0);
            enable.setOnClickListener(v -> {
                QoWindowManager.INSTANCE.setFreeformSupported(activity, true);
                activity.showScreen(activity.currentScreen());
            });
            warn.addView(enable, new LinearLayout.LayoutParams(-2, ui.px(104)));
            LinearLayout.LayoutParams warnLp = new LinearLayout.LayoutParams(-1, -2);
            warnLp.topMargin = ui.px(32);
            left.addView(warn, warnLp);
        }

        // The banner needs both a live record and a stored pair at that index. If the pair was
        // removed while still live, get returns null and no banner is shown.
        if (winLive != null) {
            QoPresets.Pair wl = QoPresets.INSTANCE.get(activity, winLive.getIndex());
            if (wl != null) {
                LinearLayout banner = ui.row();
                banner.setBackground(ui.rr(ui.col(R.color.qo_success_tint), 40));
                banner.setPadding(ui.px(32), ui.px(16), ui.px(20), ui.px(16));
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.px(64), ui.px(64));
                banner.addView(appIcon(activity, ui, wl.getLeft(), 64), ip);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(ui.px(64), ui.px(64));
                ip2.leftMargin = ui.px(10);
                banner.addView(appIcon(activity, ui, wl.getRight(), 64), ip2);
                LinearLayout meta = ui.col();
                meta.setPadding(ui.px(24), 0, ui.px(16), 0);
                meta.addView(ui.text(QoLocalization.t("open_now"), 24, 600, ui.col(R.color.qo_success_text)));
                meta.addView(ui.text(activity.labelOf(wl.getLeft()) + " + " + activity.labelOf(wl.getRight())
                                + " · " + winLive.getMode().getTitle().toLowerCase(),
                        30, 700, ui.tx()));
                banner.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
                LinearLayout close = ui.button(3, QoLocalization.t("close_windows"), 0, 80);
                close.setOnClickListener(v -> {
                    // restoreAll returns how many windows it restored, and the toast text depends
                    // on it: 0 gives the "no windows of ours" message. The live record is cleared
                    // either way.
                    int n = QoWindowManager.INSTANCE.restoreAll(activity);
                    QoPresets.INSTANCE.clearLive(activity);
                    activity.toast(QoLocalization.t(n > 0 ? "windows_closed" : "no_windows_of_ours"));
                    activity.showScreen(activity.currentScreen());
                });
                banner.addView(close, new LinearLayout.LayoutParams(-2, ui.px(80)));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
                bp.topMargin = ui.px(24);
                left.addView(banner, bp);
            }
        }

        LinearLayout grid = ui.col();
        // Two rows of two cells give slot indices row * 2 + col, so row 0 holds 0 and 1 and row 1
        // holds 2 and 3.
        for (int row = 0; row < 2; row++) {
            LinearLayout r = ui.row();
            r.setGravity(Gravity.NO_GRAVITY);
            for (int col = 0; col < 2; col++) {
                int idx = row * 2 + col;
                // Zero width with weight 1 makes both cells in a row equal width. The 24-unit gap
                // goes only on the second cell.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                if (col > 0) lp.leftMargin = ui.px(24);
                r.addView(slot(activity, ui, idx, slots.get(idx)), lp);
            }
            // Rows also take zero height with weight 1, so the two rows split the grid height
            // evenly, and the grid itself fills the space left in the column.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, 0, 1f);
            if (row > 0) rowLp.topMargin = ui.px(24);
            grid.addView(r, rowLp);
        }
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        gridLp.topMargin = ui.px(32);
        gridLp.bottomMargin = ui.px(8);
        left.addView(grid, gridLp);
        // The weights 1.45 and 1 give the left column about 59% of the width after margins (1.45 /
        // 2.45) and the right column about 41%.
        page.addView(left, new LinearLayout.LayoutParams(0, -1, 1.45f));

        LinearLayout right = ui.col();
        ScrollView rightScroll = new ScrollView(activity);
        rightScroll.setVerticalScrollBarEnabled(false);
        LinearLayout rcol = ui.col();

        LinearLayout where = ui.col();
        where.setBackground(ui.rr(ui.s1(), 56));
        where.setPadding(ui.px(48), ui.px(48), ui.px(48), ui.px(48));
        where.addView(ui.eyebrow(QoLocalization.t("where_to_throw"), ui.tx2()));
        // On Q07 the targets list is forced empty. That takes the first branch below, so only the
        // second-screen row appears.
        boolean q07 = QoCarModel.current(activity) == QoCarModel.Q07;
        // На Q07 вместо списка целей — строка второго экрана.
        if (q07) where.addView(secondScreenRow(activity, ui));
        List<QoVehicleDisplays.Target> targets = q07 ? Collections.emptyList() : QoVehicleDisplays.targets(activity);
        if (targets.isEmpty() && q07) {
            // на Q07 целей нет — остаётся только строка второго экрана
        } else if (targets.isEmpty()) {
            LinearLayout nf = ui.row();
            FrameLayout ph = new FrameLayout(activity);
            ph.setBackground(ui.rr(ui.s2(), 40));
            ImageView pic = new ImageView(activity);
            pic.setImageResource(R.drawable.ic_qo_display);
            pic.setColorFilter(ui.tx2());
            ph.addView(pic, new FrameLayout.LayoutParams(ui.px(64), ui.px(64), Gravity.CENTER));
            nf.addView(ph, new LinearLayout.LayoutParams(ui.px(136), ui.px(136)));
            LinearLayout nt = ui.col();
            nt.setPadding(ui.px(32), 0, 0, 0);
            nt.addView(ui.text(QoLocalization.t(q07 ? "hud_not_found" : "second_screen_not_found"), 40, 800, ui.tx()));
            TextView hint = ui.text(QoLocalization.t(q07 ? "the_third_display_800480_is_not_visible_to_the_system_right_now" : "there_is_neither_a_cluster_nor_a_projection_right_now"), 28, 500, ui.tx2());
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
            hp.topMargin = ui.px(8);
            nt.addView(hint, hp);
            nf.addView(nt, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams nfp = new LinearLayout.LayoutParams(-1, -2);
            nfp.topMargin = ui.px(28);
            where.addView(nf, nfp);
        } else {
            // Each target row shows its label and its resolution, which is built as width×height
            // from the target.
            for (QoVehicleDisplays.Target t : targets) {
                // A target with a live cluster gets the accent background and a "here now" chip.
                // Otherwise its chip shows whether custom geometry is stored for that display id.
                boolean here = QoClusterMap.INSTANCE.isLive(t.id());
                LinearLayout item = ui.row();
                item.setBackground(ui.pressable(ui.rr(here ? ui.col(R.color.qo_accent_tint) : ui.s2(), 40), ui.rr(ui.s3(), 40)));
                item.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
                QoTargetIcon pic = new QoTargetIcon(activity, t.isCluster());
                pic.setColor(ui.tx());
                item.addView(pic, new LinearLayout.LayoutParams(ui.px(96), ui.px(96)));
                LinearLayout meta = ui.col();
                meta.setPadding(ui.px(24), 0, ui.px(12), 0);
                meta.addView(ui.text(t.label(), 34, 700, ui.tx()));
                TextView metaDim = ui.text(t.width() + "×" + t.height(), 24, 500, ui.tx3());
                metaDim.setTypeface(Typeface.MONOSPACE);
                meta.addView(metaDim);
                item.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
                item.addView(here ? ui.chip(1, QoLocalization.t("here_now")) : ui.chip(0, QoLocalization.t(QoClusterMap.INSTANCE.hasGeom(activity, t.id()) ? "custom_layout" : "default")));
                // Clicking a target opens the cluster for that display id. The row does not
                // rebuild the page itself.
                item.setOnClickListener(v -> activity.openCluster(t.id()));
                ui.press(item);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                ip.topMargin = ui.px(20);
                where.addView(item, ip);
            }
        }
        rcol.addView(where);

        LinearLayout adv = ui.col();
        adv.setBackground(ui.rr(ui.s1(), 56));
        // Tapping the header flips the static advOpen and rebuilds. The body below is only created
        // when the panel is expanded.
        adv.addView(QoLanguages.expandHead(ui, 0, QoLocalization.t("advanced"), QoLocalization.t("window_holding_system_flags"), 36, 28, advOpen, 152,
                v -> {
                    advOpen = !advOpen;
                    activity.showScreen(activity.currentScreen());
                }));
        if (advOpen) {
            LinearLayout body = ui.col();
            body.setPadding(ui.px(32), 0, ui.px(32), ui.px(32));
            // Each flag handler captures the value read during this build and writes its inverse.
            // The rebuild that follows then reads the new value, so the toggle never relies on
            // stale view state.
            body.addView(flagRow(ui, QoLocalization.t("window_support_in_the_system"), "enable_freeform_support", freeformSupported, v -> {
                QoWindowManager.INSTANCE.setFreeformSupported(activity, !freeformSupported);
                activity.showScreen(activity.currentScreen());
            }));
            boolean winHold = QoPrefs.INSTANCE.winHold(activity);
            body.addView(spaced(ui, flagRow(ui, QoLocalization.t("hold_windows_uderzhivat_okna"), null, winHold, v -> {
                QoPrefs.INSTANCE.set(activity, "win_hold", !winHold);
                // The branch uses the old value: turning hold on (winHold was false) starts the
                // guard service, and turning it off stops the hold.
                if (!winHold) QoGuardService.INSTANCE.start(activity);
                else QoWindowManager.Hold.INSTANCE.stop();
                activity.showScreen(activity.currentScreen());
            })));
            boolean forceResizable = QoWindowManager.INSTANCE.forceResizable(activity);
            body.addView(spaced(ui, flagRow(ui, QoLocalization.t("squeeze_stubborn_apps"), null, forceResizable, v -> {
                QoWindowManager.INSTANCE.setForceResizable(activity, !forceResizable);
                activity.showScreen(activity.currentScreen());
            })));
            adv.addView(body);
        }
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.topMargin = ui.px(32);
        rcol.addView(adv, ap);

        // Only the target and flag cards scroll. The footer is added outside the ScrollView so it
        // stays pinned at the bottom of the right column.
        rightScroll.addView(rcol);
        // Zero height with weight 1 makes the scroll view take all the height the footer does not
        // use.
        right.addView(rightScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView foot = ui.text(QoLocalization.t("a_pair_is_two_apps_side_by_side_save_at_least_one_to_open_it_with_a_gesture_without_coming_here"), 28, 500, ui.tx2());
        LinearLayout.LayoutParams footer = new LinearLayout.LayoutParams(-1, -2);
        footer.topMargin = ui.px(24);
        footer.bottomMargin = ui.px(8);
        right.addView(foot, footer);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1f);
        rp.leftMargin = ui.px(40);
        page.addView(right, rp);

        return page;
    }

    /** Строка «на 2-й экран»: выбрать приложение и открыть его на втором экране. */
    private static View secondScreenRow(QoMainActivity activity, Qo ui) {
        // The build-time check sets only the chip. The click handler checks again, because the
        // screen can disappear after the page is built.
        boolean has = QoSecondScreen.exists(activity);
        LinearLayout item = ui.row();
        item.setBackground(ui.pressable(ui.rr(ui.s2(), 40), ui.rr(ui.s3(), 40)));
        item.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
        FrameLayout ph = new FrameLayout(activity);
        ph.setBackground(ui.rr(ui.s3(), 28));
        ImageView pic = new ImageView(activity);
        pic.setImageResource(R.drawable.ic_qo_display);
        pic.setColorFilter(ui.tx());
        ph.addView(pic, new FrameLayout.LayoutParams(ui.px(56), ui.px(56), Gravity.CENTER));
        item.addView(ph, new LinearLayout.LayoutParams(ui.px(96), ui.px(96)));
        LinearLayout meta = ui.col();
        meta.setPadding(ui.px(24), 0, ui.px(12), 0);
        meta.addView(ui.text(QoLocalization.t("to_2nd_screen"), 34, 700, ui.tx()));
        meta.addView(ui.text(QoLocalization.t("pick_an_app_and_open_it_on_the_right"), 24, 500, ui.tx3()));
        item.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        item.addView(has ? ui.chip(0, QoLocalization.t("choose")) : ui.chip(2, QoLocalization.t("no_screen")));
        item.setOnClickListener(v -> {
            if (!QoSecondScreen.exists(activity)) {
                activity.toast(QoLocalization.t("second_screen_not_found"));
                return;
            }
            // The callback runs with the chosen package name. The launch result goes to the debug
            // log and picks the toast text.
            activity.chooseApp(QoLocalization.t("app_for_the_2nd_screen"), pkg -> {
                boolean ok = QoSecondScreen.launch(activity, pkg);
                QoDebugLog.INSTANCE.add(QoLocalization.t("windows_okna") + pkg + QoLocalization.t("to_the_2nd_screen") + (ok ? "" : QoLocalization.t("failed_ne_udalos")));
                activity.toast(QoLocalization.t(ok ? "opened_on_the_2nd_screen" : "could_not_open_on_the_2nd_screen"));
                // The picker callback is a Kotlin function type, so this Java lambda has to return
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            });
        });
        ui.press(item);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = ui.px(20);
        // Layout params are set on the item here because the caller adds it with plain addView.
        // Without them the 20-unit top margin would be lost.
        item.setLayoutParams(ip);
        return item;
    }

    /**
     * Wraps v in a column with 16 units of top padding, so consecutive flag rows are spaced apart
     * without changing their own layout params.
     */
    private static View spaced(Qo ui, View v) {
        LinearLayout w = ui.col();
        w.setPadding(0, ui.px(16), 0, 0);
        w.addView(v);
        return w;
    }

    /**
     * A flag row shows a title, plus the raw flag name in monospace when flag is not null, and a
     * toggle showing on. The whole row, not only the toggle, receives the click.
     */
    private static View flagRow(Qo ui, String title, String flag, boolean on, View.OnClickListener click) {
        LinearLayout row = ui.row();
        row.setBackground(ui.pressable(ui.rr(ui.s2(), 32), ui.rr(ui.s3(), 32)));
        row.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        row.setMinimumHeight(ui.px(120));
        LinearLayout meta = ui.col();
        meta.addView(ui.text(title, 30, 700, ui.tx()));
        if (flag != null) {
            TextView fm = ui.text(flag, 24, 500, ui.tx2());
            fm.setTypeface(Typeface.MONOSPACE);
            meta.addView(fm);
        }
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        // The toggle only displays on. State changes go through the row's click handler and the
        // rebuild that follows.
        row.addView(ui.toggle(on));
        row.setOnClickListener(click);
        ui.press(row);
        return row;
    }

    /** Слот: пара (миниатюра с процентами + название + действия) или пустой «+». */
    private static View slot(QoMainActivity activity, Qo ui, int i, QoPresets.Pair p) {
        LinearLayout card = ui.col();
        card.setBackground(ui.pressable(ui.rr(ui.s1(), 48), ui.rr(ui.s2(), 48)));
        card.setPadding(ui.px(32), ui.px(32), ui.px(32), ui.px(32));
        card.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Empty slots draw the thumbnail as an even split. A stored pair uses its own ratio for
        // the left share.
        int ratio = p != null ? p.getRatio() : 50;
        LinearLayout mini = ui.row();
        mini.setGravity(Gravity.NO_GRAVITY);
        for (int s = 0; s < 2; s++) {
            FrameLayout panel = new FrameLayout(activity);
            // The left panel gets ratio and the right panel gets 100 - ratio. For example, ratio
            // 60 labels the panels 60% and 40%.
            int pct = (s == 0) ? ratio : (100 - ratio);
            LinearLayout inner = ui.col();
            inner.setGravity(Gravity.CENTER);
            if (p == null) {
                panel.setBackground(ui.dashed(0xFF4A5261, 3, 24));
            } else {
                panel.setBackground(ui.rr(ui.s2(), 24));
                inner.addView(appIcon(activity, ui, s == 0 ? p.getLeft() : p.getRight(), 72),
                        new LinearLayout.LayoutParams(ui.px(72), ui.px(72)));
            }
            TextView pt = ui.text(pct + "%", 28, 800, p == null ? ui.tx3() : ui.tx());
            pt.setGravity(Gravity.CENTER);
            inner.addView(pt, new LinearLayout.LayoutParams(-2, -2));
            panel.addView(inner, new FrameLayout.LayoutParams(-1, -1));
            // The same percentages are used as layout weights, so with ratio 60 the left panel
            // takes 60/100 of the width left after the 10-unit gap.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, s == 0 ? ratio : (100 - ratio));
            if (s > 0) lp.leftMargin = ui.px(10);
            mini.addView(panel, lp);
        }
        // Empty slots get a taller thumbnail (200 units against 150), because they have no action
        // buttons underneath.
        row.addView(mini, new LinearLayout.LayoutParams(ui.px(300), ui.px(p == null ? 200 : 150)));

        LinearLayout info = ui.col();
        info.setPadding(ui.px(32), 0, 0, 0);
        // Slots are numbered from 1 for display, so index 0 is shown as pair 1.
        TextView kicker = ui.text(QoLocalization.t("pair") + " " + (i + 1), 24, 700, ui.tx3());
        kicker.setLetterSpacing(0.1f);
        info.addView(kicker);
        if (p == null) {
            LinearLayout add = ui.row();
            add.addView(ui.icon(R.drawable.ic_qo_add, ui.accent(), 40));
            TextView t = ui.text(QoLocalization.t("add_pair"), 34, 700, ui.tx());
            t.setPadding(ui.px(12), 0, 0, 0);
            add.addView(t);
            LinearLayout.LayoutParams addP = new LinearLayout.LayoutParams(-2, -2);
            addP.topMargin = ui.px(8);
            info.addView(add, addP);
            // Only an empty card is clickable as a whole, and it starts adding a preset at this
            // index. Filled cards act through their buttons instead.
            card.setOnClickListener(v -> activity.addPreset(i));
            ui.press(card);
        } else {
            TextView ptr = ui.text(activity.labelOf(p.getLeft()) + " + " + activity.labelOf(p.getRight()), 30, 700, ui.tx());
            ptr.setMaxLines(2);
            LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(-2, -2);
            tp2.topMargin = ui.px(8);
            info.addView(ptr, tp2);
        }
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));

        // A filled slot gets three actions. Two open the pair at index i in dashboard or
        // full-screen mode, and the third removes it.
        if (p != null) {
            LinearLayout btns = ui.row();
            LinearLayout dash = ui.button(0, QoLocalization.t("instead_of_the_map"), 0, 84);
            dash.setOnClickListener(v -> activity.doPreset(i, QoPairMode.DASHBOARD));
            btns.addView(dash, new LinearLayout.LayoutParams(0, ui.px(84), 1f));
            LinearLayout full = ui.button(1, QoLocalization.t("full_screen"), 0, 84);
            full.setOnClickListener(v -> activity.doPreset(i, QoPairMode.FULLSCREEN));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, ui.px(84), 1f);
            fp.leftMargin = ui.px(12);
            btns.addView(full, fp);
            LinearLayout del = ui.button(4, QoLocalization.t("remove_pair"), 0, 84);
            // Removal rebuilds the page, so this slot comes back as an empty add card and the
            // header count updates.
            del.setOnClickListener(v -> {
                QoPresets.INSTANCE.remove(activity, i);
                activity.toast(QoLocalization.t("pair_removed"));
                activity.showScreen(activity.currentScreen());
            });
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, ui.px(84));
            dp.leftMargin = ui.px(12);
            btns.addView(del, dp);
            // The uniform 16-unit side padding is set after creation so all three buttons share
            // the same inner spacing within the fixed 84-unit row height.
            for (LinearLayout b : new LinearLayout[]{dash, full, del}) {
                b.setPadding(ui.px(16), 0, ui.px(16), 0);
            }
            LinearLayout.LayoutParams brow = new LinearLayout.LayoutParams(-1, -2);
            brow.topMargin = ui.px(20);
            card.addView(btns, brow);
        }
        return card;
    }
}
