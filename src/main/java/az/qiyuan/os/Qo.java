package az.qiyuan.os;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The design system every screen builds with. Sizes are design pixels of a 1920×1200 canvas;
 * px() scales them to fit the real screen.
 */
public final class Qo {
    private static final float DESIGN_WIDTH = 1920f;
    private static final float DESIGN_HEIGHT = 1200f;

    public final Context ctx;
    private final float scale;

    public Qo(Context ctx) {
        this.ctx = ctx;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        scale = Math.min(dm.widthPixels / DESIGN_WIDTH, dm.heightPixels / DESIGN_HEIGHT);
    }

    /** Design px to screen px. */
    public int px(float v) {
        return Math.round(v * scale);
    }

    public LinearLayout col() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** A horizontal row whose children are centred vertically. */
    public LinearLayout row() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public int col(int colorRes) { return ctx.getColor(colorRes); }
    public int bg() { return col(R.color.qo_bg); }
    public int s1() { return col(R.color.qo_surface1); }
    public int s2() { return col(R.color.qo_surface2); }
    public int s3() { return col(R.color.qo_surface3); }
    public int tx() { return col(R.color.qo_text); }
    public int tx2() { return col(R.color.qo_text2); }
    public int tx3() { return col(R.color.qo_text3); }
    public int accent() { return col(R.color.qo_accent); }
    public int line() { return col(R.color.qo_line); }

    public Typeface font(int weight) {
        return Typeface.create(Typeface.DEFAULT, weight, false);
    }

    public TextView text(CharSequence s, float size, int weight, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        t.setTypeface(font(weight));
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Small upper-case caption above a title. */
    public TextView eyebrow(CharSequence s, int color) {
        TextView t = text(s.toString().toUpperCase(new Locale(QoLocalization.current())), 22, 700, color);
        t.setLetterSpacing(0.12f);
        return t;
    }

    /**
     * Kinds: 0 primary (accent), 1 secondary (surface), 2 warning, 3 accent tint, 4 danger tint,
     * 6 outlined. The label TextView is tagged "label"; iconRes 0 means no icon.
     */
    public LinearLayout button(int kind, String label, int iconRes, float height) {
        int fill, pressed, color;
        switch (kind) {
            case 0: fill = accent(); pressed = col(R.color.qo_accent_pressed); color = 0xFFFFFFFF; break;
            case 2: fill = col(R.color.qo_warning); pressed = 0xFFD99E2E; color = col(R.color.qo_on_warning); break;
            case 3: fill = col(R.color.qo_accent_tint); pressed = col(R.color.qo_accent_fill); color = col(R.color.qo_accent_text); break;
            case 4: fill = col(R.color.qo_danger_tint); pressed = 0x55E5484D; color = col(R.color.qo_danger_text); break;
            case 6: fill = 0; pressed = s2(); color = tx(); break;
            default: fill = s3(); pressed = 0xFF444C59; color = tx(); break;
        }
        float radius = height / 2.5f;
        LinearLayout b = row();
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(36), 0, px(36), 0);
        Drawable normal = kind == 6 ? ring(fill, line(), 2, radius) : rr(fill, radius);
        b.setBackground(pressable(normal, rr(pressed, radius)));
        if (iconRes != 0) {
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(px(height * 0.36f), px(height * 0.36f));
            ip.rightMargin = px(14);
            b.addView(icon(iconRes, color, height * 0.36f), ip);
        }
        TextView t = text(label, Math.max(22, height * 0.28f), 700, color);
        t.setTag("label");
        t.setSingleLine(true);
        b.addView(t);
        b.setClickable(true);
        press(b);
        return b;
    }

    /** Tones: 0 neutral, 1 success, 2 warning, 3 danger. */
    public LinearLayout chip(int tone, String s) {
        int fill, color;
        switch (tone) {
            case 1: fill = col(R.color.qo_success_tint); color = col(R.color.qo_success_text); break;
            case 2: fill = col(R.color.qo_warning_tint); color = col(R.color.qo_warning_text); break;
            case 3: fill = col(R.color.qo_danger_tint); color = col(R.color.qo_danger_text); break;
            default: fill = s3(); color = tx2(); break;
        }
        LinearLayout c = row();
        c.setGravity(Gravity.CENTER);
        c.setBackground(rr(fill, 28));
        c.setPadding(px(22), px(8), px(22), px(8));
        c.addView(text(s, 22, 700, color));
        return c;
    }

    /** A tinted icon that carries its own size as LinearLayout params. */
    public ImageView icon(int res, int color, float size) {
        ImageView i = new ImageView(ctx);
        i.setImageResource(res);
        i.setColorFilter(color);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new LinearLayout.LayoutParams(px(size), px(size)));
        return i;
    }

    public Drawable rr(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(px(radius));
        return d;
    }

    public Drawable ring(int fill, int stroke, float width, float radius) {
        GradientDrawable d = (GradientDrawable) rr(fill, radius);
        d.setStroke(Math.max(1, px(width)), stroke);
        return d;
    }

    public Drawable dashed(int color, float width, float radius) {
        GradientDrawable d = (GradientDrawable) rr(0, radius);
        d.setStroke(Math.max(1, px(width)), color, px(16), px(10));
        return d;
    }

    public Drawable pressable(Drawable normal, Drawable pressed) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, pressed);
        s.addState(new int[]{}, normal);
        return s;
    }

    /** Press feedback only: the touch is never consumed, so clicks still reach the view. */
    public void press(View v) {
        v.setOnTouchListener((view, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            return false;
        });
    }

    /** A spacer that takes the free room of a row or column. */
    public View grow() {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        return v;
    }

    public View toggle(boolean on) {
        return toggle(on, 96, 56);
    }

    /** A switch that only shows its state; the row around it takes the click. */
    public View toggle(boolean on, float w, float h) {
        FrameLayout track = new FrameLayout(ctx);
        track.setBackground(rr(on ? accent() : s3(), h / 2));
        View knob = new View(ctx);
        knob.setBackground(rr(col(on ? R.color.qo_toggle_knob_on : R.color.qo_toggle_knob_off), h / 2));
        int k = px(h - 12);
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(k, k,
                Gravity.CENTER_VERTICAL | (on ? Gravity.END : Gravity.START));
        kp.leftMargin = kp.rightMargin = px(6);
        track.addView(knob, kp);
        track.setLayoutParams(new LinearLayout.LayoutParams(px(w), px(h)));
        track.setSelected(on);
        return track;
    }

    public View progress(float fraction, float radius, int track, int fill) {
        ProgressView p = new ProgressView(ctx, px(radius), track, fill);
        p.setFraction(fraction);
        return p;
    }

    /** A rounded bar filled from the left to its fraction. */
    public static final class ProgressView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float radius;
        private final int track;
        private final int fill;
        private float fraction;

        ProgressView(Context c, float radius, int track, int fill) {
            super(c);
            this.radius = radius;
            this.track = track;
            this.fill = fill;
        }

        public void setFraction(float f) {
            fraction = Math.max(0f, Math.min(1f, f));
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            rect.set(0, 0, getWidth(), getHeight());
            paint.setColor(track);
            c.drawRoundRect(rect, radius, radius, paint);
            rect.right = getWidth() * fraction;
            paint.setColor(fill);
            c.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
