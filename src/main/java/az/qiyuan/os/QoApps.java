/*
 * Builds the apps screen with two tabs: a four-column catalog grid (tab 0) and a list of installed
 * apps (tab 1). It also drives one catalog install at a time, with live progress shown on that
 * app's tile. build reads the installed list and the catalog on every call and creates every view
 * anew. install, cancel and the catalog and icon callbacks go through refresh, which saves the
 * scroll offset and asks the activity to show the current screen again. Install state lives in
 * static fields so it outlasts these rebuilds: build clears the live view references, appCard sets
 * them again for the installing tile, and updateLive writes progress into them without a rebuild.
 */
package az.qiyuan.os;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Экран «Приложения»: вкладки «Доступно для установки» и «Установленные».
 *  Каталог — сетка по четыре карточки в ряд с промежутком 24. */
final class QoApps {
    /**
     * Height of a grid row in which no card offers a version choice. As soon as one app among a
     * row's four has more than one release, the whole row uses VERSIONED_CARD_H, so all cards in a
     * row stay equal in height.
     */
    private static final int CARD_H = 560;
    /**
     * The extra 120 over CARD_H makes room for the 96-high "choose version" button and its 12 gap,
     * which add 108 to the action area.
     */
    private static final int VERSIONED_CARD_H = 680;

    // Состояние установки. Статика переживает пересборки экрана во время
    // установки; пока она идёт, любая перерисовка экрана показывает
    // live-бар её плитки.
    private static volatile String installingId;
    /**
     * Status text for the live bar. It starts as the preparing text, then becomes the downloading
     * text, a raw installer label, the cancelling text or the keyboard-setup text.
     */
    private static volatile String installLabel = "";
    /**
     * -1 means the percentage is unknown: the bar shows a fixed 0.08 stub and the percent text is
     * hidden. Otherwise the value is 0..100, clamped when the label is parsed.
     */
    private static volatile int installPct = -1;
    /**
     * liveBar, liveLabel and livePct point into the installing tile of the latest build. They are
     * null when no tile was installing in that build, and updateLive skips any that are null.
     */
    private static Qo.ProgressView liveBar;
    private static TextView liveLabel;
    /**
     * Set only by the catalog tab. The installed tab leaves it null, so a refresh from that tab
     * neither saves an offset nor sets restoreScroll.
     */
    private static ScrollView listScroll;
    /**
     * One-shot flag: refresh sets it and the next catalog build clears it, so a saved offset
     * applies to a single rebuild.
     */
    private static boolean restoreScroll;
    private static int savedScrollY;
    private static TextView livePct;

    private QoApps() {}

    /** Запуск установки приложения из каталога с прогрессом на его плитке. */
    static void install(QoMainActivity a, QoCatalog.App app) {
        // Only one install runs at a time. A second tap on any tile while installingId is set is
        // ignored. Cards are dimmed at the same time, but this guard is what actually blocks a
        // second install.
        if (installingId != null) return; // уже идёт установка — новую не начинаем
        // installingId holds the catalog id, not the package name, so appCard compares it with
        // getId().
        installingId = app.getId();
        // This status shows until the first progress label arrives. installPct -1 keeps the bar at
        // its stub and hides the percent.
        installLabel = QoLocalization.t("preparing");
        installPct = -1;
        // A full rebuild is needed here rather than updateLive, because the tile still shows its
        // buttons. appCard now finds the matching installingId and puts the progress bar in their
        // place.
        refresh(a);
        // Progress arrives as text. A label such as "47%" sets installPct to 47 and switches the
        // status to the downloading text, and "250%" would clamp to 100. A label with no percent
        // is shown as it is and leaves installPct unchanged.
        QoInstaller.INSTANCE.install(a, app, lbl -> {
            // "47%" вытаскиваем в числовой %, остальное показываем как статус.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,3})%").matcher(lbl);
            if (m.find()) { installPct = Math.min(100, Integer.parseInt(m.group(1))); installLabel = QoLocalization.t("downloading_skachivanie"); }
            else installLabel = lbl;
            // Only the text and the bar fraction change here, so a stream of progress labels never
            // rebuilds the screen.
            updateLive();
            return kotlin.Unit.INSTANCE;
        }, (ok, msg) -> {
            // A signature mismatch ends this attempt with no error toast. The state is cleared
            // first so the tile returns to its buttons, and the user is then asked whether to
            // remove the existing package. The clearing has to come before the retry, because
            // install returns at once while installingId is set.
            if (!ok && QoInstaller.isSignatureMismatch(msg)) {
                installingId = null;
                installPct = -1;
                refresh(a);
                a.confirmDialog(R.drawable.ic_qo_warning,
                    QoLocalization.t("replace_app_installation_title"),
                    QoLocalization.f("replace_app_installation_warning", app.getName()),
                    QoLocalization.t("replace_app_installation_action"),
                    true, () -> {
                        // install runs again with the same catalog entry only after a successful
                        // uninstall. A failed uninstall shows its message, or the generic failed
                        // text when the message is null, and then rebuilds.
                        QoInstaller.INSTANCE.uninstall(a, app.getPkg(), (removed, removeMessage) -> {
                            if (removed) install(a, app);
                            else {
                                a.toast(QoLocalization.t("replace_app_uninstall_failed")
                                    + (removeMessage == null ? QoLocalization.t("failed") : removeMessage));
                                refresh(a);
                            }
                            return kotlin.Unit.INSTANCE;
                        });
                        return kotlin.Unit.INSTANCE;
                    });
                return kotlin.Unit.INSTANCE;
            }
            // Клавиатура: после установки настраиваем её и запускаем сторожевой сервис.
            if (ok && app.getKeyboard()) {
                installLabel = QoLocalization.t("setting_up_the_keyboard");
                // For a keyboard app, setup and the guard service start right after a successful
                // install, before the tile state is cleared.
                QoActions.INSTANCE.setupYandexKeyboard(a);
                QoGuardService.INSTANCE.start(a);
            }
            // Success and failure both reset the state before the toast and the rebuild, so the
            // rebuilt tile shows its open or update buttons, or the install button again.
            installingId = null;
            installPct = -1;
            // A failure message of exactly "canceled" produces no toast. Any other failure shows
            // the error prefix followed by the message, or by the generic failed text when the
            // message is null.
            if (ok) a.toast(app.getName() + QoLocalization.t("installed_ustanovleno_2"));
            else if (!"canceled".equals(msg)) a.toast(QoLocalization.t("error_oshibka") + (msg == null ? QoLocalization.t("failed") : msg));
            refresh(a);
            return kotlin.Unit.INSTANCE;
        });
    }

    /** Отмена установки с плитки. */
    static void cancel(QoMainActivity a) {
        // The cancelling text appears through the rebuild. installingId stays set, so the tile
        // keeps its bar until the installer's completion callback clears it.
        installLabel = QoLocalization.t("cancelling");
        QoInstaller.INSTANCE.cancelInstall();
        refresh(a);
    }

    /** Перерисовать экран приложений с сохранением прокрутки, чтобы плитки
     *  перечитали установленность и версии. Если открыт другой экран —
     *  ничего не делаем. */
    private static void refresh(QoMainActivity a) {
        // Only the two apps tabs are rebuilt. A catalog load, icon load or install finish that
        // happens while another screen is open changes nothing here.
        String screen = a.currentScreen();
        if (!"apps".equals(screen) && !"installed".equals(screen)) return;
        // The current offset is saved only when a catalog scroll view exists. The next catalog
        // build restores it once through post and then clears restoreScroll.
        if (listScroll != null) {
            savedScrollY = listScroll.getScrollY();
            restoreScroll = true;
        }
        // Showing the current screen name again keeps the same tab open.
        a.showScreen(screen);
    }
    /** Быстрое обновление одного live-бара без полной пересборки вью. */
    private static void updateLive() {
        // The same rule as appCard applies: installPct 47 gives the text "47%" and fraction 0.47,
        // while -1 hides the text and leaves the 0.08 stub.
        if (liveLabel != null) liveLabel.setText(installLabel);
        if (livePct != null) { livePct.setText(installPct + "%"); livePct.setVisibility(installPct >= 0 ? View.VISIBLE : View.GONE); }
        if (liveBar != null) liveBar.setFraction(installPct < 0 ? 0.08f : installPct / 100f);
    }

    /**
     * Returns the whole screen for tab 0 (catalog) or tab 1 (installed). Installed state is
     * recomputed from the installer on each call, so calling it again picks up any install or
     * removal.
     */
    static View build(QoMainActivity a, int tab) {
        Qo q = a.designSystem();
        // References from the previous build are dropped first. Only appCard sets them again, and
        // only for a tile that is installing, so the installed tab leaves them all null.
        liveLabel = null; livePct = null; liveBar = null; listScroll = null;

        List<QoInstaller.Installed> inst;
        // Any failure to list packages is treated as an empty list, so the screen still builds,
        // with an installed count of 0.
        try { inst = QoInstaller.INSTANCE.listThirdParty(a); } catch (Throwable t) { inst = java.util.Collections.emptyList(); }
        // The catalog is asked to be ready, with a callback that rebuilds through refresh on the
        // UI thread, since refresh touches views. Until then getApps may be empty and the catalog
        // tab shows catalogStatus.
        QoCatalog.INSTANCE.ensure(a, () -> a.runOnUiThread(() -> refresh(a)));
        List<QoCatalog.App> apps = QoCatalog.INSTANCE.getApps();
        // Counts catalog apps whose package is not installed: 10 catalog apps with 3 of them
        // installed give 7. The installed tab's count is instead the size of the installed list,
        // which can include apps outside the catalog.
        int avail = 0;
        for (QoCatalog.App app : apps) if (!QoInstaller.INSTANCE.isInstalled(a, app.getPkg())) avail++;

        LinearLayout root = q.col();
        root.setPadding(q.px(64), q.px(8), q.px(64), 0);

        // ── шапка: слева заголовок и подзаголовок, справа вкладки ──
        LinearLayout head = q.row();
        head.setGravity(Gravity.BOTTOM);
        LinearLayout left = q.col();
        TextView tit = q.text("Nova App Store", 72, 800, q.tx());
        tit.setLetterSpacing(-0.02f);
        left.addView(tit);
        TextView sub = q.text(tab == 0 ? QoLocalization.t("installed_right_here_no_computer_needed")
                        : QoLocalization.t("everything_you_installed_yourself_factory_apps_are_hidden_so_you_don_t_remove_something_needed"),
                30, 500, q.tx2());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = q.px(6);
        left.addView(sub, sp);
        // Width 0 with weight 1 lets the title column take whatever width the tab switcher leaves.
        head.addView(left, new LinearLayout.LayoutParams(0, -2, 1f));

        // переключатель вкладок: pill-подложка, внутри две вкладки со счётчиками
        LinearLayout tabrow = q.row();
        tabrow.setBackground(q.rr(q.s1(), 52));
        tabrow.setPadding(q.px(8), q.px(8), q.px(8), q.px(8));
        // A tap on a tab asks the activity for the "apps" or "installed" screen. The counts shown
        // are the ones computed during this build.
        tabrow.addView(tabItem(q, QoLocalization.t("available_to_install"), avail, tab == 0, v -> a.showScreen("apps")));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, q.px(96));
        tp.leftMargin = q.px(8); // gap 8
        tabrow.addView(tabItem(q, QoLocalization.t("installed_ustanovlennye"), inst.size(), tab == 1, v -> a.showScreen("installed")), tp);
        head.addView(tabrow, new LinearLayout.LayoutParams(-2, -2));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // Height 0 with weight 1 makes the content fill the height below the header, which gives
        // the scroll view a bounded height to scroll in.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, 0, 1f);
        bp.topMargin = q.px(40); // margin-top 40
        if (tab == 0) {
            // An empty catalog shows a loading or failure message instead of the grid. listScroll
            // stays null, so a refresh in this state saves no offset.
            if (apps.isEmpty()) { root.addView(catalogStatus(a, q), bp); return root; }
            ScrollView sv = new ScrollView(a);
            sv.setVerticalScrollBarEnabled(false);
            listScroll = sv;
            // The offset is applied through post because the new scroll view has not been laid out
            // yet. restoreScroll is cleared right after, whether or not an offset was pending.
            if (restoreScroll) { int y = savedScrollY; sv.post(() -> sv.scrollTo(0, y)); }
            restoreScroll = false;
            LinearLayout col = q.col();
            // Rows of four: i steps by 4. For example, 10 apps give rows starting at 0, 4 and 8,
            // and the last row holds two cards and two blank views.
            for (int i = 0; i < apps.size(); i += 4) {
                LinearLayout r = q.row();
                r.setGravity(Gravity.NO_GRAVITY);
                // The row height is decided before any card is added. A single app with more than
                // one release among the row's four makes the whole row VERSIONED_CARD_H tall.
                int h = CARD_H;
                for (int j = 0; j < 4; j++) {
                    int n = i + j;
                    if (n < apps.size() && apps.get(n).releases.size() > 1) { h = VERSIONED_CARD_H; break; }
                }
                for (int j = 0; j < 4; j++) {
                    int idx = i + j;
                    // Every cell, blank fillers included, has width 0 and weight 1, so the cards
                    // in a short last row keep the width of cards in full rows.
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, q.px(h), 1f);
                    if (j > 0) cp.leftMargin = q.px(24); // gap 24px
                    if (idx < apps.size()) r.addView(appCard(a, q, apps.get(idx)), cp);
                    else r.addView(new View(a), cp);
                }
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                // The first row has no top margin, so the gap appears only between rows.
                if (i > 0) rp.topMargin = q.px(24); // gap 24px, вертикально
                col.addView(r, rp);
            }
            sv.addView(col);
            root.addView(sv, bp);
        } else {
            // With nothing installed, an explanatory panel with a link to the catalog replaces the
            // list.
            if (inst.isEmpty()) { root.addView(emptyInstalled(a, q), bp); return root; }
            ScrollView sv = new ScrollView(a);
            sv.setVerticalScrollBarEnabled(false);
            LinearLayout col = q.col();
            for (int i = 0; i < inst.size(); i++) {
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                // Rows are stacked with 16 between them, and the first row has no top margin.
                if (i > 0) ip.topMargin = q.px(16); // gap 16
                col.addView(installedRow(a, q, inst.get(i)), ip);
            }
            sv.addView(col);
            root.addView(sv, bp);
        }
        return root;
    }

    /** Вкладка-pill с названием и счётчиком справа; активная выделена. */
    private static View tabItem(Qo q, String title, int count, boolean active, View.OnClickListener click) {
        // A row holding the title and a count badge. The active tab gets the selected pill
        // background and an accent badge with white text, and the inactive tab gets no background.
        LinearLayout t = q.row();
        t.setGravity(Gravity.CENTER);
        t.setPadding(q.px(40), 0, q.px(40), 0);
        if (active) t.setBackground(q.rr(q.col(R.color.qo_selected_pill), 44));
        TextView tv = q.text(title, 28, 700, active ? q.col(R.color.qo_on_selected_pill) : q.tx2());
        t.addView(tv);
        TextView b = q.text(String.valueOf(count), 22, 700, active ? 0xFFFFFFFF : q.tx2());
        b.setGravity(Gravity.CENTER);
        b.setBackground(q.rr(active ? q.accent() : q.s3(), 20));
        b.setMinWidth(q.px(40));
        b.setPadding(q.px(12), 0, q.px(12), 0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, q.px(40));
        bp.leftMargin = q.px(14);
        t.addView(b, bp);
        t.setOnClickListener(click);
        q.press(t);
        // The minimum height matches the 96 given to the second tab, so both tabs line up even
        // though the first is added with wrap-content height.
        t.setMinimumHeight(q.px(96));
        return t;
    }

    /**
     * Shown while the catalog has no apps. It shows a failure message with a retry button when the
     * catalog state is FAILED, and a loading message otherwise.
     */
    private static View catalogStatus(QoMainActivity a, Qo q) {
        LinearLayout row = q.col();
        row.setGravity(Gravity.CENTER);
        boolean failed = QoCatalog.INSTANCE.state() == QoCatalog.FAILED;
        TextView tv = q.text(QoLocalization.t(failed ? "could_not_load_the_app_list_check_the_internet_connection" : "loading_the_app_list"), 40, 700, q.tx2());
        tv.setGravity(Gravity.CENTER);
        row.addView(tv);
        if (failed) {
            LinearLayout retry = q.button(0, QoLocalization.t("retry"), 0, 120);
            retry.setPadding(q.px(52), 0, q.px(52), 0);
            // Retry invalidates the catalog and then reopens the catalog tab, whose build calls
            // ensure again.
            retry.setOnClickListener(v -> { QoCatalog.INSTANCE.invalidate(); a.showScreen("apps"); });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, q.px(120));
            bp.topMargin = q.px(40);
            row.addView(retry, bp);
        }
        return row;
    }

    /** Иконка приложения из каталога или подложка с буквой, пока иконки нет. */
    private static View appIcon(QoMainActivity a, Qo q, QoCatalog.App app, float dp) {
        // The icon lookup takes a callback that rebuilds the screen on the UI thread. While it
        // returns null, a letter tile stands in its place.
        Bitmap bmp = QoCatalog.INSTANCE.icon(a, app, q.px(dp), () -> a.runOnUiThread(() -> refresh(a)));
        if (bmp != null) {
            ImageView iv = new ImageView(a);
            iv.setImageBitmap(bmp);
            iv.setLayoutParams(new LinearLayout.LayoutParams(q.px(dp), q.px(dp)));
            return iv;
        }
        // Пока иконки нет, показываем букву приложения на его цвете.
        TextView fallback = q.text(app.getLetter(), dp * 0.37f, 800, Color.WHITE);
        // The letter size (0.37) and the corner radius (0.29) scale with the icon: for the 112
        // card icon they come to about 41 and 32.
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackground(q.rr(app.getColor(), dp * 0.29f));
        fallback.setLayoutParams(new LinearLayout.LayoutParams(q.px(dp), q.px(dp)));
        return fallback;
    }

    /** Одна карточка каталога: иконка 112 dp, имя 40/800, описание 25/500,
     *  мета 22/600; содержимое слева, действие — на всю ширину 96 dp внизу. */
    private static View appCard(QoMainActivity a, Qo q, QoCatalog.App app) {
        // Installed state, version name and version code are read fresh for each card.
        // updateAvailable and versionState come from comparing them with the catalog's versionCode
        // and version.
        boolean installed = QoInstaller.INSTANCE.isInstalled(a, app.getPkg());
        String installedVer = installed ? QoInstaller.INSTANCE.versionOf(a, app.getPkg()) : null;
        long installedCode = installed ? QoInstaller.INSTANCE.versionCodeOf(a, app.getPkg()) : 0L;
        boolean updateAvailable = installed
                && QoCatalog.isNewerVersion(installedCode, app.versionCode, installedVer, app.version);
        String versionState = installed
                ? QoCatalog.installedVersionStatusKey(installedCode, app.versionCode, installedVer, app.version)
                : null;
        // The card whose catalog id equals installingId gets the progress bar in place of its
        // buttons.
        boolean installing = app.getId().equals(installingId);
        LinearLayout card = q.col();
        card.setBackground(q.rr(q.s1(), 48));
        card.setPadding(q.px(36), q.px(36), q.px(36), q.px(36));

        // верх: иконка + чип статуса справа
        LinearLayout top = q.row();
        top.setGravity(Gravity.TOP);
        top.addView(appIcon(a, q, app, 112));
        top.addView(q.grow());
        // Chip priority: an available update comes first, then the installed chip, then a "start
        // with this one" chip for one specific catalog id. Any other card gets no chip.
        if (updateAvailable) {
            TextView chip = q.text(QoLocalization.t("available_new_version"), 22, 700, q.col(R.color.qo_warning_text));
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(q.rr(q.col(R.color.qo_warning_tint), 28));
            chip.setPadding(q.px(20), 0, q.px(20), 0);
            top.addView(chip, new LinearLayout.LayoutParams(-2, q.px(56)));
        } else if (installed) {
            // An installed keyboard app for which keyboardHeld is true shows the in-use text.
            // Other installed apps show versionState when it is known, or the plain installed
            // text.
            top.addView(q.chip(1, app.getKeyboard() && QoActions.INSTANCE.keyboardHeld(a) ? QoLocalization.t("in_use") : QoLocalization.t(
                    versionState == null ? "installed_ustanovleno" : versionState)));
        } else if ("rustore".equals(app.getId())) {
            TextView chip = q.text(QoLocalization.t("start_with_this_one"), 20, 700, q.col(R.color.qo_accent_text));
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(q.rr(q.col(R.color.qo_accent_tint), 28));
            chip.setPadding(q.px(22), 0, q.px(22), 0);
            top.addView(chip, new LinearLayout.LayoutParams(-2, q.px(48)));
        }
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        TextView name = q.text(app.getName(), 40, 800, q.tx());
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(-2, -2);
        p1.topMargin = q.px(28); // margin-top 28
        card.addView(name, p1);
        TextView sub = q.text(app.getSub(), 25, 500, q.tx2());
        sub.setMaxLines(3); // не больше трёх строк
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        sub.setLineSpacing(0, 1.07f);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-2, -2);
        p2.topMargin = q.px(10);
        card.addView(sub, p2);
        TextView meta = q.text(app.meta(), 22, 600, q.tx3());
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(-2, -2);
        p3.topMargin = q.px(10);
        card.addView(meta, p3);
        card.addView(q.grow());

        // ── прогресс установки этой плитки: бар на месте кнопки действия ──
        if (installing) {
            // The bar and the label overlay share one FrameLayout that fills the 96-high action
            // slot. The static fields are pointed at these new views so that updateLive reaches
            // them.
            FrameLayout prog = new FrameLayout(a);
            prog.addView(liveBar = (Qo.ProgressView) q.progress(installPct < 0 ? 0.08f : installPct / 100f,
                    96,
                    q.s3(), q.col(R.color.qo_accent_fill)), new FrameLayout.LayoutParams(-1, -1));
            LinearLayout lab = q.row();
            lab.setGravity(Gravity.CENTER_VERTICAL);
            lab.setPadding(q.px(32), 0, q.px(28), 0);
            liveLabel = q.text(installLabel, 24, 700, 0xFFFFFFFF);
            liveLabel.setSingleLine(true);
            liveLabel.setEllipsize(android.text.TextUtils.TruncateAt.END);
            lab.addView(liveLabel, new LinearLayout.LayoutParams(0, -2, 1f));
            livePct = q.text(installPct + "%", 30, 800, 0xFFFFFFFF);
            livePct.setVisibility(installPct < 0 ? View.GONE : View.VISIBLE); // пока % неизвестен, не показываем его
            lab.addView(livePct);
            prog.addView(lab, new FrameLayout.LayoutParams(-1, -1));
            prog.setOnClickListener(v -> cancel(a)); // тап по бару = отмена
            card.addView(prog, new LinearLayout.LayoutParams(-1, q.px(96)));
            // Returning here leaves out the action buttons and the background installer grant
            // while an install is running.
            return card;
        } else if (app.releases.size() > 1) {
            LinearLayout actions = q.col();
            if (installed && updateAvailable) {
                LinearLayout row = q.row();
                LinearLayout update = q.button(0, QoLocalization.t("update"), R.drawable.ic_qo_install, 96);
                update.setOnClickListener(v -> install(a, app));
                row.addView(update, new LinearLayout.LayoutParams(0, q.px(96), 1f));
                LinearLayout open = q.button(1, QoLocalization.t("open"), R.drawable.ic_qo_open, 96);
                open.setOnClickListener(v -> QoInstaller.INSTANCE.launch(a, app.getPkg()));
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, q.px(96), 1f);
                op.leftMargin = q.px(12);
                row.addView(open, op);
                actions.addView(row, new LinearLayout.LayoutParams(-1, q.px(96)));
            } else {
                // A single button opens the app if it is installed and installs it otherwise.
                // installed is captured when the card is built, so the button keeps that action
                // until the next rebuild.
                LinearLayout primary = q.button(installed ? 1 : 0,
                        installed ? QoLocalization.t("open") : QoLocalization.t("install"),
                        installed ? R.drawable.ic_qo_open : R.drawable.ic_qo_install, 96);
                primary.setOnClickListener(v -> {
                    if (installed) QoInstaller.INSTANCE.launch(a, app.getPkg());
                    else install(a, app);
                });
                actions.addView(primary, new LinearLayout.LayoutParams(-1, q.px(96)));
            }
            LinearLayout choose = q.button(6, QoLocalization.t("choose_version"), R.drawable.ic_qo_time, 96);
            choose.setOnClickListener(v -> chooseVersion(a, app));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, q.px(96));
            cp.topMargin = q.px(12);
            actions.addView(choose, cp);
            card.addView(actions, new LinearLayout.LayoutParams(-1, q.px(96 + 12 + 96)));
            // The grant runs in a new background thread on every build of an installed card that
            // has this flag, and any throwable from it is dropped.
            if (installed && app.getGrantInstaller()) {
                new Thread(() -> { try { QoActions.INSTANCE.grantInstaller(app.getPkg()); } catch (Throwable ignored) {} }).start();
            }
            return card;
        }

        if (!installed) {
            LinearLayout actRow = q.row();
            LinearLayout act = q.button(0, QoLocalization.t("install"), R.drawable.ic_qo_install, 96);
            act.setOnClickListener(v -> install(a, app));
            // The dimmed button still takes taps; install itself ignores them while another
            // install holds installingId.
            if (installingId != null) act.setAlpha(0.45f); // другая установка уже идёт — ждём
            actRow.addView(act, new LinearLayout.LayoutParams(0, q.px(96), 1f));
            card.addView(actRow, new LinearLayout.LayoutParams(-1, q.px(96)));
        } else {
            LinearLayout actRow = q.row();
            // When an update exists, update and open share the row equally with a 12 gap;
            // otherwise open takes the full width.
            if (updateAvailable) {
                LinearLayout update = q.button(0, QoLocalization.t("update"), R.drawable.ic_qo_install, 96);
                update.setOnClickListener(v -> install(a, app));
                actRow.addView(update, new LinearLayout.LayoutParams(0, q.px(96), 1f));
                LinearLayout open = q.button(1, QoLocalization.t("open"), R.drawable.ic_qo_open, 96);
                open.setOnClickListener(v -> QoInstaller.INSTANCE.launch(a, app.getPkg()));
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, q.px(96), 1f);
                op.leftMargin = q.px(12);
                actRow.addView(open, op);
            } else {
                LinearLayout open = q.button(1, QoLocalization.t("open"), R.drawable.ic_qo_open, 96);
                open.setOnClickListener(v -> QoInstaller.INSTANCE.launch(a, app.getPkg()));
                actRow.addView(open, new LinearLayout.LayoutParams(0, q.px(96), 1f));
            }
            card.addView(actRow, new LinearLayout.LayoutParams(-1, q.px(96)));
            if (app.getGrantInstaller()) {
                // приложение уже стоит — повторно выдаём ему право установки в фоне
                new Thread(() -> { try { QoActions.INSTANCE.grantInstaller(app.getPkg()); } catch (Throwable ignored) {} }).start();
            }
        }
        return card;
    }

    /**
     * Shows a full-screen dialog with one button per release. Choosing one dismisses the dialog
     * and installs the entry returned by forRelease for that release.
     */
    private static void chooseVersion(QoMainActivity a, QoCatalog.App app) {
        Qo q = a.designSystem();
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(q.col(R.color.qo_scrim));
        // A tap on the scrim dismisses the dialog.
        root.setOnClickListener(v -> dialog.dismiss());

        LinearLayout panel = q.col();
        panel.setBackground(q.ring(q.s2(), 0xFF3A414D, 2, 64));
        panel.setPadding(q.px(56), q.px(48), q.px(56), q.px(48));
        // Making the panel clickable stops taps inside it from reaching the scrim's dismiss
        // listener.
        panel.setClickable(true);
        panel.addView(q.text(QoLocalization.t("choose_version_title"), 48, 800, q.tx()));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = q.col();
        for (QoCatalog.Release release : app.releases) {
            LinearLayout option = q.button(1, release.meta(), 0, 104);
            option.setOnClickListener(v -> {
                dialog.dismiss();
                install(a, app.forRelease(release));
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, q.px(104));
            p.topMargin = q.px(16);
            list.addView(option, p);
        }
        scroll.addView(list);
        // The list area is fixed at 520 high and scrolls when the releases don't fit. Each option
        // takes 104 plus a 16 gap, so four options use 480 and a fifth overflows.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, q.px(520));
        sp.topMargin = q.px(20);
        panel.addView(scroll, sp);

        LinearLayout cancel = q.button(0, QoLocalization.t("not_now"), 0, 96);
        cancel.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, q.px(96));
        cp.topMargin = q.px(16);
        panel.addView(cancel, cp);
        // Panel width is the smaller of 1360 and the display width minus 64, both converted with
        // q.px, so narrow displays keep a side margin.
        root.addView(panel, new FrameLayout.LayoutParams(
                Math.min(q.px(1360), a.getResources().getDisplayMetrics().widthPixels - q.px(64)),
                -2, Gravity.CENTER));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background, a full-size layout and zero dim leave the scrim
            // view as the only backdrop.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
            window.setDimAmount(0f);
        }
        dialog.show();
    }

    /** Строка установленного приложения; если оно есть в каталоге — статус версии,
     *  обновление и выбор версии. */
    private static View installedRow(QoMainActivity a, Qo q, QoInstaller.Installed inst) {
        // ищем приложение в каталоге по имени пакета
        QoCatalog.App known = null;
        // Looks up the catalog entry by package name, and the first match wins. With no match,
        // known stays null and the row shows only open and delete.
        for (QoCatalog.App k : QoCatalog.INSTANCE.getApps()) if (k.getPkg().equals(inst.getPkg())) { known = k; break; }
        // The version code comes from the installer and the version name from the installed entry.
        // Both feed the same comparisons appCard uses.
        long installedCode = QoInstaller.INSTANCE.versionCodeOf(a, inst.getPkg());
        boolean updateAvailable = known != null
                && QoCatalog.isNewerVersion(installedCode, known.versionCode, inst.getVersion(), known.version);
        String versionState = known == null ? null : QoCatalog.installedVersionStatusKey(
                installedCode, known.versionCode, inst.getVersion(), known.version);
        // иконка 104, колонка текстов, затем кнопки действий
        LinearLayout row = q.row();
        row.setBackground(q.rr(q.s1(), 48));
        row.setPadding(q.px(32), q.px(24), q.px(32), q.px(24));
        row.addView(QoHome.roundedIcon(a, q, inst.getPkg(), 104));

        LinearLayout title = q.col();
        title.setPadding(q.px(28), 0, q.px(16), 0);
        title.addView(q.text(inst.getLabel(), 34, 700, q.tx()));
        TextView pk = q.text(inst.getPkg() + " \u00b7 " + inst.getVersion(), 24, 500, q.tx3());
        pk.setTypeface(android.graphics.Typeface.MONOSPACE);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
        pp.topMargin = q.px(6);
        title.addView(pk, pp);
        if (updateAvailable) {
            // known is non-null here, because updateAvailable requires it.
            TextView u = q.text(QoLocalization.t("available_new_version") + " \u00b7 v" + known.version, 22, 700, q.col(R.color.qo_warning_text));
            u.setBackground(q.rr(q.col(R.color.qo_warning_tint), 24));
            u.setPadding(q.px(16), q.px(6), q.px(16), q.px(6));
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
            up.topMargin = q.px(8);
            title.addView(u, up);
        } else if (versionState != null) {
            LinearLayout chip = q.chip(1, QoLocalization.t(versionState));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, q.px(64));
            cp.topMargin = q.px(8);
            title.addView(chip, cp);
        }
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        if (updateAvailable) {
            LinearLayout update = q.button(0, QoLocalization.t("update"), R.drawable.ic_qo_install, 96);
            // Copied into a local that the lambda can capture, because known is assigned inside
            // the lookup loop.
            QoCatalog.App updateApp = known;
            update.setOnClickListener(v -> install(a, updateApp));
            row.addView(update, new LinearLayout.LayoutParams(-2, q.px(96)));
        }
        // Choose version appears only for a catalog app with more than one release, placed before
        // open.
        if (known != null && known.releases.size() > 1) {
            LinearLayout choose = q.button(1, QoLocalization.t("choose_version"), R.drawable.ic_qo_time, 96);
            QoCatalog.App chooseApp = known;
            choose.setOnClickListener(v -> chooseVersion(a, chooseApp));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, q.px(96));
            cp.rightMargin = q.px(16);
            row.addView(choose, cp);
        }
        LinearLayout open = q.button(1, QoLocalization.t("open"), R.drawable.ic_qo_open, 96);
        open.setOnClickListener(v -> QoInstaller.INSTANCE.launch(a, inst.getPkg()));
        row.addView(open, new LinearLayout.LayoutParams(-2, q.px(96)));
        LinearLayout delete = q.button(4, QoLocalization.t("delete_udalit"), R.drawable.ic_qo_delete, 96);
        // Delete first asks for confirmation. The uninstall, and anything that happens after it,
        // is left to doUninstall.
        delete.setOnClickListener(v -> a.confirmDialog(R.drawable.ic_qo_warning, QoLocalization.t("delete") + inst.getLabel() + "?", QoLocalization.t("the_app_and_its_data_will_disappear_from_the_unit_you_can_install_it_again_from_the_available_to_install_tab_or_from_a_store"), QoLocalization.t("delete_udalit"), true, () -> {
            a.doUninstall(inst);
            return kotlin.Unit.INSTANCE;
        }));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-2, q.px(96));
        dp.leftMargin = q.px(16); // margin-left 16px
        row.addView(delete, dp);
        return row;
    }

    /** Пустая вкладка «Установленные»: слева значок в подложке 320×320,
     *  справа заголовок 64/800, пояснение 32/500 шириной 1100 и кнопка h120,
     *  ведущая в каталог. */
    private static View emptyInstalled(QoMainActivity a, Qo q) {
        // A centered row with the icon art on the left and the texts on the right. Its button
        // opens the catalog tab.
        LinearLayout row = q.row();
        row.setGravity(Gravity.CENTER);
        row.setPadding(q.px(64), q.px(64), q.px(64), q.px(64));
        FrameLayout art = new FrameLayout(a);
        art.setBackground(q.rr(q.s1(), 96));
        ImageView ico = new ImageView(a);
        ico.setImageResource(R.drawable.ic_qo_apps);
        ico.setColorFilter(q.tx2());
        art.addView(ico, new FrameLayout.LayoutParams(q.px(140), q.px(140), Gravity.CENTER));
        row.addView(art, new LinearLayout.LayoutParams(q.px(320), q.px(320)));
        LinearLayout text = q.col();
        text.setPadding(q.px(96), 0, 0, 0);
        TextView title = q.text(QoLocalization.t("nothing_installed_yet"), 64, 800, q.tx());
        title.setLetterSpacing(-0.02f); // letter-spacing -0.02em
        text.addView(title);
        TextView body = q.text(QoLocalization.t("everything_you_install_yourself_will_appear_here_factory_apps_are_hidden_so_you_don_t_remove_something_needed_by_accident"),
                32, 500, q.tx2());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.topMargin = q.px(24);
        text.addView(body, bp);
        LinearLayout cta = q.button(0, QoLocalization.t("what_you_can_install"), 0, 120);
        cta.setPadding(q.px(52), 0, q.px(52), 0);
        cta.setOnClickListener(v -> a.showScreen("apps")); // CTA → вкладка «Доступно»
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, q.px(120));
        cp.topMargin = q.px(48);
        text.addView(cta, cp);
        // The fixed 1100 width makes the body text wrap inside the column instead of stretching
        // across the row.
        row.addView(text, new LinearLayout.LayoutParams(q.px(1100), -2));
        return row;
    }
}
