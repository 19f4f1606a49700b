/*
 * Shows a full-screen, draw-only overlay of drop zones while a task is dragged, and tells which
 * zone a screen point falls in. show reads which displays exist into static flags, then posts
 * showNow to the main thread. showNow builds a ZonesView from layout, adds it through the
 * WindowManager and loads the task thumbnail on a worker thread. move runs zoneAt on the caller's
 * thread and posts the finger position and the hit zone to the view; hide posts the removal.
 * zoneAt and the view build their zones with the same layout call and flags, so hit testing
 * matches what is drawn; until show has run the flags are false and only the non-Q07 cancel zone
 * exists.
 */
package az.qiyuan.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drop targets shown while a task is dragged.
 *
 * <p>The screen dims and the zones lie across it; the zone under the finger
 * lights up. Which zones exist depends on the car model and on what the
 * system reports present:
 *
 * <ul>
 *   <li>{@link #PROJECTION} — a projection display is present;</li>
 *   <li>{@link #CLUSTER} — the instrument-cluster display;</li>
 *   <li>{@link #NAVI} — free-form windows are supported;</li>
 *   <li>{@link #SECOND} — a second screen (Q07 only);</li>
 *   <li>{@link #CANCEL} — always.</li>
 * </ul>
 */
public final class QoDropZones {

    /** Zone identifiers. */
    public static final int NONE = 0;
    public static final int PROJECTION = 1;
    public static final int CLUSTER = 2;
    public static final int NAVI = 3;
    public static final int CANCEL = 4;
    public static final int SECOND = 5;

    /**
     * A singleton only in name: every field it works on is static, so all calls share one overlay
     * and one set of flags.
     */
    public static final QoDropZones INSTANCE = new QoDropZones();

    /**
     * Every change to the view and the window goes through this handler, so only the main thread
     * touches them.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static WindowManager wm;
    private static ZonesView view;
    /**
     * Set by show and read by zoneAt to turn pixels into fractions; zoneAt fills it itself if it
     * is still null.
     */
    private static Point screen;
    /** Whether the car is a Q07. */
    private static boolean q07;
    /**
     * Written by show on the caller's thread and read later by showNow and zoneAt, so a second
     * show can change the layout under an overlay that is already shown.
     */
    private static boolean hasProjection;
    private static boolean hasCluster;
    private static boolean hasNavi;
    /** Whether a second screen is present (Q07 only). */
    private static boolean hasSecond;

    private QoDropZones() { }

    /** Zone geometry on the screen, in fractions. */
    static final class Zone {
        /**
         * Fractions of screen width and height from 0 to 1; zoneAt treats left and top as
         * inclusive and right and bottom as exclusive.
         */
        final int kind;
        final float left, top, right, bottom;

        Zone(int kind, float left, float top, float right, float bottom) {
            this.kind = kind;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /** Whether the Q07 layout is in use. */
    static boolean q07Mode() {
        return q07;
    }

    /** The zones to build, from what is present — layout math only, no window. */
    static List<Zone> layout(boolean q07, boolean projection, boolean cluster, boolean navi, boolean second) {
        // On Q07 the cluster flag is ignored. Example: projection, navi and second all present
        // gives projection at x 0–0.34 over y 0–0.5, navi at x 0–0.34 over y 0.5–1, cancel at
        // 0.34–0.62 and second at 0.62–1. With only second present, cancel covers 0–0.30 and
        // second covers 0.30–1.
        List<Zone> zones = new ArrayList<>();
        if (q07) {
            // Projection/navi on the left (split in halves when both exist),
            // cancel in the middle, the second screen on the right when present.
            boolean leftHalves = projection || navi;
            // A zero left edge lets cancel start at the screen edge when there is no left column.
            float leftEnd = leftHalves ? 0.34f : 0f;
            float cancelEnd = leftHalves ? 0.62f : 0.30f;
            if (leftHalves) {
                if (projection && navi) {
                    zones.add(new Zone(PROJECTION, 0f, 0f, leftEnd, 0.5f));
                    zones.add(new Zone(NAVI, 0f, 0.5f, leftEnd, 1f));
                } else {
                    zones.add(new Zone(projection ? PROJECTION : NAVI, 0f, 0f, leftEnd, 1f));
                }
            }
            // Without a second screen, cancel stretches to the right edge instead of stopping at
            // cancelEnd.
            zones.add(new Zone(CANCEL, leftEnd, 0f, second ? cancelEnd : 1f, 1f));
            if (second) {
                zones.add(new Zone(SECOND, cancelEnd, 0f, 1f, 1f));
            }
            return zones;
        }
        // Projection wins over cluster, so both together still give one left half. With neither,
        // the left half has no zone and points there resolve to NONE.
        if (projection) {
            zones.add(new Zone(PROJECTION, 0f, 0f, 0.5f, 1f));
        } else if (cluster) {
            // Nothing projects — the instrument panel gets the half instead.
            zones.add(new Zone(CLUSTER, 0f, 0f, 0.5f, 1f));
        }
        // Cancel takes the top-right quarter.
        zones.add(new Zone(CANCEL, 0.5f, 0f, 1f, 0.5f));
        // Without navi, the bottom-right quarter also has no zone.
        if (navi) {
            zones.add(new Zone(NAVI, 0.5f, 0.5f, 1f, 1f));
        }
        return zones;
    }

    /**
     * Shows the zones on the drag that begins at ({@code x}, {@code y}).
     *
     * @return {@code false} when there is nowhere to drop — the window does
     *         not appear.
     */
    public final boolean show(Context context, int taskId, float x, float y) {
        // Each display lookup reports a negative id when that display is absent.
        Context appContext = context.getApplicationContext();
        hasProjection = QoVehicleDisplays.projectionDisplayId(appContext) >= 0;
        hasCluster = QoVehicleDisplays.clusterDisplayId(appContext) >= 0;
        q07 = QoCarModel.current(appContext) == QoCarModel.Q07;
        // The second screen is looked up only on Q07.
        hasSecond = q07 && QoSecondScreen.exists(appContext);
        boolean freeform = false;
        // Any failure in the free-form check counts as no free-form support, so the navi zone is
        // left out rather than the drag failing.
        try {
            freeform = QoWindowManager.INSTANCE.freeformSupported(appContext);
        } catch (Throwable ignored) {
        }
        hasNavi = freeform;
        // When every flag is false, only a cancel zone would exist, so nothing is shown. A Q07
        // with only a cluster still passes this check even though its layout ignores the cluster.
        if (!hasProjection && !hasCluster && !freeform && !hasSecond) {
            return false;
        }
        screen = QoGestureController.INSTANCE.screenSize(appContext);
        // A copy is captured so the posted task uses this call's value even if the static screen
        // field changes.
        final Point shown = screen;
        // Returns true as soon as the task is queued, before the window exists; a failure to add
        // it is only logged by showNow.
        main.post(() -> showNow(appContext, x, y, taskId, shown));
        return true;
    }

    /** Main thread. */
    private static void showNow(Context context, float x, float y, int taskId, Point shown) {
        // While an overlay is up, a new show adds no second one; the old view keeps the zones it
        // was built with.
        if (view != null) {
            return;
        }
        try {
            // Reads the static flags as they stand when this runs on the main thread, not when
            // show was called.
            ZonesView zones = new ZonesView(context, layout(q07, hasProjection, hasCluster, hasNavi, hasSecond));
            zones.moveTo(x, y);
            // Neither focusable nor touchable: the overlay only draws.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // addView can throw, for example without overlay permission; the catch below logs
            // that, and view and wm stay null.
            window.addView(zones, lp);
            // Set only after addView succeeds, so hide never removes a view that was never added.
            view = zones;
            wm = window;
            // Ids of zero or below skip the thumbnail, and drawThumb draws its placeholder card
            // instead.
            if (taskId > 0) {
                new Thread(() -> {
                    Bitmap thumb = null;
                    try {
                        // Asks for 22 percent of the screen in each direction, for example 422 by
                        // 158 on a 1920 by 720 screen.
                        thumb = QoTasks.INSTANCE.thumbnail(context, taskId, (int) (shown.x * 0.22f), (int) (shown.y * 0.22f));
                    } catch (Throwable ignored) {
                    }
                    if (thumb != null) {
                        Bitmap bmp = thumb;
                        // Handed back to the main thread; the null check covers a hide that ran
                        // while the thumbnail was loading.
                        main.post(() -> {
                            if (view != null) {
                                view.setThumb(bmp);
                            }
                        });
                    }
                }).start();
            }
        } catch (Throwable t) {
            // The log line joins the localized message with the exception's simple class name.
            QoDebugLog.INSTANCE.add(QoLocalization.t("drop_zones_did_not_show") + t.getClass().getSimpleName());
        }
    }

    /** The drag moved — the zone under the finger lights up. */
    public final void move(Context context, float x, float y) {
        // The hit test runs on the caller's thread; only its result and the position are posted.
        int hit = zoneAt(context, x, y);
        main.post(() -> {
            if (view != null) {
                view.moveTo(x, y);
                view.highlight(hit);
            }
        });
    }

    /** Gesture finished or cancelled. */
    public final boolean hide() {
        // Returns whether the removal was queued, not whether a view was there to remove.
        return main.post(() -> {
            ZonesView zones = view;
            if (zones == null) {
                return;
            }
            try {
                if (wm != null) {
                    wm.removeView(zones);
                }
            } catch (Throwable ignored) {
            }
            // Cleared even if removeView threw, so a later show can build a fresh overlay.
            view = null;
            wm = null;
        });
    }

    /** The zone containing the point, or {@link #NONE}. */
    public final int zoneAt(Context context, float x, float y) {
        // Falls back to asking for the screen size and caches it, so later calls skip that query.
        Point s = screen != null ? screen : QoGestureController.INSTANCE.screenSize(context);
        if (screen == null) {
            screen = s;
        }
        // For example x = 1440 on a 1920-wide screen gives 0.75, and y = 200 of 720 gives about
        // 0.28, which hits the non-Q07 cancel quarter. A point on a shared edge such as 0.5
        // belongs to the zone on its right or below, and x equal to the full width matches no
        // zone.
        float fx = x / s.x;
        float fy = y / s.y;
        for (Zone z : layout(q07, hasProjection, hasCluster, hasNavi, hasSecond)) {
            if (fx >= z.left && fx < z.right && fy >= z.top && fy < z.bottom) {
                return z.kind;
            }
        }
        return NONE;
    }

    /**
     * Draws the dim overlay, the zones and the window thumbnail.
     */
    static final class ZonesView extends View {

        /**
         * Fixed for the view's life; glow is indexed by each zone's kind.
         */
        private final List<Zone> zones;
        private final float density;
        /**
         * Theme colors are resolved once here so onDraw does no resource lookups.
         */
        private final int cBg, cS1, cS2, cLine, cText, cText2;
        private final int cAccent, cAccentTint, cAccentText, cDanger, cDangerTint, cDangerText;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused for every zone in onDraw so drawing allocates no rectangles.
         */
        private final RectF rf = new RectF();
        /**
         * Highlight strength per zone kind, from 0 to 1. The eight slots cover the kind ids 0 to
         * 5.
         */
        private final float[] glow = new float[8];

        private Bitmap thumb;
        /**
         * appear is entrance progress from 0 to 1, driven by the ticker; cx and cy are the finger
         * position in view pixels.
         */
        private float cx, cy, appear;
        private int active = NONE;

        ZonesView(Context context, List<Zone> zones) {
            super(context);
            this.zones = zones;
            density = getResources().getDisplayMetrics().density;
            cBg = context.getColor(R.color.qo_bg);
            cS1 = context.getColor(R.color.qo_surface1);
            cS2 = context.getColor(R.color.qo_surface2);
            cLine = context.getColor(R.color.qo_line);
            cText = context.getColor(R.color.qo_text);
            cText2 = context.getColor(R.color.qo_text2);
            cAccent = context.getColor(R.color.qo_accent);
            cAccentTint = context.getColor(R.color.qo_accent_tint);
            cAccentText = context.getColor(R.color.qo_accent_text);
            cDanger = context.getColor(R.color.qo_danger);
            cDangerTint = context.getColor(R.color.qo_danger_tint);
            cDangerText = context.getColor(R.color.qo_danger_text);
            edge.setStyle(Paint.Style.STROKE);
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeCap(Paint.Cap.ROUND);
            icon.setStrokeJoin(Paint.Join.ROUND);
            label.setTypeface(new Qo(context).font(700));
            label.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * The thumbnail replaces the placeholder card at its own pixel size, scaled by drawThumb.
         */
        void setThumb(Bitmap bmp) {
            thumb = bmp;
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Starts the per-frame ticker, which runs from attach until detach.
            postOnAnimation(ticker);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the ticker so it does not keep posting once the window is removed.
            removeCallbacks(ticker);
            super.onDetachedFromWindow();
        }

        /**
         * No invalidate is needed here: the ticker redraws on every frame.
         */
        void moveTo(float x, float y) {
            cx = x;
            cy = y;
        }

        void highlight(int zone) {
            active = zone;
        }

        /**
         * Blends each channel linearly with k clamped to 0–1 and drops alpha, so the result is
         * opaque. For example black and white at 0.5 give (127, 127, 127).
         */
        private static int mix(int a, int b, float k) {
            k = Math.max(0f, Math.min(1f, k));
            return Color.rgb(
                    (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * k),
                    (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * k),
                    (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k));
        }

        /**
         * The dim layer rises to alpha 120 as appear goes from 0 to 1.
         */
        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth();
            float h = getHeight();
            // The dim overlay fades in.
            fill.setColor(Color.argb((int) (appear * 120f), Color.red(cBg), Color.green(cBg), Color.blue(cBg)));
            c.drawRect(0, 0, w, h, fill);

            // Screen-edge sides get a full pad and shared sides get half, so two neighbors are a
            // full pad apart. At density 2 the pad is 24 px; a zone spanning 0–0.5 of 1920 runs
            // from 24 to 948, and its neighbor starts at 972.
            float pad = 12f * density;
            for (Zone z : zones) {
                float l = z.left * w + (z.left <= 0f ? pad : pad / 2f);
                float t = z.top * h + (z.top <= 0f ? pad : pad / 2f);
                float r = z.right * w - (z.right >= 1f ? pad : pad / 2f);
                float b = z.bottom * h - (z.bottom >= 1f ? pad : pad / 2f);
                rf.set(l, t, r, b);
                drawZone(c, z.kind, rf, glow[z.kind]);
            }
            drawThumb(c);
        }

        /**
         * On Q07 the projection zone is labelled as the head-up display, elsewhere as the cluster.
         * Unknown ids fall back to the cancel label.
         */
        private String nameOf(int zone) {
            switch (zone) {
                case PROJECTION:
                    return q07Mode() ? QoLocalization.t("hud") : QoLocalization.t("cluster");
                case NAVI: return QoLocalization.t("instead_of_the_map");
                case CLUSTER: return QoLocalization.t("cluster");
                case SECOND: return QoLocalization.t("to_2nd_screen");
                case CANCEL: return QoLocalization.t("cancel");
                default: return QoLocalization.t("cancel");
            }
        }

        /**
         * a is the zone's glow. It blends the fill from surface toward tint, the edge from line
         * toward accent and the text toward full contrast, and widens the stroke from 2 to 3.5 dp.
         * Cancel uses the danger colors and every other zone the accent colors.
         */
        private void drawZone(Canvas c, int zone, RectF r, float a) {
            boolean cancel = zone == CANCEL;
            float rad = 28f * density;
            int tint = cancel ? cDangerTint : cAccentTint;
            int accent = cancel ? cDanger : cAccent;
            fill.setColor(Color.argb(238,
                    Color.red(mix(cS1, tint, a)),
                    Color.green(mix(cS1, tint, a)),
                    Color.blue(mix(cS1, tint, a))));
            c.drawRoundRect(r, rad, rad, fill);

            edge.setStrokeWidth((2f + 1.5f * a) * density);
            edge.setColor(mix(cLine, accent, a));
            c.drawRoundRect(r, rad, rad, edge);

            int ic = mix(cText2, cancel ? cDangerText : cAccentText, a);
            // The icon is 36 percent of the zone's shorter side and sits a little above center,
            // leaving room for the label drawn 12 percent of the height above the bottom.
            float s = Math.min(r.width(), r.height()) * 0.36f;
            float iy = r.centerY() - r.height() * 0.07f;
            icon.setColor(ic);
            switch (zone) {
                case PROJECTION: if (q07Mode()) drawHudIcon(c, r.centerX(), iy, s); else drawClusterIcon(c, r.centerX(), iy, s); break;
                case NAVI: drawNaviIcon(c, r.centerX(), iy, s); break;
                case CLUSTER: drawClusterIcon(c, r.centerX(), iy, s); break;
                case SECOND: drawSecondIcon(c, r.centerX(), iy, s); break;
                default: drawCancelIcon(c, r.centerX(), iy, s); break;
            }

            label.setTextSize(26f * density);
            label.setColor(mix(cText2, cText, a));
            c.drawText(nameOf(zone), r.centerX(), r.bottom - r.height() * 0.12f, label);
        }

        // Icons.

        private void drawProjectionIcon(Canvas c, float x, float y, float s) {
            // Draws a screen on a stand, with a dot and two quarter arcs in its lower-left corner.
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(0.055f * s);
            RectF head = new RectF(x - s * 0.5f, y - s * 0.4f, x + s * 0.5f, y + s * 0.22f);
            float r = 0.09f * s;
            c.drawRoundRect(head, r, r, icon);
            // Stand.
            c.drawLine(x, head.bottom, x, head.bottom + s * 0.18f, icon);
            c.drawLine(x - s * 0.22f, head.bottom + s * 0.18f, x + s * 0.22f, head.bottom + s * 0.18f, icon);
            // Signal made of arcs.
            float ox = head.left + s * 0.16f;
            float oy = head.bottom - s * 0.14f;
            for (int i = 1; i < 3; i++) {
                float ar = s * 0.14f * i;
                c.drawArc(new RectF(ox - ar, oy - ar, ox + ar, oy + ar), -90f, 90f, false, icon);
            }
            icon.setStyle(Paint.Style.FILL);
            c.drawCircle(ox, oy, s * 0.045f, icon);
            icon.setStyle(Paint.Style.STROKE);
        }

        /**
         * Draws a trapezoid with a small panel and a line across it.
         */
        private void drawHudIcon(Canvas c, float x, float y, float s) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(0.055f * s);
            // A trapezoid — the windshield.
            Path glass = new Path();
            glass.moveTo(x - s * 0.55f, y + s * 0.38f);
            glass.lineTo(x - s * 0.36f, y - s * 0.38f);
            glass.lineTo(x + s * 0.36f, y - s * 0.38f);
            glass.lineTo(x + s * 0.55f, y + s * 0.38f);
            glass.close();
            c.drawPath(glass, icon);
            // A small panel on the glass.
            RectF panel = new RectF(x - s * 0.2f, y - s * 0.12f, x + s * 0.2f, y + s * 0.14f);
            float r = 0.05f * s;
            c.drawRoundRect(panel, r, r, icon);
            c.drawLine(x - s * 0.1f, y + s * 0.01f, x + s * 0.1f, y + s * 0.01f, icon);
        }

        /**
         * Angles run clockwise from the right, since y points down, so the arc goes from 160° to
         * 380°, that is 20°, and leaves the gap below. The seven ticks are 220/6° apart, the
         * middle one at 270°, straight up. The needle at 296.4° falls between the 270° and 306.7°
         * ticks.
         */
        private void drawClusterIcon(Canvas c, float x, float y, float s) {
            float r = s * 0.5f;
            RectF dial = new RectF(x - r, y - r, x + r, y + r);
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(s * 0.07f);
            // Arc at 220°, gap at the bottom.
            c.drawArc(dial, 160f, 220f, false, icon);
            // Ticks.
            icon.setStrokeWidth(0.045f * s);
            for (int i = 0; i <= 6; i++) {
                double ang = Math.toRadians(160f + 220f * i / 6f);
                float in = r - s * 0.14f;
                c.drawLine(x + (float) Math.cos(ang) * in, y + (float) Math.sin(ang) * in,
                        x + (float) Math.cos(ang) * r, y + (float) Math.sin(ang) * r, icon);
            }
            // Needle.
            double needle = Math.toRadians(296.4f);
            icon.setStrokeWidth(0.06f * s);
            c.drawLine(x, y, x + (float) Math.cos(needle) * r * 0.82f, y + (float) Math.sin(needle) * r * 0.82f, icon);
            icon.setStyle(Paint.Style.FILL);
            c.drawCircle(x, y, s * 0.07f, icon);
            icon.setStyle(Paint.Style.STROKE);
        }

        /**
         * Draws a framed rectangle with a four-point arrow shape inside it.
         */
        private void drawNaviIcon(Canvas c, float x, float y, float s) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(0.055f * s);
            // Map frame.
            RectF frame = new RectF(x - s * 0.5f, y - s * 0.38f, x + s * 0.5f, y + s * 0.38f);
            float r = 0.09f * s;
            c.drawRoundRect(frame, r, r, icon);
            // Arrow.
            Path arrow = new Path();
            arrow.moveTo(x + s * 0.24f, y - s * 0.2f);
            arrow.lineTo(x - s * 0.22f, y + s * 0.02f);
            arrow.lineTo(x - s * 0.01f, y + s * 0.07f);
            arrow.lineTo(x + s * 0.05f, y + s * 0.24f);
            arrow.close();
            c.drawPath(arrow, icon);
        }

        /**
         * The arrow runs from just left of the left panel's center to just right of the right
         * panel's center, and its two head strokes are each gap long.
         */
        private void drawSecondIcon(Canvas c, float x, float y, float s) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(0.055f * s);
            // Two panels joined by an arrow.
            float gap = s * 0.12f;
            RectF left = new RectF(x - gap / 2f - s * 0.62f, y - s * 0.25f, x - gap / 2f, y + s * 0.25f);
            RectF right = new RectF(x + gap / 2f, y - s * 0.25f, x + gap / 2f + s * 0.62f, y + s * 0.25f);
            float r = 0.08f * s;
            c.drawRoundRect(left, r, r, icon);
            c.drawRoundRect(right, r, r, icon);
            float fromX = left.centerX() - s * 0.1f;
            float toX = right.centerX() + s * 0.1f;
            c.drawLine(fromX, y, toX, y, icon);
            c.drawLine(toX - gap, y - gap, toX, y, icon);
            c.drawLine(toX - gap, y + gap, toX, y, icon);
        }

        /**
         * Both cross strokes end at 0.52 of the radius, inside the circle.
         */
        private void drawCancelIcon(Canvas c, float x, float y, float s) {
            icon.setStyle(Paint.Style.STROKE);
            icon.setStrokeWidth(0.06f * s);
            float r = s * 0.42f;
            c.drawCircle(x, y, r, icon);
            c.drawLine(x - r * 0.52f, y - r * 0.52f, x + r * 0.52f, y + r * 0.52f, icon);
            c.drawLine(x + r * 0.52f, y - r * 0.52f, x - r * 0.52f, y + r * 0.52f, icon);
        }

        /** The window thumbnail under the finger, semi-transparent. */
        private void drawThumb(Canvas c) {
            // The card grows from 60 to 100 percent as appear rises. A thumbnail is drawn at its
            // own size times that scale, centered on the finger, with alpha up to 240. Otherwise a
            // placeholder is drawn at 20 percent of the view width with height 0.62 of that, for
            // example 384 by 238 on a 1920-wide view. Both get the accent outline.
            float scale = 0.6f + 0.4f * appear;
            RectF dst;
            if (thumb != null) {
                float w = thumb.getWidth() * scale;
                float h = thumb.getHeight() * scale;
                dst = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
                thumbPaint.setAlpha((int) (appear * 240f));
                c.drawBitmap(thumb, new Rect(0, 0, thumb.getWidth(), thumb.getHeight()), dst, thumbPaint);
            } else {
                float w = getWidth() * 0.20f * scale;
                float h = w * 0.62f;
                dst = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
                fill.setColor(cS2);
                c.drawRoundRect(dst, 14f * density, 14f * density, fill);
            }
            edge.setStrokeWidth(3f * density);
            edge.setColor(cAccent);
            c.drawRoundRect(dst, 12f * density, 12f * density, edge);
        }

        /** Animates the entrance and the zone highlight. */
        private final Runnable ticker = new Runnable() {
            // appear rises by 0.10 per frame and reaches 1 after ten frames. Each glow closes 22
            // percent of its remaining distance per frame, for example 0, then 0.22, then about
            // 0.39 for the zone under the finger. The runnable reposts itself, so the view redraws
            // every frame while attached.
            @Override
            public void run() {
                appear = Math.min(1f, appear + 0.10f);
                for (Zone z : zones) {
                    float target = active == z.kind ? 1f : 0f;
                    glow[z.kind] += (target - glow[z.kind]) * 0.22f;
                }
                invalidate();
                postOnAnimation(this);
            }
        };
    }
}
