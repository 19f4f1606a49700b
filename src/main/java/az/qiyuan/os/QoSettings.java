package az.qiyuan.os;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** «Настройки»: машина, номер, язык, обновление ОС и переключатели, которые держит сервис. */
final class QoSettings {
    private QoSettings() {}

    /**
     * The left column holds the car, plate, language and OS update; the right one the four
     * switches QoGuardService acts on. Every change rebuilds the screen through showScreen.
     */
    static View build(QoMainActivity a) {
        Qo ui = a.designSystem();
        LinearLayout page = ui.row();
        page.setGravity(Gravity.NO_GRAVITY);
        page.setPadding(ui.px(64), ui.px(8), ui.px(64), 0);

        LinearLayout left = ui.col();
        TextView title = ui.text(QoLocalization.t("settings"), 56, 800, ui.tx());
        title.setLetterSpacing(-0.02f);
        left.addView(title);
        ScrollView leftScroll = new ScrollView(a);
        leftScroll.setVerticalScrollBarEnabled(false);
        LinearLayout items = ui.col();

        QoCarModel car = QoCarModel.current(a);
        items.addView(item(ui, ui.icon(R.drawable.ic_qo_car, ui.tx(), 56), QoLocalization.t("car_model"),
                car == null ? "" : car.title, null, v -> a.showScreen("car")));
        items.addView(item(ui, null, QoLocalization.t("license_plate"),
                null, plateBadge(a, ui), v -> plateDialog(a)));
        ImageView flag = new ImageView(a);
        flag.setImageResource(QoLocalization.flagRes(QoLocalization.current()));
        flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flag.setLayoutParams(new LinearLayout.LayoutParams(ui.px(56), ui.px(56)));
        items.addView(item(ui, flag, QoLocalization.t("interface_language"),
                QoLocalization.nativeName(QoLocalization.current()), null, v -> languageDialog(a)));
        items.addView(osUpdate(a, ui));
        leftScroll.addView(items);
        LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(-1, 0, 1f);
        lsp.topMargin = ui.px(16);
        left.addView(leftScroll, lsp);
        page.addView(left, new LinearLayout.LayoutParams(0, -1, 1f));

        ScrollView rightScroll = new ScrollView(a);
        rightScroll.setVerticalScrollBarEnabled(false);
        LinearLayout switches = ui.col();
        switches.addView(ui.eyebrow(QoLocalization.t("system_permissions"), ui.tx2()));
        switches.addView(switchRow(a, ui, QoLocalization.t("allow_installs_from_other_sources"),
                "external_installs_allowed", QoPrefs.INSTANCE.externalInstallsAllowed(a)));
        switches.addView(switchRow(a, ui, QoLocalization.t("hold_the_catalog_keyboard_as_the_input_method"),
                "keyboard_enabled", QoPrefs.INSTANCE.keyboardEnabled(a)));
        switches.addView(switchRow(a, ui, QoLocalization.t("keyboard_only_mode"),
                "keyboard_only_mode", QoPrefs.INSTANCE.keyboardOnlyMode(a)));
        switches.addView(switchRow(a, ui, QoLocalization.t("disable_other_keyboards"),
                "disable_other_keyboards", QoPrefs.INSTANCE.disableOtherKeyboards(a)));
        rightScroll.addView(switches);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -1, 1f);
        rp.leftMargin = ui.px(40);
        rp.topMargin = ui.px(24);
        page.addView(rightScroll, rp);
        return page;
    }

    /** A settings row: an optional leading view, title over an optional value, an optional trailing view. */
    private static View item(Qo ui, View lead, String title, String value, View tail,
                             View.OnClickListener click) {
        LinearLayout row = ui.row();
        row.setBackground(ui.pressable(ui.rr(ui.s1(), 40), ui.rr(ui.s2(), 40)));
        row.setPadding(ui.px(32), ui.px(16), ui.px(32), ui.px(16));
        row.setMinimumHeight(ui.px(104));
        if (lead != null) row.addView(lead);
        LinearLayout meta = ui.col();
        meta.setPadding(lead == null ? 0 : ui.px(28), 0, ui.px(16), 0);
        meta.addView(ui.text(title, 30, 700, ui.tx()));
        if (value != null) meta.addView(ui.text(value, 26, 500, ui.tx2()));
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        if (tail != null) row.addView(tail);
        row.setOnClickListener(click);
        ui.press(row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = ui.px(16);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * The OS update card: QoOsUpdater's status, Check while nothing runs, and Update once it
     * found a release it can install. QoOsUpdater rebuilds "settings" when its state changes.
     */
    private static View osUpdate(QoMainActivity a, Qo ui) {
        LinearLayout card = ui.row();
        card.setBackground(ui.rr(ui.s1(), 40));
        card.setPadding(ui.px(32), ui.px(16), ui.px(24), ui.px(16));
        card.addView(ui.icon(R.drawable.ic_qo_update, ui.tx(), 56));
        LinearLayout meta = ui.col();
        meta.setPadding(ui.px(28), 0, ui.px(16), 0);
        meta.addView(ui.text("Qiyuan OS " + QoBuildInfo.INSTANCE.getVersion(), 30, 700, ui.tx()));
        meta.addView(ui.text(QoOsUpdater.status(), 26, 500, ui.tx2()));
        card.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        if (QoOsUpdater.canInstall()) {
            LinearLayout install = ui.button(0, QoLocalization.t("update"), R.drawable.ic_qo_install, 88);
            install.setOnClickListener(v -> QoOsUpdater.install(a));
            card.addView(install, new LinearLayout.LayoutParams(-2, ui.px(88)));
        }
        LinearLayout check = ui.button(1, QoLocalization.t("check_for_updates"), 0, 88);
        // The tap still reaches check(), which returns at once while a check or install runs.
        if (QoOsUpdater.isBusy()) check.setAlpha(0.45f);
        check.setOnClickListener(v -> QoOsUpdater.check(a));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, ui.px(88));
        cp.leftMargin = ui.px(12);
        card.addView(check, cp);
        return card;
    }

    /**
     * A switch row in the style of the windows screen. Turning one on starts the guard service,
     * which applies it; turning one off lets the keyboard mechanisms revert at once.
     */
    private static View switchRow(QoMainActivity a, Qo ui, String title, String key, boolean on) {
        View row = QoGestures.switchRow(ui, 0, title, null, on, v -> {
            QoPrefs.INSTANCE.set(a, key, !on);
            if (!on) QoGuardService.INSTANCE.start(a);
            else QoActions.INSTANCE.holdKeyboardMechanisms(a);
            a.showScreen(a.currentScreen());
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ui.px(16);
        row.setLayoutParams(lp);
        return row;
    }

    /** The saved plate, or an empty plate with a prompt. */
    static View plateBadge(QoMainActivity a, Qo k) {
        String plate = QoCarPlate.get(a);
        View badge = platePlate(a, k, plate == null ? QoLocalization.t("add_a_plate") : plate, 48, 12, 34, 4, null);
        if (plate == null) ((TextView) badge.findViewWithTag("plate")).setTextColor(0xFF8A909A);
        return badge;
    }

    /**
     * A white plate with a dark border: the saved country's flag, then the text. size is the text
     * size, pad the inner padding, flag the flag's height and border the border width, all in
     * design px. A null click leaves the plate inert.
     */
    static View platePlate(QoMainActivity a, Qo k, String text, float size, float pad, float flag,
                           float border, View.OnClickListener click) {
        LinearLayout plate = k.row();
        plate.setBackground(k.ring(0xFFFFFFFF, 0xFF16181C, border, pad));
        plate.setPadding(k.px(pad), k.px(pad), k.px(pad * 2), k.px(pad));
        Bitmap bitmap = QoCountries.flag(a, QoCarPlate.country(a));
        if (bitmap != null) {
            ImageView image = new ImageView(a);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(k.px(flag * 1.5f), k.px(flag));
            ip.rightMargin = k.px(pad);
            plate.addView(image, ip);
        }
        TextView label = k.text(text, size, 800, 0xFF16181C);
        label.setTag("plate");
        label.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        label.setSingleLine(true);
        plate.addView(label);
        if (click != null) {
            plate.setOnClickListener(click);
            k.press(plate);
        }
        return plate;
    }

    /**
     * The plate text (up to QoCarPlate.MAX_LENGTH) and its country. Save stores both and rebuilds
     * the current screen; an empty field stores no plate.
     */
    static void plateDialog(QoMainActivity a) {
        Qo k = a.designSystem();
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = panel(k, QoLocalization.t("license_plate"));

        EditText field = new EditText(a);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(QoCarPlate.MAX_LENGTH)});
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(40));
        field.setTextColor(k.tx());
        field.setHintTextColor(k.tx3());
        field.setHint(QoLocalization.t("any_letters_and_symbols_the_format_is_not_checked"));
        field.setBackground(k.rr(k.s3(), 32));
        field.setPadding(k.px(32), 0, k.px(32), 0);
        String plate = QoCarPlate.get(a);
        if (plate != null) field.setText(plate);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, k.px(112));
        fp.topMargin = k.px(24);
        panel.addView(field, fp);

        // The choice lives in the dialog until Save; each tap only re-marks the chips.
        final String[] country = {QoCarPlate.country(a)};
        List<View> chips = new ArrayList<>();
        List<String> codes = QoCountries.sorted(a);
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = k.row();
        for (String code : codes) {
            LinearLayout chip = k.row();
            chip.setPadding(k.px(16), 0, k.px(24), 0);
            Bitmap bitmap = QoCountries.flag(a, code);
            if (bitmap != null) {
                ImageView image = new ImageView(a);
                image.setImageBitmap(bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(k.px(54), k.px(36));
                ip.rightMargin = k.px(12);
                chip.addView(image, ip);
            }
            chip.addView(k.text(QoCountries.name(code), 26, 600, k.tx()));
            chip.setOnClickListener(v -> {
                country[0] = code;
                for (int i = 0; i < chips.size(); i++) mark(k, chips.get(i), codes.get(i).equals(code));
            });
            mark(k, chip, code.equals(country[0]));
            chips.add(chip);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, k.px(80));
            if (row.getChildCount() > 0) cp.leftMargin = k.px(12);
            row.addView(chip, cp);
        }
        scroll.addView(row);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = k.px(24);
        panel.addView(scroll, sp);

        LinearLayout buttons = k.row();
        LinearLayout save = k.button(0, QoLocalization.t("save"), 0, 104);
        save.setOnClickListener(v -> {
            QoCarPlate.save(a, field.getText().toString());
            QoCarPlate.saveCountry(a, country[0]);
            d.dismiss();
            a.showScreen(a.currentScreen());
        });
        buttons.addView(save, new LinearLayout.LayoutParams(0, k.px(104), 1f));
        LinearLayout cancel = k.button(1, QoLocalization.t("cancel"), 0, 104);
        cancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, k.px(104), 1f);
        cp.leftMargin = k.px(16);
        buttons.addView(cancel, cp);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, k.px(104));
        bp.topMargin = k.px(28);
        panel.addView(buttons, bp);
        show(a, k, d, panel);
    }

    private static void mark(Qo k, View chip, boolean on) {
        chip.setBackground(on ? k.ring(k.s3(), k.accent(), 3, 40) : k.rr(k.s3(), 40));
    }

    /**
     * The four interface languages with their flags. A pick other than the current one is saved
     * and the app restarts into the screen that was showing.
     */
    static void languageDialog(QoMainActivity a) {
        Qo k = a.designSystem();
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = panel(k, QoLocalization.t("interface_language"));
        LinearLayout row = k.row();
        for (String code : QoLocalization.CODES) {
            boolean on = code.equals(QoLocalization.current());
            LinearLayout card = k.col();
            card.setGravity(Gravity.CENTER);
            card.setBackground(on ? k.ring(k.s3(), k.accent(), 4, 40)
                    : k.pressable(k.rr(k.s3(), 40), k.rr(0xFF444C59, 40)));
            card.setPadding(k.px(16), k.px(24), k.px(16), k.px(24));
            ImageView flag = new ImageView(a);
            flag.setImageResource(QoLocalization.flagRes(code));
            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(flag, new LinearLayout.LayoutParams(k.px(120), k.px(80)));
            TextView name = k.text(QoLocalization.nativeName(code), 30, 700, k.tx());
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-2, -2);
            np.topMargin = k.px(16);
            card.addView(name, np);
            card.setOnClickListener(v -> {
                d.dismiss();
                if (on) return;
                QoLocalization.save(a, code);
                QoLocalization.restart(a, a.currentScreen());
            });
            k.press(card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (row.getChildCount() > 0) lp.leftMargin = k.px(20);
            row.addView(card, lp);
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = k.px(28);
        panel.addView(row, rp);
        LinearLayout cancel = k.button(1, QoLocalization.t("cancel"), 0, 96);
        cancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, k.px(96));
        cp.topMargin = k.px(28);
        panel.addView(cancel, cp);
        show(a, k, d, panel);
    }

    /** The dialog card with its title; it takes its own taps so they do not reach the scrim. */
    private static LinearLayout panel(Qo k, String title) {
        LinearLayout panel = k.col();
        panel.setBackground(k.ring(k.s2(), 0xFF3A414D, 2, 64));
        panel.setPadding(k.px(56), k.px(48), k.px(56), k.px(48));
        panel.setClickable(true);
        panel.addView(k.text(title, 48, 800, k.tx()));
        return panel;
    }

    /** Full-window scrim around the centred card; a tap on the scrim closes the dialog. */
    private static void show(QoMainActivity a, Qo k, Dialog d, LinearLayout panel) {
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(k.col(R.color.qo_scrim));
        root.setOnClickListener(v -> d.dismiss());
        root.addView(panel, new FrameLayout.LayoutParams(
                Math.min(k.px(1360), a.getResources().getDisplayMetrics().widthPixels - k.px(64)),
                -2, Gravity.CENTER));
        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(-1, -1);
            w.setDimAmount(0f);
        }
        d.show();
    }
}
