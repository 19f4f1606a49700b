/*
 * Builds the three first-launch screens: car model, license plate and language. Each builder lays
 * its cards or form into `shell`, which gives a fixed left column (logo, texts, call-to-action)
 * and a flexible right pane. Choices on the car and language screens are kept in static pending
 * fields. Tapping a card stores the choice and asks `showScreen` for the same screen again. The
 * call-to-action then saves the choice, clears the pending field and moves on to the next screen
 * or restarts.
 */
package az.qiyuan.os;

import android.graphics.Outline;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class QoPicker {
    /**
     * Car choice kept across rebuilds of the car screen. Null means it has not been seeded yet. It
     * is reset to null after saving, so a later visit starts from the stored model.
     */
    private static QoCarModel pendingCar = null;
    /**
     * Language choice kept across rebuilds of the language screen. It is null until the first
     * build and is cleared again on confirm.
     */
    private static String pendingLang = null;

    private QoPicker() {}

    /**
     * Row with a 64-unit symbol image and the title text beside it, padded 20 units from the
     * image.
     */
    private static View logo(QoMainActivity a, Qo k) {
        LinearLayout row = k.row();
        ImageView mark = new ImageView(a);
        mark.setImageResource(R.drawable.qiyuan_symbol);
        row.addView(mark, new LinearLayout.LayoutParams(k.px(64), k.px(64)));
        TextView name = k.text("", 40f, 700, k.tx());
        SpannableStringBuilder sb = new SpannableStringBuilder("Qiyuan OS");
        // Colors characters 7 and 8 (the end index 9 is exclusive) of the nine-character text,
        // which is its last two characters, in the accent color. Changing the text means moving
        // these indexes.
        sb.setSpan(new ForegroundColorSpan(k.accent()), 7, 9, 0);
        name.setText(sb);
        name.setPadding(k.px(20), 0, 0, 0);
        row.addView(name);
        return row;
    }

    /**
     * Checked draws an accent rounded square with a white check centered in it. Unchecked draws an
     * empty grey ring. Both are 80 units square. Callers cast `getLayoutParams()` to
     * `LinearLayout.LayoutParams` to add a bottom margin, so each branch must set that type before
     * returning.
     */
    private static View radio(Qo k, boolean checked) {
        if (checked) {
            FrameLayout c = new FrameLayout(k.ctx);
            c.setBackground(k.rr(k.accent(), 40));
            ImageView mark = new ImageView(k.ctx);
            mark.setImageResource(R.drawable.ic_qo_check);
            mark.setColorFilter(0xFFFFFFFF);
            c.addView(mark, new FrameLayout.LayoutParams(k.px(44), k.px(44), Gravity.CENTER));
            c.setLayoutParams(new LinearLayout.LayoutParams(k.px(80), k.px(80)));
            return c;
        }
        View empty = new View(k.ctx);
        empty.setBackground(k.ring(0, 0xFF4A5261, 4, 40));
        empty.setLayoutParams(new LinearLayout.LayoutParams(k.px(80), k.px(80)));
        return empty;
    }

    /**
     * Image view clipped to a rounded rectangle. The outline is computed from the view's current
     * width and height on each `getOutline` call, so the clip follows resizes. The light
     * background shows where no image is drawn.
     */
    private static ImageView rounded(QoMainActivity a, Qo k, float radiusDp) {
        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(0xFFDDE6F0);
        iv.setClipToOutline(true);
        // Radius is converted to pixels once and captured by the outline provider.
        final float r = k.px(radiusDp);
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        return iv;
    }

    /**
     * The root row holds the left column at a fixed 760 units and full height. The content pane
     * gets width 0 and weight 1, so it takes all remaining width after the 48-unit margin. In the
     * left column, `k.grow()` views sit after the logo and after the subtitle. The action row sits
     * at the bottom.
     */
    private static LinearLayout shell(final Qo k, final QoMainActivity a, String eye, String title,
                                      String sub, String cta, View.OnClickListener onCta,
                                      View topRight, LinearLayout content) {
        LinearLayout root = k.row();
        root.setGravity(Gravity.NO_GRAVITY);
        root.setPadding(k.px(64), k.px(64), k.px(64), k.px(64));

        LinearLayout left = k.col();
        left.setPadding(k.px(24), k.px(40), k.px(32), k.px(16));
        left.addView(logo(a, k));
        left.addView(k.grow());
        left.addView(k.text(eye.toUpperCase(), 28f, 700, k.accent()));
        ((TextView) left.getChildAt(left.getChildCount() - 1)).setLetterSpacing(0.12f);
        TextView t = k.text(title, 96f, 800, k.tx());
        t.setLetterSpacing(-0.03f);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = k.px(20);
        left.addView(t, tp);
        TextView st = k.text(sub, 34f, 500, k.tx2());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = k.px(32);
        left.addView(st, sp);
        left.addView(k.grow());

        LinearLayout actions = k.row();
        LinearLayout btn = k.button(0, cta, 0, 128);
        ((TextView) btn.findViewWithTag("label")).setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(34));
        ImageView arr = k.icon(R.drawable.ic_qo_forward, 0xFFFFFFFF, 40);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(k.px(40), k.px(40));
        ap.leftMargin = k.px(16);
        btn.addView(arr, ap);
        btn.setOnClickListener(onCta);
        // Width 0 with weight 1 lets the call-to-action fill whatever width the optional
        // `topRight` view does not use.
        actions.addView(btn, new LinearLayout.LayoutParams(0, k.px(128), 1));
        // Only the car screen passes a `topRight` view (the language button). The plate and
        // language screens pass null.
        if (topRight != null) {
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, k.px(128));
            rp.leftMargin = k.px(20);
            actions.addView(topRight, rp);
        }
        left.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        root.addView(left, new LinearLayout.LayoutParams(k.px(760), -1));

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -1, 1);
        cp.leftMargin = k.px(48);
        root.addView(content, cp);
        return root;
    }

    /**
     * Car selection screen. It has one card per car model, and the selected card is ringed in
     * accent. Its call-to-action label ends with the selected model's code.
     */
    static View buildCar(final QoMainActivity a) {
        final Qo k = a.designSystem();
        // The first build seeds the choice from the stored model, falling back to `Q07` when none
        // is stored.
        if (pendingCar == null) {
            QoCarModel cur = QoCarModel.current(a);
            pendingCar = cur != null ? cur : QoCarModel.Q07;
        }
        // Snapshot used for every card's highlight and for the call-to-action. A tap changes
        // `pendingCar` and re-requests the "car" screen, so a new build picks up the new choice.
        final QoCarModel sel = pendingCar;

        LinearLayout stack = k.col();
        QoCarModel[] all = QoCarModel.values();
        // Cards follow the enum's declaration order. Each has height 0 and weight 1, so all cards
        // share the stack height equally. Only cards after the first get a 32-unit top margin.
        for (int i = 0; i < all.length; i++) {
            final QoCarModel m = all[i];
            final boolean on = m == sel;
            LinearLayout card = k.row();
            card.setGravity(Gravity.NO_GRAVITY);
            int s1 = k.s1();
            card.setBackground(on
                    ? k.ring(s1, k.accent(), 4, 56)
                    : k.pressable(k.rr(s1, 56), k.rr(k.s2(), 56)));
            card.setPadding(k.px(24), k.px(24), k.px(24), k.px(24));

            ImageView img = rounded(a, k, 40);
            img.setImageResource(m.image);
            card.addView(img, new LinearLayout.LayoutParams(k.px(1080), -1));

            LinearLayout right = k.col();
            right.setGravity(Gravity.CENTER_VERTICAL);
            right.setPadding(k.px(48), 0, k.px(32), 0);
            View rd = radio(k, on);
            ((LinearLayout.LayoutParams) rd.getLayoutParams()).bottomMargin = k.px(24);
            right.addView(rd);
            TextView name = k.text(m.code, 120f, 800, k.tx());
            name.setLetterSpacing(-0.03f);
            right.addView(name);
            // `Q07` gets the "crossover" subtitle key; every other model gets "sedan".
            TextView sub = k.text("Changan Qiyuan · "
                    + QoLocalization.t(m == QoCarModel.Q07 ? "crossover" : "sedan"), 32f,
                    500, k.tx2());
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.topMargin = k.px(12);
            right.addView(sub, sp);
            card.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

            card.setOnClickListener(v -> {
                pendingCar = m;
                a.showScreen("car");
            });
            k.press(card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
            if (i > 0) lp.topMargin = k.px(32);
            stack.addView(card, lp);
        }

        // The button shows the current language code in upper case and opens the language dialog.
        LinearLayout lang = k.button(1, QoLocalization.current().toUpperCase(),
                R.drawable.ic_qo_translate, 128);
        lang.setBackground(k.pressable(k.rr(k.s1(), 40),
                k.rr(k.s2(), 40)));
        lang.setPadding(k.px(36), 0, k.px(36), 0);
        lang.setOnClickListener(v -> QoSettings.languageDialog(a));

        return shell(k, a,
                QoLocalization.t("first_launch"),
                QoLocalization.t("which_car_do_you_have"),
                QoLocalization.t("you_only_choose_once_you_can_change_it_in_settings"),
                QoLocalization.t("continue_with") + sel.code,
                v -> {
                    // Commits the snapshot, not `pendingCar`, then clears the pending value. The
                    // next screen is "plate" only when the "plate_asked" preference was never set
                    // and no plate is stored. On a first run with no plate that gives "plate";
                    // otherwise it gives "home".
                    QoCarModel.save(a, sel);
                    pendingCar = null;
                    a.showScreen(QoPrefs.INSTANCE.getString(a, "plate_asked") == null
                            && QoCarPlate.get(a) == null ? "plate" : "home");
                },
                lang, stack);
    }

    /**
     * License plate screen: the current plate badge, a hint and a set/change button in a rounded
     * card. The call-to-action goes home whether or not a plate was entered.
     */
    static View buildPlate(final QoMainActivity a) {
        final Qo k = a.designSystem();
        LinearLayout card = k.col();
        card.setGravity(Gravity.CENTER);
        card.setBackground(k.rr(k.s1(), 56));
        card.setPadding(k.px(64), k.px(64), k.px(64), k.px(64));
        card.addView(QoSettings.plateBadge(a, k), new LinearLayout.LayoutParams(-2, -2));
        TextView hint = k.text(QoLocalization.t(
                "any_letters_and_symbols_the_format_is_not_checked"), 30f, 500,
                k.tx2());
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
        hp.topMargin = k.px(40);
        card.addView(hint, hp);
        // Labels the button "set" when no plate is stored and "change" otherwise. This is read
        // once per build.
        LinearLayout setBtn = k.button(1,
                QoLocalization.t(QoCarPlate.get(a) == null ? "set" : "change"),
                0, 112);
        setBtn.setPadding(k.px(64), 0, k.px(64), 0);
        setBtn.setOnClickListener(v -> QoSettings.plateDialog(a));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, k.px(112));
        bp.topMargin = k.px(40);
        card.addView(setBtn, bp);

        // Chooses between the "continue" and "skip" labels. Like the button label, it reflects the
        // plate as of this build.
        boolean hasPlate = QoCarPlate.get(a) != null;
        return shell(k, a,
                QoLocalization.t("first_launch"),
                QoLocalization.t("license_plate"),
                QoLocalization.t(
                        "we_will_show_it_on_the_home_page_you_can_skip_it_and_set_it_later_in_settings"),
                QoLocalization.t(hasPlate ? "continue" : "skip"),
                v -> {
                    // Records that the plate step was shown. Afterwards the car screen's
                    // call-to-action goes straight home even when no plate exists.
                    QoPrefs.INSTANCE.setString(a, "plate_asked", "1");
                    a.showScreen("home");
                },
                null, card);
    }

    /**
     * Language selection screen, with one card per entry of `QoLocalization.CODES`, each showing a
     * flag and the native name. The texts in `shell` are fixed literals rather than translated
     * keys, so they read the same whatever language is active.
     */
    static View buildLang(final QoMainActivity a) {
        final Qo k = a.designSystem();
        // The first build defaults to "az" rather than to the active language.
        if (pendingLang == null) pendingLang = "az";
        final String sel = pendingLang;
        String[] codes = QoLocalization.CODES;

        LinearLayout stack = k.col();
        for (int i = 0; i < codes.length; i++) {
            final String code = codes[i];
            final boolean on = code.equals(sel);
            LinearLayout card = k.row();
            card.setGravity(Gravity.NO_GRAVITY);
            int s1 = k.s1();
            card.setBackground(on
                    ? k.ring(s1, k.accent(), 4, 56)
                    : k.pressable(k.rr(s1, 56), k.rr(k.s2(), 56)));
            card.setPadding(k.px(24), k.px(24), k.px(24), k.px(24));

            ImageView flag = rounded(a, k, 40);
            // Overrides `rounded`'s crop and fill: the flag is drawn whole over a transparent
            // background.
            flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flag.setBackgroundColor(0x00000000);
            flag.setImageResource(QoLocalization.flagRes(code));
            card.addView(flag, new LinearLayout.LayoutParams(k.px(560), -1));

            LinearLayout right = k.col();
            right.setGravity(Gravity.CENTER_VERTICAL);
            right.setPadding(k.px(64), 0, k.px(32), 0);
            View rd = radio(k, on);
            ((LinearLayout.LayoutParams) rd.getLayoutParams()).bottomMargin = k.px(16);
            right.addView(rd);
            TextView name = k.text(QoLocalization.nativeName(code), 72f, 800, k.tx());
            name.setLetterSpacing(-0.02f);
            right.addView(name);
            card.addView(right, new LinearLayout.LayoutParams(0, -1, 1));

            card.setOnClickListener(v -> {
                pendingLang = code;
                a.showScreen("lang");
            });
            k.press(card);
            // Height 0 and weight 1 split the stack height evenly between the language cards.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
            if (i > 0) lp.topMargin = k.px(32);
            stack.addView(card, lp);
        }

        // Call-to-action wording by selected code: "ru", "en" and "tr" each have their own
        // literal. Any other code, "az" included, gets the last one.
        String cta = sel.equals("ru") ? "Продолжить"
                : sel.equals("en") ? "Continue"
                : sel.equals("tr") ? "Devam et" : "Davam et";
        return shell(k, a, "Qiyuan OS", "Dil seçin",
                "Выберите язык · Select language", cta,
                v -> {
                    // Clears the pending choice before saving, so a rebuild after the restart
                    // starts fresh. It then saves the code and calls `restart` with null.
                    pendingLang = null;
                    QoLocalization.save(a, sel);
                    QoLocalization.restart(a, null);
                },
                null, stack);
    }
}
