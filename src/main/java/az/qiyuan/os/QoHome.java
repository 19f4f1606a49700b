/*
 * Builds the home screen: a header, a bar with a sort toggle and open-mode radio buttons, and a
 * six-column scrollable grid of rounded icons for user-installed apps, and it handles what each
 * tap does. Interaction state lives in static fields (marked app, sort flag, package being moved,
 * displayed list), so it survives the rebuild that most handlers trigger with showScreen("home").
 * A short tap launches the app by the stored open mode. A long press marks it, and a tap on
 * another app opens a dialog that passes both packages to splitNow. In sort mode, taps or
 * drag-and-drop rewrite a comma-joined package order in QoPrefs, which sorted applies on the next
 * build.
 */
package az.qiyuan.os;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Первый экран - круглые иконки установленных приложений.
 *
 *   short tap        -> открытие в выбранном режиме: на месте карты, на главном экране
 *                       или на втором экране (только Q07).
 *   long press       -> выделение приложения; тап по второму предлагает разделение экрана.
 */
final class QoHome {

    private QoHome() {}

    /**
     * Preference key holding one of the three mode strings below; it is written by the radio
     * buttons and read back through openMode.
     */
    static final String OPEN_KEY = "home_open_mode";
    static final String MODE_MAP = "map", MODE_MAIN = "main", MODE_SECOND = "second";

    /**
     * Normalises the stored mode so callers only ever see a mode this car can use: "map" is kept,
     * "second" is kept only on Q07, and anything else (null, unknown text, or "second" on another
     * model) becomes "main".
     */
    static String openMode(QoMainActivity activity) {
        String m = QoPrefs.INSTANCE.getString(activity, OPEN_KEY);
        boolean hasSecond = QoCarModel.current(activity) == QoCarModel.Q07; // второй экран - только на Q07
        if (MODE_MAP.equals(m)) return MODE_MAP;
        if (MODE_SECOND.equals(m) && hasSecond) return MODE_SECOND;
        return MODE_MAIN; // по умолчанию и при недоступности второго - главный экран
    }

    // ручной порядок хранится строкой пакетов в QoPrefs: "пакет1,пакет2,..."
    private static final String ORDER_KEY = "home_order";
    /**
     * Replaced by each build with the sorted list it draws; moveApp reads it to know the current
     * visible order, so it must not run before build has filled this.
     */
    private static List<QoAppTarget> shown = new ArrayList<>();   // приложения в том порядке, в каком они сейчас на экране

    /**
     * Reorders apps by their position in the saved package list. Packages missing from it rank as
     * Integer.MAX_VALUE, and Collections.sort is stable, so they keep their incoming relative
     * order after the known ones. Example: saved "b,a" and apps a,b,c give b,a,c.
     */
    private static List<QoAppTarget> sorted(QoMainActivity activity, List<QoAppTarget> apps) {
        String raw = QoPrefs.INSTANCE.getString(activity, ORDER_KEY);
        // With no saved order the incoming list itself is returned, not a copy.
        if (raw == null || raw.isEmpty()) return apps;
        final List<String> order = Arrays.asList(raw.split(","));
        List<QoAppTarget> out = new ArrayList<>(apps);
        // indexOf returns the first match, so a package listed twice ranks by its earliest
        // position; each comparison scans the whole order list.
        Collections.sort(out, (a, b) -> {
            int ra = order.indexOf(a.getPkg()), rb = order.indexOf(b.getPkg());
            if (ra < 0) ra = Integer.MAX_VALUE;     // неизвестные - в конец
            if (rb < 0) rb = Integer.MAX_VALUE;
            return Integer.compare(ra, rb);
        });
        return out;
    }

    /**
     * Rebuilds the order from the screen as shown rather than from the saved string, so packages
     * no longer installed drop out of the stored order on the next move.
     */
    private static void moveApp(QoMainActivity activity, String fromPkg, String toPkg) {
        List<String> order = new ArrayList<>();
        for (QoAppTarget t : shown) order.add(t.getPkg());
        int fromIndex = order.indexOf(fromPkg), toIndex = order.indexOf(toPkg);
        // Either package missing from the displayed list (for example, uninstalled since the last
        // build) leaves the saved order unchanged.
        if (fromIndex < 0 || toIndex < 0) return;
        order.remove(fromIndex);
        // toIndex was taken before the removal, so moving forward lands right after the target
        // and moving backward lands right before it. Example: order a,b,c,d, moving a onto c gives
        // b,c,a,d; moving d onto b gives a,d,b,c.
        order.add(toIndex, fromPkg);     // перетащили на позицию того, на кого навели
        // Stored as one comma-joined string that sorted splits again on the next build.
        QoPrefs.INSTANCE.setString(activity, ORDER_KEY, TextUtils.join(",", order));
    }

    /** Снимает выбор приложения. */
    static void clearSelection() { selected = null; }

    /**
     * Kept across rebuilds; build clears it when its package disappears from the list, and the
     * split dialog buttons clear it before splitting.
     */
    private static QoAppTarget selected = null;   // приложение, ожидающее второе для разделения экрана
    /**
     * Package picked by the first tap in sort mode, waiting for the tap that sets its new place;
     * it also drives the highlight ring in appCell.
     */
    private static String moving = null;
    /**
     * Sort mode flag; toggling it also clears the pending move and the marked app so the two modes
     * never mix.
     */
    private static boolean reorder = false;
    /**
     * Grid width in cells; build steps through the list in chunks of this size.
     */
    private static final int COLUMNS = 6;

    /**
     * Assembles the whole screen from scratch on each call, reading the static state to decide
     * between the normal bar and the selection banner, and between the grid and the empty
     * placeholder.
     */
    static View build(QoMainActivity activity) {
        final Qo ui = activity.designSystem();
        final QoCarModel model = QoCarModel.current(activity);
        // Предварительные запросы состояния; их результаты здесь не используются.
        try { QoInstaller.INSTANCE.listThirdParty(activity).size(); } catch (Throwable ignored) {}
        QoCatalog.INSTANCE.ensure(activity, null);
        for (QoCatalog.App a : QoCatalog.INSTANCE.getApps()) QoInstaller.INSTANCE.isInstalled(activity, a.getPkg());
        QoLanguagePacks.INSTANCE.russianMode(activity);
        QoPrefs.INSTANCE.gestures(activity);
        int gestureCount = 0;
        String[] gestureKeys = {"gest_back", "gest_recents", "gest_switch", "gest_home", "gest_throw"};
        for (String key : gestureKeys) if (QoPrefs.INSTANCE.gestureSettingEnabled(activity, key)) gestureCount++;
        if (QoPrefs.INSTANCE.get(activity).getBoolean("win_panel", true)) gestureCount++;
        boolean systemWindows = QoWindowManager.INSTANCE.freeformSupported(activity);
        int presetCount = QoPresets.INSTANCE.count(activity);
        boolean mapCovered = systemWindows && (presetCount > 0 || QoClusterMap.INSTANCE.isLive());

        LinearLayout col = ui.col();
        col.setPadding(ui.px(64), ui.px(8), ui.px(64), 0);

        // ── шапка ──
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackground(ui.rr(ui.s1(), 56));
        head.setPadding(ui.px(56), ui.px(14), ui.px(56), ui.px(14));
        LinearLayout titles = ui.col();
        titles.addView(ui.eyebrow("Changan Qiyuan", ui.tx2()));
        // With no known car model the big title is blank rather than failing.
        TextView title = ui.text(model != null ? model.code : "", 64, 800, ui.tx());
        title.setLetterSpacing(-0.03f);
        title.setLineSpacing(0, 1);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2);
        titleLp.topMargin = ui.px(2);
        titles.addView(title, titleLp);
        // The titles and plate columns both take weight 1 while the contacts column wraps its
        // content, so the contacts sit centred between two equal flexible sides.
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        SpannableString author = new SpannableString("Made with \u2764\ufe0f by " + "maker.example");
        // The start of the highlighted part is counted back from the end, so the colour and
        // underline cover only the trailing host name whatever text precedes it.
        int authorHostStart = author.length() - "maker.example".length();
        author.setSpan(new ForegroundColorSpan(ui.col(R.color.qo_accent_text)), authorHostStart, author.length(), 0);
        author.setSpan(new UnderlineSpan(), authorHostStart, author.length(), 0);
        TextView authorTw = ui.text(author, 26, 500, ui.tx2());
        authorTw.setGravity(Gravity.CENTER);
        authorTw.setSingleLine(true);
        authorTw.setPadding(ui.px(24), ui.px(6), ui.px(24), ui.px(6));
        // The Throwable catch also covers the case where no activity can handle the view intent,
        // which then shows a toast instead of crashing; NEW_TASK is added before starting the
        // browser.
        authorTw.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maker.example"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Throwable e) { activity.toast(QoLocalization.t("no_browser_found")); }
        });
        ui.press(authorTw);
        // правый столбец: ссылка, предупреждение и канал
        LinearLayout contacts = ui.col();
        contacts.setGravity(Gravity.CENTER_HORIZONTAL);
        contacts.addView(authorTw, new LinearLayout.LayoutParams(-2, -2));
        TextView notScam = ui.text(QoLocalization.t("this_app_is_free_nobody_can_install_it_for_you_for_money_do_not_pay_for_it"),
                24, 600, ui.col(R.color.qo_warning_text));
        notScam.setGravity(Gravity.CENTER);
        notScam.setSingleLine(true);
        contacts.addView(notScam, new LinearLayout.LayoutParams(-2, -2));
        SpannableString channel = new SpannableString(QoLocalization.t("contact_and_news_our_telegram_channel") + " @example_channel");
        int chStart = channel.length() - "@example_channel".length();
        channel.setSpan(new ForegroundColorSpan(ui.col(R.color.qo_accent_text)), chStart, channel.length(), 0);
        channel.setSpan(new UnderlineSpan(), chStart, channel.length(), 0);
        TextView channelTw = ui.text(channel, 24, 600, ui.tx2());
        channelTw.setGravity(Gravity.CENTER);
        channelTw.setSingleLine(true);
        channelTw.setPadding(ui.px(24), ui.px(4), ui.px(24), ui.px(4));
        channelTw.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Throwable e) { activity.toast(QoLocalization.t("no_browser_found")); }
        });
        ui.press(channelTw);
        contacts.addView(channelTw, new LinearLayout.LayoutParams(-2, -2));
        head.addView(contacts, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout plate = ui.row();
        plate.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The plate chip appears only when a plate text is stored; tapping it goes to the settings
        // screen.
        String plateText = QoCarPlate.get(activity);
        if (plateText != null)
            plate.addView(QoSettings.platePlate(activity, ui, plateText, 40, 10, 26, 4,
                    v -> activity.showScreen("settings")), new LinearLayout.LayoutParams(-2, -2));
        head.addView(plate, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // ── сетка приложений ──
        List<QoAppTarget> targets;
        // Any failure while listing apps gives an empty list, which leads to the catalog
        // placeholder below.
        try { targets = QoWindowManager.INSTANCE.userInstalledApps(activity); } catch (Throwable t) { targets = Collections.emptyList(); }
        targets = sorted(activity, targets);
        // Published before the grid is drawn so moveApp works from exactly what the user sees.
        shown = targets;
        // A marked app whose package is no longer installed is unmarked here, so the banner never
        // shows a missing app.
        if (selected != null) {
            boolean alive = false;     // удалили выбранное приложение - снимаем выбор
            for (QoAppTarget t : targets) if (t.getPkg().equals(selected.getPkg())) { alive = true; break; }
            if (!alive) selected = null;
        }

        // полоса под шапкой: кнопка сортировки и радио-кнопки режима открытия;
        // выбор сохраняется сразу, экран пересобирается через showScreen.
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout sort = ui.button(reorder ? 0 : 1, QoLocalization.t(reorder ? "done_gotovo" : "sort"), 0, 72);
        sort.setOnClickListener(v -> {
            // Entering or leaving sort mode drops any half-done move and any split selection, then
            // rebuilds so the button label and cells update.
            reorder = !reorder; moving = null; selected = null;
            activity.showScreen("home");
        });
        bar.addView(sort, new LinearLayout.LayoutParams(-2, ui.px(72)));
        bar.addView(ui.grow());
        bar.addView(openModeRadios(activity, ui));

        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, -2);
        barLp.topMargin = ui.px(28);
        barLp.bottomMargin = ui.px(16);
        // While an app is marked, the banner takes the bar's place, so sorting and open-mode
        // choice are hidden until the selection is reset.
        if (selected != null) col.addView(selectionBanner(activity, ui), barLp); else col.addView(bar, barLp);

        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, 0, 1);
        gridLp.bottomMargin = ui.px(8);
        // An empty list returns early with the catalog prompt in the grid's weighted slot instead
        // of an empty scroll view.
        if (targets.isEmpty()) {
            col.addView(emptyApps(activity, ui), gridLp);
            return col;
        }
        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout grid = ui.col();
        // Each pass builds one row of six cells. With 8 apps, rows start at indices 0 and 6, and
        // the second row gets 2 app cells plus 4 blank views.
        for (int i = 0; i < targets.size(); i += COLUMNS) {
            LinearLayout rowL = ui.row();
            rowL.setGravity(Gravity.NO_GRAVITY);
            for (int c = 0; c < COLUMNS; c++) {
                int idx = i + c;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
                if (c > 0) cp.leftMargin = ui.px(20);
                // Blank views fill a short last row so every cell keeps one-sixth of the width and
                // icons stay aligned in columns.
                rowL.addView(idx < targets.size() ? appCell(activity, ui, targets.get(idx)) : new View(activity), cp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) rp.topMargin = ui.px(20);
            grid.addView(rowL, rp);
        }
        sv.addView(grid);
        col.addView(sv, gridLp);
        return col;
    }

    /**
     * One tappable grid tile: icon, up to two lines of label, tap and long-press handlers, and in
     * sort mode a wobble animation and a drop target.
     */
    private static View appCell(QoMainActivity activity, Qo ui, QoAppTarget t) {
        LinearLayout cell = ui.col();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // The accent ring marks either the app waiting for its split partner or, in sort mode, the
        // app picked for moving.
        boolean isMarked = (selected != null && selected.getPkg().equals(t.getPkg()))
                || (reorder && t.getPkg().equals(moving));
        cell.setBackground(isMarked
                ? ui.ring(ui.col(R.color.qo_accent_tint), ui.accent(), 4, 40)
                : ui.pressable(new ColorDrawable(0), ui.rr(ui.s1(), 40)));
        cell.setPadding(ui.px(16), ui.px(28), ui.px(16), ui.px(24));

        cell.addView(roundedIcon(activity, ui, t.getPkg(), 120));
        TextView title = ui.text(t.getLabel(), 26, 600, ui.tx());
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(0, 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ui.px(16);
        cell.addView(title, lp);

        // In sort mode, a first tap picks the app; a second tap on another app moves the picked
        // one there, while a second tap on the same app just drops the pick.
        cell.setOnClickListener(v -> {
            if (reorder) {        // режим сортировки: первое нажатие берёт приложение, второе ставит его на место
                if (moving == null) moving = t.getPkg();
                else { if (!moving.equals(t.getPkg())) moveApp(activity, moving, t.getPkg()); moving = null; }
                activity.showScreen("home");
                return;
            }
            // With nothing marked, a tap is a plain launch in the current open mode and the screen
            // is not rebuilt.
            if (selected == null) { openByMode(activity, t); return; }   // одиночный тап
            if (selected.getPkg().equals(t.getPkg())) {                  // тап по тому же = снять выбор
                selected = null; activity.showScreen("home"); return;
            }
            // The dialog leaves the selection in place; only its two split buttons clear it, so
            // cancelling keeps the first app marked.
            splitDialog(activity, ui, selected, t);                      // второе приложение - диалог разделения экрана
        });
        // Returning true consumes the long press so no regular click follows it.
        cell.setOnLongClickListener(v -> {
            if (reorder) {        // долгое нажатие - таскаем приложение на любое место
                moving = null;
                // Stops the parent scroll view from taking over the touch stream while the drag
                // begins.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // The package name is passed as local state; the drop handler reads it back, and a
                // drag that carries no String local state is refused.
                v.startDragAndDrop(ClipData.newPlainText("pkg", t.getPkg()), new View.DragShadowBuilder(v), t.getPkg(), 0);
                return true;
            }
            selected = t; activity.showScreen("home"); return true;      // иначе - выбор для двух окон
        });
        ui.press(cell);

        // Each cell gets its own timing from its package hash, so the icons do not rock in step.
        if (reorder) {                    // «тряска» в режиме сортировки - у каждой иконки своя фаза
            cell.setRotation(-1.8f);
            final ObjectAnimator jig = ObjectAnimator.ofFloat(cell, View.ROTATION, -1.8f, 1.8f);
            // Masking with 31 keeps the period between 110 and 141 ms; for example, low five hash
            // bits of 10 give 120 ms. The start delay below uses mask 63, so 0 to 63 ms.
            jig.setDuration(110 + ((t.getPkg().hashCode() & 31)));
            jig.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            jig.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            jig.setStartDelay(t.getPkg().hashCode() & 63);
            // The endless animator starts only while the cell is attached and is cancelled with
            // rotation reset on detach, so the grid's views that a rebuild discards stop
            // animating.
            cell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { jig.start(); }
                @Override public void onViewDetachedFromWindow(View v) { jig.cancel(); v.setRotation(0); }
            });
            // Every cell is a drop target; entering and leaving paint and remove the accent ring,
            // and the end of any drag restores the normal background.
            cell.setOnDragListener((dropTarget, ev) -> {
                switch (ev.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Answering false at the start opts this cell out of the whole drag, so
                        // drags carrying other data are ignored.
                        return ev.getLocalState() instanceof String;     // принимаем только свои перетаскивания
                    case DragEvent.ACTION_DRAG_ENTERED:
                        dropTarget.setBackground(ui.ring(ui.col(R.color.qo_accent_tint), ui.accent(), 4, 40)); return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        dropTarget.setBackground(ui.pressable(new ColorDrawable(0), ui.rr(ui.s1(), 40))); return true;
                    // Dropping onto the source cell itself changes nothing; any drop still clears
                    // the tap pick and rebuilds.
                    case DragEvent.ACTION_DROP: {
                        String pkg = (String) ev.getLocalState();
                        if (pkg != null && !pkg.equals(t.getPkg())) moveApp(activity, pkg, t.getPkg());
                        moving = null;
                        activity.showScreen("home");
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENDED:
                        dropTarget.setBackground(ui.pressable(new ColorDrawable(0), ui.rr(ui.s1(), 40)));
                        return true;
                    default: return true;
                }
            });
        }
        return cell;
    }

    /** Иконка приложения со скруглёнными углами (обрезка по контуру). */
    static View roundedIcon(QoMainActivity activity, Qo ui, String pkg, float sizePx) {
        Drawable icon = null;
        // A package the package manager cannot resolve throws, which is caught, so the rounded
        // placeholder below is shown instead.
        try { icon = activity.getPackageManager().getApplicationIcon(pkg); } catch (Throwable ignored) {}
        ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (icon != null) {
            img.setImageDrawable(icon);
        } else {      // нет иконки - ровная rounded-заглушка
            img.setBackground(ui.rr(ui.s3(), 0.25f * sizePx));
        }
        // The corner radius is 22% of the size before conversion by px, so a 120-unit icon is
        // clipped with px(26.4).
        final float clip = ui.px(0.22f * sizePx);
        img.setClipToOutline(true);
        img.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), clip);
            }
        });
        // Width and height both come from the same converted size, giving a square icon clipped to
        // a rounded rectangle.
        img.setLayoutParams(new LinearLayout.LayoutParams(ui.px(sizePx), ui.px(sizePx)));
        return img;
    }

    /**
     * Shown instead of the bar while an app is marked; it reads the static selection, so build
     * must only call it when that field is non-null.
     */
    private static View selectionBanner(QoMainActivity activity, Qo ui) {
        LinearLayout b = ui.row();
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackground(ui.ring(ui.col(R.color.qo_accent_tint), ui.accent(), 3, 40));
        b.setPadding(ui.px(24), ui.px(14), ui.px(20), ui.px(14));

        // Icon, label line and hint read from the marked app, with a reset button that unmarks it
        // and rebuilds.
        b.addView(roundedIcon(activity, ui, selected.getPkg(), 72));
        LinearLayout text = ui.col();
        text.setPadding(ui.px(24), 0, ui.px(16), 0);
        text.addView(ui.text(QoLocalization.f("selected_value", selected.getLabel()), 32, 800, ui.tx()));
        text.addView(ui.text(QoLocalization.t("pick_a_second_app_to_make_a_split"), 26, 500, ui.col(R.color.qo_accent_text)));
        b.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout reset = ui.button(1, QoLocalization.t("reset"), 0, 80);
        reset.setPadding(ui.px(36), 0, ui.px(36), 0);
        reset.setOnClickListener(v -> { selected = null; activity.showScreen("home"); });
        b.addView(reset, new LinearLayout.LayoutParams(-2, ui.px(80)));
        return b;
    }

    /**
     * Modal chooser for a two-app split: placing the pair instead of the map or full screen, each
     * passing both packages to splitNow, or cancelling.
     */
    private static void splitDialog(final QoMainActivity act, Qo ui, final QoAppTarget first, final QoAppTarget second) {
        final Dialog d = new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(ui.col(R.color.qo_scrim));
        // The full-window root is the visible backdrop, and tapping anywhere on it dismisses the
        // dialog.
        root.setOnClickListener(v -> d.dismiss());              // тап мимо - отмена

        LinearLayout card = ui.col();
        card.setBackground(ui.ring(ui.s2(), 0xFF3A414D, 2, 64));
        card.setPadding(ui.px(64), ui.px(52), ui.px(64), ui.px(52));
        // Making the card clickable consumes taps inside it so they do not reach the root's
        // dismiss handler.
        card.setClickable(true);                                // клик внутри не уходит в фон

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(roundedIcon(act, ui, first.getPkg(), 112));
        TextView plus = ui.text("+", 56, 800, ui.tx2()); plus.setPadding(ui.px(20), 0, ui.px(20), 0);
        row.addView(plus);
        row.addView(roundedIcon(act, ui, second.getPkg(), 112));

        LinearLayout names = ui.col(); names.setPadding(ui.px(32), 0, 0, 0);
        TextView line = ui.text(first.getLabel() + " + " + second.getLabel(), 40, 800, ui.tx());
        line.setMaxLines(2);
        names.addView(line);
        TextView how = ui.text(QoLocalization.t("split_screen_how_to_open_it"), 30, 500, ui.tx2());
        LinearLayout.LayoutParams htp = new LinearLayout.LayoutParams(-2, -2); htp.topMargin = ui.px(6);
        names.addView(how, htp);
        row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);

        LinearLayout pick = ui.button(0, QoLocalization.t("instead_of_the_map"), R.drawable.ic_qo_windows, 120);
        // The dialog is dismissed and the selection cleared before splitting; the screen is not
        // rebuilt here.
        pick.setOnClickListener(v -> { d.dismiss(); selected = null; act.splitNow(first.getPkg(), second.getPkg(), QoPairMode.DASHBOARD); });
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, ui.px(120)); plp.topMargin = ui.px(44);
        card.addView(pick, plp);

        LinearLayout pickFull = ui.button(1, QoLocalization.t("full_screen_na_ves_ekran_2"), R.drawable.ic_qo_open, 120);
        pickFull.setBackground(ui.pressable(ui.rr(ui.s3(), 60), ui.rr(0xFF444C59, 60)));
        pickFull.setOnClickListener(v -> { d.dismiss(); selected = null; act.splitNow(first.getPkg(), second.getPkg(), QoPairMode.FULLSCREEN); });
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, ui.px(120)); flp.topMargin = ui.px(20);
        card.addView(pickFull, flp);

        LinearLayout cancel = ui.button(6, QoLocalization.t("cancel"), 0, 96);
        cancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, ui.px(96)); clp.topMargin = ui.px(20);
        card.addView(cancel, clp);

        // The card is at most px(1000) wide and keeps px(64) of total side margin on narrower
        // displays, centred in the root.
        root.addView(card, new FrameLayout.LayoutParams(Math.min(ui.px(1000), act.getResources().getDisplayMetrics().widthPixels - ui.px(64)), -2, Gravity.CENTER));
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(-1, -1);
            // The window itself is transparent and full screen with no dim, so the only shading is
            // the root's scrim colour.
            w.setDimAmount(0f);     // затемнение рисует сам root
        }
        d.show();
    }

    /**
     * Placeholder for an empty app list with a button that switches to the apps screen.
     */
    private static View emptyApps(QoMainActivity activity, Qo ui) {
        LinearLayout box = ui.col();
        box.setGravity(Gravity.CENTER);
        box.setBackground(ui.rr(ui.s1(), 56));
        TextView msg = ui.text(QoLocalization.t("apps_you_install_will_appear_here"), 36, 700, ui.tx2());
        msg.setGravity(Gravity.CENTER);
        box.addView(msg);
        LinearLayout open = ui.button(0, QoLocalization.t("open_the_catalog"), 0, 112);
        open.setPadding(ui.px(52), 0, ui.px(52), 0);
        open.setOnClickListener(v -> activity.showScreen("apps"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, ui.px(112));
        lp.topMargin = ui.px(32);
        box.addView(open, lp);
        return box;
    }

    /** Радио-кнопки режима открытия; второй экран предлагается только на Q07. */
    private static View openModeRadios(QoMainActivity activity, Qo ui) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The highlighted radio comes from openMode, so a stored "second" on another model shows
        // "main" as chosen.
        String current = openMode(activity);
        boolean hasSecond = QoCarModel.current(activity) == QoCarModel.Q07;
        row.addView(radioItem(activity, ui, QoLocalization.t("instead_of_the_map"), MODE_MAP, current));
        row.addView(radioItem(activity, ui, QoLocalization.t("on_the_main_screen"), MODE_MAIN, current));
        if (hasSecond) {
            row.addView(radioItem(activity, ui, QoLocalization.t("to_2nd_screen"), MODE_SECOND, current));
        }
        return row;
    }

    /**
     * One radio entry: a filled accent dot with a white centre when on, an empty ring when off,
     * with bolder, brighter text for the chosen one.
     */
    private static View radioItem(final QoMainActivity activity, Qo ui, String label, final String mode, String current) {
        boolean on = mode.equals(current);
        LinearLayout it = ui.row();
        it.setGravity(Gravity.CENTER_VERTICAL);
        it.setPadding(ui.px(20), ui.px(10), ui.px(20), ui.px(10));
        it.setBackground(ui.pressable(new ColorDrawable(0), ui.rr(ui.s1(), 36)));
        View dot;
        if (on) {
            FrameLayout d = new FrameLayout(activity);
            d.setBackground(ui.rr(ui.accent(), 18));
            View inner = new View(activity); inner.setBackground(ui.rr(0xFFFFFFFF, 7));
            d.addView(inner, new FrameLayout.LayoutParams(ui.px(14), ui.px(14), Gravity.CENTER));
            dot = d;
        } else {
            View empty = new View(activity); empty.setBackground(ui.ring(0, 0xFF4A5261, 3, 18));
            dot = empty;
        }
        it.addView(dot, new LinearLayout.LayoutParams(ui.px(36), ui.px(36)));
        TextView t = ui.text(label, 28, on ? 700 : 600, on ? ui.tx() : ui.tx2());
        t.setPadding(ui.px(14), 0, 0, 0);
        it.addView(t);
        // Saves the mode at once and rebuilds so the radios redraw with the new choice.
        it.setOnClickListener(v -> {
            QoPrefs.INSTANCE.setString(activity, OPEN_KEY, mode);
            activity.showScreen("home");
        });
        ui.press(it);
        return it;
    }

    /**
     * Dispatches a plain tap by open mode. Second-screen launch first checks that the screen
     * exists; each launch failure reports its own toast.
     */
    private static void openByMode(QoMainActivity activity, QoAppTarget t) {
        String mode = openMode(activity);
        if (MODE_MAP.equals(mode)) { openInMapPlace(activity, t); return; }
        if (MODE_SECOND.equals(mode)) {
            if (!QoSecondScreen.exists(activity)) { activity.toast(QoLocalization.t("second_screen_not_found")); return; }
            if (!QoSecondScreen.launch(activity, t.getPkg())) activity.toast(QoLocalization.t("could_not_open_on_the_2nd_screen"));
            return;
        }
        if (!QoMainScreen.launch(activity, t.getPkg())) activity.toast(QoLocalization.t("could_not_open_the_app"));
    }

    // "На месте карты": окно открывается в зоне карты в фоновом потоке, неудача - тост.
    private static void openInMapPlace(final QoMainActivity activity, final QoAppTarget t) {
        // Without system freeform window support the map-place mode stops at once with a toast
        // pointing to the windows tab.
        if (!QoWindowManager.INSTANCE.freeformSupported(activity)) { activity.toast(QoLocalization.t("windows_are_off_in_the_system_turn_them_on_in_the_windows_tab")); return; }
        // Opening the window runs on a separate named thread; a thrown error counts as failure.
        new Thread(() -> {
            boolean ok;
            try {
                ok = QoWindowManager.INSTANCE.openInZoneReorder(activity, t.getPkg(), -1,
                    QoPrefs.INSTANCE.winRatio(activity));
                // Runs whenever the open call returns, whatever its result; if it throws, the
                // attempt is logged as failed too.
                QoPresets.INSTANCE.clearLive(activity);
            } catch (Throwable ignored) {
                ok = false;
            }
            // A debug log line is written for every attempt, with an extra note when it failed.
            QoDebugLog.INSTANCE.add(QoLocalization.t("gesture") + t.getPkg() + QoLocalization.t("in_place_of_the_map") + (ok ? "" : QoLocalization.t("did_not_fit")));
            // The failure toast is posted back to the UI thread because this code runs on the
            // worker thread.
            if (!ok) activity.runOnUiThread(() -> activity.toast(QoLocalization.t("could_not_place_it_instead_of_the_map")));
        }, "open-in-map").start();
    }
}
