/*
 * Keeps its own copy of a pack's string rows and exposes a filtered subset to a ListView.
 * setMode() chooses the kind filter, and filter() rebuilds the visible list from every row that
 * fits both that mode and a case-insensitive substring search over the resource name and the three
 * translations. setMode() does not refresh the list by itself, so callers call filter() after it.
 * getView() reuses four-cell row views and keeps their TextViews in the row's tag.
 */
package az.qiyuan.os;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// Список строк пакета с поиском и фильтрами по типу строки.
final class QoPackStringsAdapter extends BaseAdapter {
    /**
     * The mode values 0 to 3 match the button indices in QoPackStringsScreen's FILTER_KEYS, which
     * passes each index straight to setMode().
     */
    private static final int FILTER_ALL = 0, FILTER_RUSSIAN = 1, FILTER_LATIN = 2, FILTER_CJK = 3;
    /**
     * Column weights add up to 100 and equal the header weights on the screen, so the cells line
     * up under the titles.
     */
    private static final float[] COLUMN_WEIGHTS = {22f, 24f, 24f, 30f};
    private final QoMainActivity host; private final List<QoPackStrings.Row> allRows;
    private List<QoPackStrings.Row> visibleRows; private int filterMode = FILTER_ALL;

    QoPackStringsAdapter(QoMainActivity activity, List<QoPackStrings.Row> rows) {
        // The copy keeps later changes to the caller's list out of the adapter; until the first
        // filter() call, the visible list is that same copy.
        host = activity; allRows = new ArrayList<>(rows); visibleRows = allRows; }

    void setMode(int requestedMode) {
        // Rejects anything outside 0 to 3, so matchesMode() never reaches its default branch with
        // an unknown mode.
        if (requestedMode < FILTER_ALL || requestedMode > FILTER_CJK)
            throw new IllegalArgumentException("Unknown pack string filter: " + requestedMode);
        filterMode = requestedMode;
    }

    void filter(String query) {
        // The query is trimmed and lowercased with Locale.ROOT, so " Title " becomes "title"; a
        // blank query keeps every row that passes the mode check.
        final String needle = query.trim().toLowerCase(Locale.ROOT);
        final List<QoPackStrings.Row> result = new ArrayList<>();
        for (final QoPackStrings.Row row : allRows) {
            if (matchesMode(row)
                    && (needle.isEmpty()
                    || row.getName().toLowerCase(Locale.ROOT).contains(needle)
                    || row.getRu().toLowerCase(Locale.ROOT).contains(needle)
                    || row.getEn().toLowerCase(Locale.ROOT).contains(needle)
                    || row.getZh().toLowerCase(Locale.ROOT).contains(needle)))
                result.add(row);
        }
        // The visible list is replaced as a whole, and the ListView is notified to redraw from the
        // new count.
        visibleRows = result; notifyDataSetChanged();
    }
    private boolean matchesMode(QoPackStrings.Row row) {
        switch (filterMode) {
            case FILTER_RUSSIAN: return row.getKind() == QoPackStrings.Kind.RUSSIAN;
            // The "latin" filter selects rows whose kind is OTHER.
            case FILTER_LATIN: return row.getKind() == QoPackStrings.Kind.OTHER;
            case FILTER_CJK: return row.getKind() == QoPackStrings.Kind.CHINESE;
            default: return true;
        }
    }
    @Override public int getCount() { return visibleRows.size(); }
    @Override public QoPackStrings.Row getItem(int position) { return visibleRows.get(position); }
    /**
     * The ID is just the position, so it changes whenever filtering moves a row.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View view, ViewGroup parent) {
        // Any recycled view is a LinearLayout made by createRowView(), and its tag holds the four
        // cells.
        final LinearLayout root = view instanceof LinearLayout ? (LinearLayout) view : createRowView();
        final TextView[] cells = (TextView[]) root.getTag(); final QoPackStrings.Row row = getItem(position);
        // Cells go in the order name, Chinese, English, Russian, matching the header titles on the
        // screen.
        cells[0].setText(row.getName());  cells[1].setText(row.getZh());
        cells[2].setText(row.getEn()); cells[3].setText(row.getRu());
        // Only the Russian column changes color, to show the row's kind.
        cells[3].setTextColor(russianTextColor(row.getKind()));
        final Qo ui = host.designSystem();
        // Backgrounds alternate by position: even rows use s1, odd rows use bg.
        root.setBackground(ui.rr(position % 2 == 0 ? ui.s1() : ui.bg(), 20));
        return root;
    }
    private int russianTextColor(QoPackStrings.Kind kind) {
        final Qo ui = host.designSystem();
        switch (kind) {
            // Russian rows use the normal text color, Chinese rows the danger color, and every
            // other kind the warning color.
            case RUSSIAN: return ui.tx();
            case CHINESE: return ui.col(R.color.qo_danger_text);
            default: return ui.col(R.color.qo_warning_text);
        }
    }
    private LinearLayout createRowView() {
        final LinearLayout root = new LinearLayout(host); root.setOrientation(LinearLayout.HORIZONTAL);
        final Qo ui = host.designSystem();
        root.setGravity(Gravity.CENTER_VERTICAL); root.setMinimumHeight(ui.px(88));
        root.setPadding(ui.px(20), ui.px(16), ui.px(20), ui.px(16));
        final TextView[] cells = new TextView[4]; final int mutedColor = ui.tx3();
        cells[0] = createCell(21f, true, mutedColor, COLUMN_WEIGHTS[0]);
        cells[1] = createCell(23f, false, ui.tx2(), COLUMN_WEIGHTS[1]);
        cells[2] = createCell(23f, false, ui.tx2(), COLUMN_WEIGHTS[2]);
        cells[3] = createCell(23f, false, ui.tx(), COLUMN_WEIGHTS[3]);
        // The cells array is stored as the tag so getView() can refill a recycled row without
        // searching its children.
        for (final TextView cell : cells) root.addView(cell); root.setTag(cells); return root; }
    private TextView createCell(float sizeDp, boolean monospace, int color, float weight) {
        final TextView label = new TextView(host);
        label.setTextColor(color); final Qo ui = host.designSystem();
        // The size is scaled by ui.px() and then set in raw pixels, so it follows the same scale
        // as the paddings.
        label.setTypeface(monospace ? Typeface.MONOSPACE : ui.font(500)); label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(sizeDp));
        label.setIncludeFontPadding(false);
        if (monospace) label.setLetterSpacing(-0.02f);
        label.setPadding(0, 0, ui.px(12), 0); label.setLineSpacing(host.toPixels(2), 1f);
        // Width 0 with a weight makes the row share its width in the ratio of COLUMN_WEIGHTS.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return label;
    }
}
