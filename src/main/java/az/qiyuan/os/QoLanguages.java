package az.qiyuan.os;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** «Языки» — пакеты перевода заводских приложений, режим русского, диагностика. */
final class QoLanguages {
    /** Survives rebuilds like QoWindows.advOpen; the diagnostics start folded. */
    static boolean diagOpen = false;
    /**
     * The step text of the job that runs now, null when none runs. While it is set every button
     * of the screen ignores taps, so two blocking jobs never overlap.
     */
    private static volatile String step;
    private static final String STEP_TAG = "qo_languages_step";

    private QoLanguages() {}

    static View build(QoMainActivity activity) {
        // An open pack shows its string table in place of the list.
        QoLanguagePacks.Pack opened = activity.openedPack();
        if (opened != null) return QoPackStringsScreen.build(activity, opened);
        Qo ui = activity.designSystem();
        QoLanguagePacks packs = QoLanguagePacks.INSTANCE;
        String lang = packs.currentLang(activity);
        List<QoLanguagePacks.Pack> list = packs.applicable(activity, lang);
        int on = packs.countOn(activity, list);
        // Two columns that scroll on their own: the packs on the left; the pack language, the
        // switches and the diagnostics on the right.
        LinearLayout page = ui.row();
        page.setGravity(Gravity.NO_GRAVITY);
        page.setPadding(ui.px(64), ui.px(8), ui.px(64), 0);
        LinearLayout col = ui.col();
        col.setPadding(0, 0, 0, ui.px(40));
        LinearLayout right = ui.col();
        right.setPadding(0, 0, 0, ui.px(40));
        page.addView(scroll(activity, col), new LinearLayout.LayoutParams(0, -1, 1.45f));
        LinearLayout.LayoutParams rightWidth = new LinearLayout.LayoutParams(0, -1, 1f);
        rightWidth.leftMargin = ui.px(40);
        page.addView(scroll(activity, right), rightWidth);

        LinearLayout head = ui.row();
        head.setGravity(Gravity.BOTTOM);
        LinearLayout titleCol = ui.col();
        TextView title = ui.text(QoLocalization.t("languages"), 72, 800, ui.tx());
        title.setLetterSpacing(-0.02f);
        titleCol.addView(title);
        addTop(ui, titleCol, ui.text(QoLocalization.t("translation_packs_for_the_factory_apps"), 30, 500, ui.tx2()), 6);
        head.addView(titleCol, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(ui.chip(on > 0 ? 1 : 0, QoLocalization.t("on_vklyucheny") + " · "
                + QoLocalization.f("count_of_count", on, list.size())), new LinearLayout.LayoutParams(-2, ui.px(72)));
        col.addView(head);

        LinearLayout langCard = card(ui);
        langCard.addView(ui.eyebrow(QoLocalization.t("pack_language"), ui.tx2()));
        LinearLayout langRow = ui.row();
        for (String code : QoLanguagePacks.LANGS) {
            LinearLayout pill = ui.row();
            boolean chosen = code.equals(lang);
            pill.setBackground(chosen ? ui.rr(ui.accent(), 44) : ui.pressable(ui.rr(ui.s2(), 44), ui.rr(ui.s3(), 44)));
            pill.setPadding(ui.px(8), 0, ui.px(28), 0);
            ImageView flag = new ImageView(activity);
            flag.setScaleType(ImageView.ScaleType.CENTER_CROP);
            flag.setImageResource(QoLocalization.flagRes(code));
            pill.addView(flag, new LinearLayout.LayoutParams(ui.px(72), ui.px(72)));
            TextView name = ui.text(code.toUpperCase(Locale.ROOT), 28, 700, chosen ? Color.WHITE : ui.tx());
            name.setPadding(ui.px(16), 0, 0, 0);
            pill.addView(name);
            pill.setOnClickListener(v -> {
                if (step != null) return;
                packs.setCurrentLang(activity, code);
                activity.showScreen("rus");
            });
            ui.press(pill);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, ui.px(88));
            pp.rightMargin = ui.px(16);
            langRow.addView(pill, pp);
        }
        addTop(ui, langCard, langRow, 20);
        // The language whose overlays are on, which may differ from the chosen one until it is applied.
        String active = packs.activeLang(activity);
        addTop(ui, langCard, ui.text(active == null ? QoLocalization.t("no_pack_is_on")
                : QoLocalization.f("packs_on_now", QoLocalization.nativeName(active)), 26, 600, ui.tx2()), 16);
        addTop(ui, right, langCard, 8);

        LinearLayout actions = ui.row();
        LinearLayout apply = ui.button(0, QoLocalization.t("apply_all"), R.drawable.ic_qo_translate, 104);
        apply.setOnClickListener(v -> work(activity, onStep -> {
            Pair<Integer, List<String>> r = packs.applyAll(activity, onStep);
            StringBuilder text = new StringBuilder(QoLocalization.f("packs_applied", r.getFirst()));
            for (String e : r.getSecond()) text.append('\n').append(e);
            return text.toString();
        }));
        actions.addView(apply, new LinearLayout.LayoutParams(0, ui.px(104), 1f));
        LinearLayout revert = ui.button(1, QoLocalization.t("roll_back"), R.drawable.ic_qo_reset, 104);
        // The full rollback: every language's packs are uninstalled, not only switched off.
        revert.setOnClickListener(v -> work(activity, onStep ->
                QoLocalization.f("packs_rolled_back", packs.revertAll(activity, true, onStep))));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, ui.px(104), 1f);
        rp.leftMargin = ui.px(20);
        actions.addView(revert, rp);
        addTop(ui, col, actions, 28);
        TextView stepText = ui.text(step == null ? "" : step, 26, 600, ui.accent());
        stepText.setTag(STEP_TAG);
        stepText.setVisibility(step == null ? View.GONE : View.VISIBLE);
        addTop(ui, col, stepText, 16);

        LinearLayout packCard = card(ui);
        packCard.addView(ui.eyebrow(QoLocalization.t("packs"), ui.tx2()));
        if (list.isEmpty())
            addTop(ui, packCard, ui.text(QoLocalization.t("none_of_the_apps_these_packs_translate_is_installed"), 28, 500, ui.tx2()), 16);
        for (QoLanguagePacks.Pack p : list) {
            LinearLayout item = ui.row();
            item.setBackground(ui.pressable(ui.rr(ui.s2(), 40), ui.rr(ui.s3(), 40)));
            item.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
            item.addView(activity.appIcon(p.getTarget(), 72), new LinearLayout.LayoutParams(ui.px(72), ui.px(72)));
            LinearLayout meta = ui.col();
            meta.setPadding(ui.px(24), 0, ui.px(12), 0);
            meta.addView(ui.text(p.getLabel(), 32, 700, ui.tx()));
            TextView pkg = ui.text(p.getOverlay() + " · " + QoLocalization.f("strings_count", p.getCount()), 22, 500, ui.tx3());
            pkg.setTypeface(Typeface.MONOSPACE);
            meta.addView(pkg);
            item.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
            boolean enabled = packs.isOn(p);
            item.addView(ui.chip(enabled ? 1 : 0, QoLocalization.t(enabled ? "on_vkl" : "off_vykl")));
            item.setOnClickListener(v -> activity.openPack(p));
            ui.press(item);
            addTop(ui, packCard, item, 16);
        }
        addTop(ui, col, packCard, 24);

        boolean russian = packs.russianMode(activity);
        addTop(ui, right, QoGestures.switchRow(ui, 0, QoLocalization.t("russian_mode"),
                QoLocalization.t("system_language_and_russian_in_the_apps_that_have_it"), russian, v ->
                work(activity, onStep -> QoLocalization.t(packs.setRussianMode(activity, !russian, onStep)
                        ? "done_gotovo" : "the_system_language_did_not_switch"))), 24);
        boolean pinned = !packs.vendorPinList(activity).isEmpty();
        addTop(ui, right, QoGestures.switchRow(ui, 0, QoLocalization.t("vendor_apps_in_english"),
                QoLocalization.t("english_for_the_factory_apps_whatever_the_system_language"), pinned, v ->
                work(activity, onStep -> QoLocalization.f("vendor_apps_changed",
                        packs.pinVendorEnglish(activity, !pinned, onStep)))), 16);

        LinearLayout diag = ui.col();
        diag.setBackground(ui.rr(ui.s1(), 56));
        diag.addView(expandHead(ui, R.drawable.ic_qo_info, QoLocalization.t("diagnostics"),
                QoLocalization.t("report_and_log"), 36, 28, diagOpen, 152, v -> {
                    diagOpen = !diagOpen;
                    activity.showScreen("rus");
                }));
        if (diagOpen) {
            LinearLayout body = ui.col();
            body.setPadding(ui.px(32), 0, ui.px(32), ui.px(32));
            String report = packs.diagnostics(activity);
            TextView text = ui.text(report + "\n" + QoDebugLog.INSTANCE.tail(40), 22, 500, ui.tx2());
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextIsSelectable(true);
            body.addView(text);
            LinearLayout save = ui.button(1, QoLocalization.t("save_log"), R.drawable.ic_qo_install, 88);
            save.setOnClickListener(v -> {
                String path = QoDebugLog.INSTANCE.save(activity, report);
                activity.toast(path == null ? QoLocalization.t("could_not_save_the_log") : QoLocalization.f("log_saved_to", path));
                activity.showScreen("rus");
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, ui.px(88));
            sp.topMargin = ui.px(20);
            body.addView(save, sp);
            diag.addView(body);
        }
        addTop(ui, right, diag, 24);
        return page;
    }

    /**
     * A pressable header row of a folding card: optional icon, title, optional subtitle and the
     * expand chevron, turned over while the card is open.
     */
    static View expandHead(Qo ui, int iconRes, String title, String subtitle, float titleSize,
                           float subtitleSize, boolean open, float minHeight, View.OnClickListener click) {
        LinearLayout row = ui.row();
        row.setBackground(ui.pressable(ui.rr(Color.TRANSPARENT, 56), ui.rr(ui.s2(), 56)));
        row.setPadding(ui.px(32), ui.px(20), ui.px(32), ui.px(20));
        row.setMinimumHeight(ui.px(minHeight));
        if (iconRes != 0) row.addView(ui.icon(iconRes, ui.tx(), titleSize + 12));
        LinearLayout texts = ui.col();
        texts.setPadding(iconRes != 0 ? ui.px(24) : 0, 0, ui.px(16), 0);
        texts.addView(ui.text(title, titleSize, 800, ui.tx()));
        if (subtitle != null) addTop(ui, texts, ui.text(subtitle, subtitleSize, 500, ui.tx2()), 4);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView chevron = ui.icon(R.drawable.ic_qo_expand, ui.tx2(), 48);
        chevron.setRotation(open ? 180 : 0);
        row.addView(chevron);
        row.setOnClickListener(click);
        ui.press(row);
        return row;
    }

    /**
     * Runs a blocking job of QoLanguagePacks on a worker thread. Its step texts show under the
     * buttons; its result is toasted and the screen rebuilt when it ends.
     */
    private static void work(QoMainActivity activity, Function<Function1<String, Unit>, String> job) {
        if (step != null) return;
        step = QoLocalization.t("preparing");
        activity.showScreen("rus");
        new Thread(() -> {
            String result;
            try {
                result = job.apply(text -> {
                    step = text;
                    activity.runOnUiThread(() -> {
                        View v = activity.getWindow().getDecorView().findViewWithTag(STEP_TAG);
                        if (v instanceof TextView) ((TextView) v).setText(text);
                    });
                    return Unit.INSTANCE;
                });
            } catch (Throwable t) {
                QoAppLog.warn("Languages", "Language job failed", t);
                result = QoLocalization.t("error_oshibka") + t.getMessage();
            }
            String done = result;
            step = null;
            activity.runOnUiThread(() -> {
                activity.toast(done);
                if ("rus".equals(activity.currentScreen())) activity.showScreen("rus");
            });
        }, "qo-languages").start();
    }

    private static ScrollView scroll(QoMainActivity activity, View content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        return scroll;
    }

    private static LinearLayout card(Qo ui) {
        LinearLayout panel = ui.col();
        panel.setBackground(ui.rr(ui.s1(), 48));
        panel.setPadding(ui.px(40), ui.px(32), ui.px(40), ui.px(32));
        return panel;
    }

    private static void addTop(Qo ui, LinearLayout parent, View child, float top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = ui.px(top);
        parent.addView(child, p);
    }
}
