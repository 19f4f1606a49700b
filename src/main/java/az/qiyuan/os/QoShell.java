/*
 * Builds the launcher's fixed chrome around a swappable content area: a vertical root holding a
 * top bar, a weighted FrameLayout that screens fill, and a bottom dock of section buttons. The
 * constructor creates all views once. Callers attach view() to the window, place screen content
 * into content(), and call update() whenever the screen changes. Clicks go back through the
 * activity's showScreen, or to the window panel, the running-task list and the language dialog.
 * IDS, ICONS, the constructor's labels array and dockItems are parallel by index, and update()
 * relies on that order to restyle each entry.
 */
package az.qiyuan.os;

import android.graphics.Color;
import android.graphics.Outline;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class QoShell {

    /**
     * Dock section ids, parallel by index to ICONS and to the labels built in the constructor;
     * update() compares them with the mapped screen name, so a screen highlights an entry only if
     * it maps to one of these ids.
     */
    private static final String[] IDS = {"home", "apps", "rus", "gestures", "windows", "voice", "settings"};
    private static final int[] ICONS = {
            R.drawable.ic_qo_home,
            R.drawable.ic_qo_apps,
            R.drawable.ic_qo_translate,
            R.drawable.ic_qo_gestures,
            R.drawable.ic_qo_windows,
            R.drawable.ic_qo_voice,
            R.drawable.ic_qo_settings
    };
    private final QoMainActivity activity;
    private final Qo toolkit;
    private final LinearLayout root;
    private final LinearLayout topBar;
    private final FrameLayout content;
    private final LinearLayout dockArea;
    /**
     * Dock entries in IDS order, one per id including hidden ones, so index i here always
     * corresponds to IDS[i].
     */
    private final List<LinearLayout> dockItems = new ArrayList<>();

    QoShell(QoMainActivity activity, Qo toolkit) {
        this.activity = activity;
        this.toolkit = toolkit;
        root = toolkit.col();
        root.setBackgroundColor(toolkit.bg());

        topBar = toolkit.row();
        topBar.setPadding(toolkit.px(64), 0, toolkit.px(64), 0);
        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.qiyuan_symbol);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topBar.addView(mark, new LinearLayout.LayoutParams(toolkit.px(56), toolkit.px(56)));

        TextView brand = toolkit.text("", 32, 700, toolkit.tx());
        SpannableStringBuilder title = new SpannableStringBuilder("Qiyuan OS");
        // Highlight "OS" in the accent colour.
        title.setSpan(new ForegroundColorSpan(toolkit.accent()), 7, 9, 0);
        brand.setText(title);
        brand.setPadding(toolkit.px(24), 0, 0, 0);
        // Both the symbol and the brand text act as a shortcut back to the home screen.
        mark.setOnClickListener(view -> activity.showScreen("home"));
        brand.setOnClickListener(view -> activity.showScreen("home"));
        topBar.addView(brand);
        topBar.addView(toolkit.grow());

        LinearLayout windows = toolkit.row();
        windows.setBackground(toolkit.pressable(toolkit.rr(toolkit.s1(), 44), toolkit.rr(toolkit.s2(), 44)));
        windows.setPadding(toolkit.px(28), 0, toolkit.px(28), 0);
        windows.addView(toolkit.icon(R.drawable.ic_qo_windows, toolkit.tx(), 36));
        TextView wl = toolkit.text(QoLocalization.t("window_pairs"), 26, 700, toolkit.tx());
        wl.setPadding(toolkit.px(14), 0, 0, 0);
        windows.addView(wl);
        windows.setOnClickListener(view -> QoWindowPanel.INSTANCE.toggle(activity));
        toolkit.press(windows);
        // -2 is WRAP_CONTENT: the chip is as wide as its icon and label at a fixed height, and the
        // right margin separates it from the running-apps chip.
        LinearLayout.LayoutParams wParams = new LinearLayout.LayoutParams(-2, toolkit.px(88));
        wParams.rightMargin = toolkit.px(24);
        topBar.addView(windows, wParams);

        LinearLayout running = toolkit.row();
        running.setBackground(toolkit.pressable(toolkit.rr(toolkit.s1(), 44), toolkit.rr(toolkit.s2(), 44)));
        running.setPadding(toolkit.px(28), 0, toolkit.px(28), 0);
        running.addView(toolkit.icon(R.drawable.ic_qo_running, toolkit.tx(), 36));
        TextView runningLabel = toolkit.text(QoLocalization.t("running_apps_zapushchennye_prilozheniya"), 26, 700, toolkit.tx());
        runningLabel.setPadding(toolkit.px(14), 0, 0, 0);
        running.addView(runningLabel);
        running.setOnClickListener(view -> QoTasks.INSTANCE.openRunningList(activity));
        toolkit.press(running);
        topBar.addView(running, new LinearLayout.LayoutParams(-2, toolkit.px(88)));

        LinearLayout language = toolkit.row();
        language.setBackground(toolkit.pressable(toolkit.rr(toolkit.s1(), 44), toolkit.rr(toolkit.s2(), 44)));
        language.setPadding(toolkit.px(8), 0, toolkit.px(24), 0);
        ImageView flag = new ImageView(activity);
        flag.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The flag and the language code are read once here from the current language, and nothing
        // in this class refreshes them later.
        flag.setImageResource(QoLocalization.flagRes(QoLocalization.current()));
        flag.setClipToOutline(true);
        // Clips the flag to an oval computed from the view's current width and height, so the
        // square 72 by 72 layout shows a circle.
        flag.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        language.addView(flag, new LinearLayout.LayoutParams(toolkit.px(72), toolkit.px(72)));
        TextView languageText = toolkit.text(QoLocalization.current().toUpperCase(Locale.ROOT), 26, 700, toolkit.tx());
        languageText.setPadding(toolkit.px(16), 0, toolkit.px(10), 0);
        language.addView(languageText);
        language.addView(toolkit.icon(R.drawable.ic_qo_expand, toolkit.tx2(), 32));
        language.setOnClickListener(view -> QoSettings.languageDialog(activity));
        toolkit.press(language);
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(-2, toolkit.px(88));
        languageParams.leftMargin = toolkit.px(24);
        topBar.addView(language, languageParams);
        // -1 is MATCH_PARENT; the bar spans the full width at a fixed height, and update() can
        // hide it.
        root.addView(topBar, new LinearLayout.LayoutParams(-1, toolkit.px(120)));

        content = new FrameLayout(activity);
        // Zero height with weight 1 lets the content area take whatever vertical space the top bar
        // and dock leave, and all of it when update() hides them.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        dockArea = new LinearLayout(activity);
        dockArea.setGravity(Gravity.CENTER);
        LinearLayout dock = toolkit.row();
        dock.setBackground(toolkit.rr(toolkit.s1(), 68));
        dock.setPadding(toolkit.px(12), toolkit.px(12), toolkit.px(12), toolkit.px(12));
        // Labels are resolved once here in IDS order; the store entry uses a fixed, unlocalized
        // name.
        String[] labels = {
                QoLocalization.t("home"),
                "Qiyuan App Store",
                QoLocalization.t("languages"),
                QoLocalization.t("gestures"),
                QoLocalization.t("windows"),
                QoLocalization.t("voice_assistant"),
                QoLocalization.t("settings")
        };
        for (int i = 0; i < IDS.length; i++) {
            String id = IDS[i];
            LinearLayout item = toolkit.row();
            item.setGravity(Gravity.CENTER);
            item.setPadding(toolkit.px(36), 0, toolkit.px(36), 0);
            item.addView(toolkit.icon(ICONS[i], toolkit.tx2(), 40));
            TextView itemText = toolkit.text(labels[i], 26, 700, toolkit.tx2());
            itemText.setPadding(toolkit.px(14), 0, 0, 0);
            item.addView(itemText);
            // The voice entry gets no click listener and is dimmed, and the check below also hides
            // it; update() never changes its visibility, so it stays GONE.
            if ("voice".equals(id)) {
                item.setAlpha(0.4f);
            } else {
                item.setOnClickListener(view -> activity.showScreen(id));
                toolkit.press(item);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, toolkit.px(112));
            // Every entry after the first gets a small left gap, while the first sits directly
            // against the dock padding.
            if (i > 0) {
                params.leftMargin = toolkit.px(8);
            }
            // Hidden entries are still added to both dock and dockItems so that the indices stay
            // aligned with IDS.
            if (("rus".equals(id) && !QoFeatureFlags.showLanguages(activity)) || "voice".equals(id)) {
                item.setVisibility(View.GONE);
            }
            dock.addView(item, params);
            dockItems.add(item);
        }
        dockArea.addView(dock, new LinearLayout.LayoutParams(-2, -2));
        root.addView(dockArea, new LinearLayout.LayoutParams(-1, toolkit.px(192)));
    }

    View view() {
        return root;
    }

    FrameLayout content() {
        return content;
    }

    // Maps a screen to the dock entry that should appear selected for it.
    private static String section(String s) {
        // Screens without a dock entry of their own borrow a parent's: for example "installed"
        // returns "apps", so the store entry lights up, while an unlisted name such as "home"
        // passes through unchanged.
        switch (s) {
            case "car":
                return "settings";
            case "log":
                return "gestures";
            case "lang":
                return "settings";
            case "installed":
                return "apps";
            case "cluster":
                return "windows";
            default:
                return s;
        }
    }

    /**
     * When full is false, both the top bar and the dock are hidden so the content fills the
     * window. In either case the dock is restyled so only the entry matching section(screen) gets
     * the accent background and a white icon and label.
     */
    void update(String screen, boolean full) {
        topBar.setVisibility(full ? View.VISIBLE : View.GONE);
        dockArea.setVisibility(full ? View.VISIBLE : View.GONE);
        String active = section(screen);
        for (int i = 0; i < IDS.length; i++) {
            LinearLayout item = dockItems.get(i);
            if ("rus".equals(IDS[i])) {
                // The language entry's visibility is read again from the feature flag on every
                // update, so a changed flag shows on the next screen change without rebuilding the
                // dock.
                item.setVisibility(QoFeatureFlags.showLanguages(activity) ? View.VISIBLE : View.GONE);
            }
            boolean selected = IDS[i].equals(active);
            item.setBackground(selected ? toolkit.rr(toolkit.accent(), 56) : null);
            // Children are read by position: index 0 is the icon and index 1 the label, as added
            // in the constructor, so inserting another view before them would break these casts.
            int color = selected ? Color.WHITE : toolkit.tx2();
            ((ImageView) item.getChildAt(0)).setColorFilter(color);
            ((TextView) item.getChildAt(1)).setTextColor(color);
        }
    }
}
