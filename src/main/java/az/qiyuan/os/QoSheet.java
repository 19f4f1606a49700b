/*
 * Shows a modal sheet: an icon badge, a title, a message, optional display-only choice rows, and
 * confirm and cancel buttons. The danger flag swaps the tints and the confirm button to danger
 * colors. The dialog window is made full-screen and transparent, and the root draws its own scrim;
 * tapping the scrim dismisses the sheet. The card sits bottom-centered. The dialog is returned
 * already shown so the caller can dismiss it.
 */
package az.qiyuan.os;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class QoSheet {
    private QoSheet() {}

    static Dialog show(final QoMainActivity a, int iconRes, String title, String message,
                       String[] choices, int[] choiceIcons,
                       String confirmLabel, String cancelLabel, boolean danger,
                       final Runnable onConfirm) {
        final Qo k = a.designSystem();
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(k.col(R.color.qo_scrim));
        // Any tap that reaches the scrim dismisses the sheet.
        root.setOnClickListener(v -> d.dismiss());

        LinearLayout card = k.row();
        card.setBackground(k.ring(k.s2(), 0xFF3A414D, 2, 64));
        card.setPadding(k.px(72), k.px(64), k.px(72), k.px(64));
        // A clickable card consumes taps on itself, so touching the card does not fall through to
        // the scrim's dismiss.
        card.setClickable(true);

        FrameLayout badge = new FrameLayout(a);
        badge.setBackground(k.rr(
                k.col(danger ? R.color.qo_danger_tint : R.color.qo_accent_tint), 60));
        ImageView badgeIcon = new ImageView(a);
        badgeIcon.setImageResource(iconRes);
        badgeIcon.setColorFilter(danger ? k.col(R.color.qo_danger) : k.accent());
        badge.addView(badgeIcon, new FrameLayout.LayoutParams(k.px(100), k.px(100), Gravity.CENTER));
        card.addView(badge, new LinearLayout.LayoutParams(k.px(200), k.px(200)));

        LinearLayout text = k.col();
        text.setPadding(k.px(64), 0, k.px(64), 0);
        TextView t = k.text(title, 60f, 800, k.tx());
        t.setLetterSpacing(-0.02f);
        text.addView(t);
        TextView m = k.text(message, 32f, 500, k.tx2());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
        mp.topMargin = k.px(28);
        text.addView(m, mp);

        // Rows get no click listeners. When `choiceIcons` is non-null it is indexed by the same
        // `i`, so it needs at least as many entries as `choices`. An entry of 0 means no icon.
        if (choices != null && choices.length > 0) {
            LinearLayout group = k.col();
            for (int i = 0; i < choices.length; i++) {
                LinearLayout row = k.row();
                row.setBackground(k.rr(k.s3(), 36));
                row.setPadding(k.px(20), 0, k.px(28), 0);
                row.setMinimumHeight(k.px(72));
                if (choiceIcons != null && choiceIcons[i] != 0) {
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(k.px(34), k.px(34));
                    ip.rightMargin = k.px(14);
                    row.addView(k.icon(choiceIcons[i],
                            k.tx2(), 34), ip);
                }
                row.addView(k.text(choices[i], 26f, 600, k.tx()));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                if (i > 0) lp.topMargin = k.px(16);
                group.addView(row, lp);
            }
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
            gp.topMargin = k.px(28);
            text.addView(group, gp);
        }
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout buttons = k.col();
        // With danger set, the button built with style 4 is replaced below by a style 2 button
        // with danger-colored backgrounds and a white label.
        LinearLayout primary = k.button(
                danger ? 4 : 0, confirmLabel, 0, 128);
        if (danger) {
            primary = k.button(2, confirmLabel, 0, 128);
            primary.setBackground(k.pressable(
                    k.rr(k.col(R.color.qo_danger), 40),
                    k.rr(0xFFD4524B, 40)));
            ((TextView) primary.findViewWithTag("label")).setTextColor(0xFFFFFFFF);
        }
        ((TextView) primary.findViewWithTag("label"))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(34));
        // Dismisses before running `onConfirm`, which may be null.
        primary.setOnClickListener(v -> {
            d.dismiss();
            if (onConfirm != null) onConfirm.run();
        });
        buttons.addView(primary, new LinearLayout.LayoutParams(-1, k.px(128)));

        LinearLayout cancel = k.button(1, cancelLabel, 0, 112);
        // Cancel only dismisses; nothing is run.
        cancel.setBackground(k.pressable(
                k.rr(k.s3(), 40),
                k.rr(0xFF444C59, 40)));
        cancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, k.px(112));
        clp.topMargin = k.px(20);
        buttons.addView(cancel, clp);

        card.addView(buttons, new LinearLayout.LayoutParams(k.px(480), -2));

        // Card width is the smaller of 1680 units and the screen width minus 64 units. If `px`
        // returned its input unchanged, a 1920-pixel screen would give min(1680, 1856) = 1680, and
        // a 1280-pixel screen would give 1216.
        int screenW = a.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                Math.min(k.px(1680), screenW - k.px(64)), -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        cp.bottomMargin = k.px(64);
        root.addView(card, cp);

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // Transparent background, full-screen layout and no dimming, so only the root's scrim
            // color darkens what is behind.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            w.setLayout(-1, -1);
            w.setDimAmount(0f);
        }
        d.show();
        return d;
    }
}
