/*
 * Builds the detail screen for one language pack from top to bottom: a header with back, toggle
 * and remove actions, chips with row counts, a search field with filter buttons, column titles, a
 * "shown N of M" line and a list backed by QoPackStringsAdapter. The rows are loaded once per
 * build. Typing in the search field and tapping a filter button both lead to adapter.filter() with
 * the current query and then rewrite the count line. When the pack has no rows, a note is added at
 * the bottom.
 */
package az.qiyuan.os;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kotlin.Triple;

/** Таблица строк языкового пакета с фильтрами. */
final class QoPackStringsScreen {
    /**
     * These must equal the adapter's column weights, or the titles will not line up with the
     * cells.
     */
    private static final float[] COLUMN_WEIGHTS = {22f, 24f, 24f, 30f};
    /**
     * Each key's index is the mode passed to adapter.setMode(), so the order has to stay all,
     * Russian, Latin, CJK to match the adapter's constants.
     */
    private static final String[] FILTER_KEYS = {
            "all", "russian_russkie", "latin", "hieroglyphs",
    };

    private QoPackStringsScreen() {}

    static View build(final QoMainActivity activity, final QoLanguagePacks.Pack pack) {
        final Qo ui = activity.designSystem();
        // The rows are loaded once here; the adapter, the stats and the count text all use this
        // same list.
        final List<QoPackStrings.Row> rows = QoPackStrings.INSTANCE.load(activity, pack.getTarget());
        // Triple order as used by buildStats(): Russian, Latin and hieroglyph counts.
        final Triple<Integer, Integer, Integer> stats = QoPackStrings.INSTANCE.stats(rows);
        final LinearLayout screen = ui.col();
        screen.setPadding(ui.px(48), ui.px(24), ui.px(48), ui.px(32));
        screen.addView(buildHeader(activity, ui, pack));
        addTop(ui, screen, buildStats(ui, rows.size(), stats), 20);
        final QoPackStringsAdapter adapter = new QoPackStringsAdapter(activity, rows);
        final EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(QoLocalization.t("search_by_resource_name_or_text"));
        search.setHintTextColor(ui.tx3());
        search.setTextColor(ui.tx()); search.setTypeface(ui.font(500));
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(26));
        search.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        search.setBackground(ui.ring(ui.s1(), ui.line(), 2f, 28));
        // Width 0 with weight 1 lets the search field take whatever width the filter buttons
        // leave.
        final LinearLayout.LayoutParams searchWidth =
                new LinearLayout.LayoutParams(0, ui.px(88), 1f);
        final LinearLayout toolbar = ui.row();
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(search, searchWidth);
        final TextView shown = ui.text("", 22, 600, ui.tx2());
        // Each button needs the adapter, the search field and the count line, because a tap
        // re-filters with the current query text.
        final TextView[] filterButtons = buildFilters(ui, adapter, search, shown, rows);
        for (int i = 0; i < filterButtons.length; i++) {
            final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(80));
            p.leftMargin = ui.px(10); toolbar.addView(filterButtons[i], p);
        }
        addTop(ui, screen, toolbar, 20);
        final LinearLayout header = ui.row();
        header.setPadding(ui.px(20), ui.px(20), ui.px(20), ui.px(12));
        final String[] titles = {"resource", "chinese", "english", "russian"};
        for (int i = 0; i < titles.length; i++) {
            final TextView h = ui.eyebrow(QoLocalization.t(titles[i]), ui.tx3());
            h.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(20));
            h.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, COLUMN_WEIGHTS[i]));
            header.addView(h);
        }
        // The count line sits between the column titles and the list.
        addTop(ui, screen, header, 8); addTop(ui, screen, shown, 0);
        final ListView list = new ListView(activity); list.setAdapter(adapter);
        list.setDivider(null); list.setDividerHeight(0);
        list.setBackgroundColor(ui.bg()); list.setPadding(0, ui.px(8), 0, 0);
        list.setClipToPadding(false);
        // Height 0 with weight 1 makes the list fill the vertical space left under the fixed
        // parts.
        screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            // The watcher reads the full field text and keeps the adapter's current mode, so
            // search and filter buttons combine.
            @Override public void afterTextChanged(Editable value) { adapter.filter(search.getText().toString());
                shown.setText(QoLocalization.t("shown") + adapter.getCount() + QoLocalization.t("of") + rows.size()); } });
        // Filtering with an empty query fills the count line before any input, for example "shown
        // 120 of 120" for a 120-row pack.
        adapter.filter(""); shown.setText(QoLocalization.t("shown") + adapter.getCount() + QoLocalization.t("of") + rows.size());
        // addTop() appends, so for an empty pack the note appears below the empty list.
        if (rows.isEmpty()) {
            final TextView stubNote = ui.text(QoLocalization.t("the_string_table_for_this_pack_is_not_in_the_build_generate_it_with_work_lang_build_string_table_py_and_rebuild_the_apk"),
                    24, 500, ui.tx2());
            stubNote.setBackground(ui.ring(ui.s1(), ui.line(), 2f, 32));
            stubNote.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
            addTop(ui, screen, stubNote, 16); }
        return screen;
    }

    private static View buildHeader(QoMainActivity activity, Qo ui, QoLanguagePacks.Pack pack) {
        final LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout back = ui.button(1, QoLocalization.t("to_the_list"), R.drawable.ic_qo_back, 96);
        back.setOnClickListener(v -> activity.closePack()); row.addView(back);
        final View icon = activity.appIcon(pack.getTarget(), 64);
        final LinearLayout.LayoutParams iconWidth =
                new LinearLayout.LayoutParams(ui.px(64), ui.px(64)); iconWidth.leftMargin = ui.px(20);
        row.addView(icon, iconWidth);
        final LinearLayout title = ui.col(); title.setPadding(ui.px(20), 0, ui.px(16), 0);
        title.addView(ui.text(pack.getLabel(), 36, 800, ui.tx()));
        final TextView overlay = ui.text(pack.getTarget() + QoLocalization.t("pack") + pack.getOverlay(), 20, 500, ui.tx3());
        overlay.setTypeface(Typeface.MONOSPACE); addTop(ui, title, overlay, 4);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The on/off state is read once here; the chip and the toggle label change only when the
        // screen is built again.
        final boolean enabled = QoLanguagePacks.INSTANCE.isOn(pack);
        row.addView(ui.chip(enabled ? 1 : 0, QoLocalization.t(enabled ? "on_vkl" : "off_vykl")));
        final LinearLayout toggle = ui.button(
                enabled ? 1 : 0, QoLocalization.t(enabled ? "turn_off" : "enable"), 0, 96);
        final LinearLayout.LayoutParams toggleWidth =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(96));
        toggleWidth.leftMargin = ui.px(12); toggle.setOnClickListener(v -> activity.togglePack(pack));
        row.addView(toggle, toggleWidth);
        // The remove button appears only when QoOverlays has info for the pack's overlay.
        if (QoOverlays.INSTANCE.info(pack.getOverlay()) != null) {
            final LinearLayout remove = ui.button(4, QoLocalization.t("delete_udalit"), R.drawable.ic_qo_close, 96);
            final LinearLayout.LayoutParams removeWidth =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(96));
            removeWidth.leftMargin = ui.px(12); remove.setOnClickListener(v -> activity.removePack(pack));
            row.addView(remove, removeWidth); }
        return row;
    }

    private static View buildStats(Qo ui, int total, Triple<Integer, Integer, Integer> stats) {
        final LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(ui.chip(0, QoLocalization.t("total") + total));
        addChip(ui, row, QoLocalization.t("russian_russkie") + stats.getFirst(), 1);
        addChip(ui, row, QoLocalization.t("latin") + stats.getSecond(), 2);
        // The hieroglyph chip uses tone 3 only when the count is above zero, so a count of 0 shows
        // as a neutral tone 0 chip.
        addChip(ui, row, QoLocalization.t("hieroglyphs") + stats.getThird(),
                stats.getThird() > 0 ? 3 : 0); return row; }
    private static void addChip(Qo ui, LinearLayout row, String text, int tone) {
        final LinearLayout chip = ui.chip(tone, text);
        final LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(64));
        width.leftMargin = ui.px(12); row.addView(chip, width); }
    private static TextView[] buildFilters(final Qo ui, final QoPackStringsAdapter adapter,
            final EditText search, final TextView shown, final List<QoPackStrings.Row> rows) {
        final TextView[] buttons = new TextView[FILTER_KEYS.length];
        for (int i = 0; i < buttons.length; i++) {
            final TextView b = ui.text(QoLocalization.t(FILTER_KEYS[i]), 20, 700, ui.tx2());
            b.setGravity(Gravity.CENTER); b.setPadding(ui.px(20), 0, ui.px(20), 0);
            b.setBackground(ui.pressable(ui.rr(ui.s1(), 24), ui.rr(ui.s3(), 24)));
            // The index is copied into a final local so each click lambda keeps its own mode.
            final int mode = i;
            // Order matters: the mode is set before filtering, so the list and the count reflect
            // the new filter, and the highlight follows last.
            b.setOnClickListener(v -> { adapter.setMode(mode); adapter.filter(search.getText().toString());
                shown.setText(QoLocalization.t("shown") + adapter.getCount() + QoLocalization.t("of") + rows.size()); styleFilters(ui, buttons, mode); });
            buttons[i] = b; }
        // Index 0 is highlighted first, matching the adapter's default FILTER_ALL mode.
        styleFilters(ui, buttons, 0); return buttons; }
    private static void styleFilters(Qo ui, TextView[] buttons, int active) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextColor(i == active ? Color.WHITE : ui.tx2());
            // The active button gets a flat accent background instead of the pressable one.
            buttons[i].setBackground(i == active ? ui.rr(ui.accent(), 24) :
                    ui.pressable(ui.rr(ui.s1(), 24), ui.rr(ui.s3(), 24)));
        }
    }
    private static void addTop(Qo ui, LinearLayout root, View child, float top) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the top margin goes through ui.px() like
        // all other sizes.
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = ui.px(top);
        root.addView(child, p);
    }
}
