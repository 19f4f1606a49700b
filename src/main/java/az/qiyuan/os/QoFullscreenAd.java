/*
 * Fetches a fullscreen ad from the server and shows it in an application overlay window above the
 * current activity, skipping the fetch when today's date is already recorded as shown. maybeShow
 * claims the checking flag under LOCK, then loads the ad JSON and its image on a background thread
 * and posts the result back to the main thread. There, show builds the overlay only if both the ad
 * and the image arrived and the activity still has window focus. The static overlay,
 * windowManager, countdown and showing fields are the state that show and hide share, and both run
 * on the main thread. A one-second countdown reveals the close button after fifteen ticks, and
 * tapping the image or the close button calls hide.
 */
package az.qiyuan.os;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

import org.json.JSONObject;

final class QoFullscreenAd {
    /**
     * Stores the ISO date string from LocalDate.toString of the last successful show, such as
     * 2024-05-01 in form, and it is compared by plain string equality.
     */
    private static final String PREF_LAST_SHOWN = "fullscreen_ad_last_shown_date";
    /**
     * Divided by 1000 in show to get 15 countdown ticks, which matches the literal 15 in the
     * timer's first text.
     */
    private static final long CLOSE_DELAY_MS = 15000L;
    /**
     * Every UI step, the result callback and each countdown tick run through this main-looper
     * handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards the check and set of checking together with showing, so two overlapping maybeShow
     * calls cannot both start a fetch.
     */
    private static final Object LOCK = new Object();

    /**
     * Stays true from the claim in maybeShow until the posted main-thread callback clears it,
     * whether or not the fetch succeeded.
     */
    private static volatile boolean checking;
    private static volatile boolean showing;
    /**
     * Set together with windowManager only after addView succeeds, and hide reads both to remove
     * the window.
     */
    private static FrameLayout overlay;
    private static WindowManager windowManager;
    /**
     * Holds the pending tick runnable so hide can cancel it before the overlay goes away.
     */
    private static Runnable countdown;

    private QoFullscreenAd() {
    }

    /**
     * Readable from any thread because showing is volatile.
     */
    static boolean isShowing() {
        return showing;
    }

    /**
     * Returns early for a finishing or destroyed activity and for a date already shown, and these
     * checks run before any thread is started.
     */
    static void maybeShow(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        final String today = LocalDate.now().toString();
        SharedPreferences preferences = QoPrefs.INSTANCE.get(appContext);
        // The empty default never equals a real date, so a first run always goes on to fetch.
        if (today.equals(preferences.getString(PREF_LAST_SHOWN, ""))) {
            return;
        }
        synchronized (LOCK) {
            if (checking || showing) return;
            checking = true;
        }
        // Network work runs off the main thread, and every Throwable is caught so the main-thread
        // callback always runs and resets checking.
        new Thread(() -> {
            Ad ad = null;
            Bitmap image = null;
            try {
                ad = requestAd();
                if (ad != null) image = requestImage(ad.imageUrl);
            } catch (Throwable error) {
                QoAppLog.warn("Ads", "ad request failed", error);
            }
            final Ad finalAd = ad;
            final Bitmap finalImage = image;
            MAIN.post(() -> {
                // Clearing checking first lets a later maybeShow retry after a failed or skipped
                // fetch.
                synchronized (LOCK) { checking = false; }
                // hasWindowFocus means an activity that moved to the background or lost focus
                // while the fetch ran gets no ad.
                if (finalAd != null && finalImage != null && !activity.isFinishing() &&
                    !activity.isDestroyed() && activity.hasWindowFocus()) {
                    show(appContext, finalAd, finalImage, today);
                }
            });
        }, "qiyuan-ad-fetch").start();
    }

    private static Ad requestAd() throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(QoCatalog.apiUrl("https://api.example/api/v2/ads/random")).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A 404 or 204 means no ad is available and returns null without a log entry; any
            // other non-2xx status throws and is logged by maybeShow.
            if (status == 404 || status == 204) return null;
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
                JSONObject json = new JSONObject(output.toString("UTF-8"));
                // The ad may be wrapped in an "ad" object
                if (json.has("ad") && json.optJSONObject("ad") != null) json = json.getJSONObject("ad");
                // Missing fields default to empty and must still pass isHttpUrl, otherwise the
                // whole ad is rejected.
                String imageUrl = json.optString("image_url", "");
                String linkUrl = json.optString("link_url", "");
                if (!isHttpUrl(imageUrl) || !isHttpUrl(linkUrl)) throw new IllegalStateException("invalid ad URLs");
                return new Ad(imageUrl, linkUrl);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Follows redirects for the image, and a body that BitmapFactory cannot decode comes back as
     * null and is turned into an exception.
     */
    private static Bitmap requestImage(String imageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IllegalStateException("ad image HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) throw new IllegalStateException("invalid ad image");
                return bitmap;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts only the http and https schemes, ignoring case, so HTTPS passes while ftp or a
     * string without a scheme fails; parse errors count as false.
     */
    private static boolean isHttpUrl(String value) {
        try {
            String scheme = Uri.parse(value).getScheme();
            return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The showing guard stops a second overlay from stacking if another callback arrives while one
     * is up.
     */
    private static void show(Context context, Ad ad, Bitmap image, String today) {
        if (showing) return;
        AdFrame root = new AdFrame(context);
        root.setBackgroundColor(Color.BLACK);
        root.setFocusableInTouchMode(true);
        ImageView adImage = new ImageView(context);
        adImage.setImageBitmap(image);
        adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        adImage.setContentDescription(QoLocalization.t("ad_open_link"));
        adImage.setClickable(true);
        adImage.setOnClickListener(view -> openLink(context, ad.linkUrl));
        // A tap counts as a click only if the finger stays within the touch slop
        float[] pressX = new float[1], pressY = new float[1]; boolean[] cancelled = new boolean[1];
        float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Every event is consumed, so the click listener fires only through performClick on
        // ACTION_UP when the press was not cancelled. With a slop of 16 px, a move of 10 and 12
        // gives 244, which is not over 256 and still counts as a tap; a move of 12 and 12 gives
        // 288 and cancels it.
        adImage.setOnTouchListener((view, event) -> { switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: pressX[0] = event.getX(); pressY[0] = event.getY(); cancelled[0] = false; return true; case MotionEvent.ACTION_MOVE: float x = event.getX() - pressX[0]; float y = event.getY() - pressY[0]; if (x * x + y * y > touchSlop * touchSlop) cancelled[0] = true; return true; case MotionEvent.ACTION_UP: if (!cancelled[0]) view.performClick(); return true; case MotionEvent.ACTION_CANCEL: cancelled[0] = true; return true; default: return true; } });
        root.addView(adImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        TextView timer = new TextView(context);
        // Shows 15 at once, and the first tick a second later shows 14.
        timer.setText(QoLocalization.f("ad_skip_in_seconds", 15));
        timer.setTextColor(Color.WHITE);
        timer.setTextSize(18.0F);
        timer.setGravity(Gravity.CENTER);
        timer.setIncludeFontPadding(false);
        timer.setSingleLine(true);
        int timerHorizontalPadding = dp(context, 18), timerVerticalPadding = dp(context, 12);
        timer.setPadding(timerHorizontalPadding, timerVerticalPadding, timerHorizontalPadding, timerVerticalPadding);
        GradientDrawable timerBackground = new GradientDrawable();
        timerBackground.setShape(GradientDrawable.RECTANGLE);
        timerBackground.setCornerRadius(dp(context, 18));
        timerBackground.setColor(0xCC151A22);
        timerBackground.setStroke(dp(context, 1), 0xCCFFFFFF);
        timer.setBackground(timerBackground);
        FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            dp(context, 56), Gravity.TOP | Gravity.RIGHT);
        int margin = dp(context, 28);
        timerParams.setMargins(margin, margin, margin, margin);
        root.addView(timer, timerParams);
        FrameLayout closeButton = new FrameLayout(context);
        closeButton.setContentDescription(QoLocalization.t("ad_close"));
        // Stays hidden until the countdown reaches zero, so the ad cannot be closed early.
        closeButton.setVisibility(View.GONE);
        GradientDrawable closeBackground = new GradientDrawable();
        closeBackground.setShape(GradientDrawable.OVAL); closeBackground.setColor(0xCC151A22);
        closeBackground.setStroke(dp(context, 2), 0xCCFFFFFF); closeButton.setBackground(closeBackground);
        closeButton.setClickable(true); closeButton.setFocusable(true);
        closeButton.setOnClickListener(view -> hide());
        ImageView closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.ic_qo_close);
        closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.addView(closeIcon, new FrameLayout.LayoutParams(dp(context, 30), dp(context, 30), Gravity.CENTER));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(context, 72), dp(context, 72),
            Gravity.TOP | Gravity.RIGHT);
        closeParams.setMargins(margin, margin, margin, margin);
        root.addView(closeButton, closeParams);
        // Hides the status and navigation bars, and sticky immersive mode lets a swipe reveal them
        // briefly.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Adding this window type needs the draw-over-other-apps permission; if addView fails, the
        // catch below logs it and nothing else changes.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setTitle("Qiyuan fullscreen ad");
        try {
            manager.addView(root, params);
            root.requestFocus();
            // State and the shown date are written only after addView succeeds, so a failed
            // attempt can be retried on the same day.
            overlay = root; windowManager = manager; showing = true;
            QoPrefs.INSTANCE.get(context).edit().putString(PREF_LAST_SHOWN, today).apply();
        } catch (Throwable error) {
            showing = false;
            QoAppLog.warn("Ads", "fullscreen overlay could not be shown", error);
            return;
        }
        // Kept in a one-element array so the anonymous runnable can decrement it.
        int[] remaining = { (int) (CLOSE_DELAY_MS / 1_000L) };
        countdown = new Runnable() {
            @Override public void run() {
                // A tick left from an overlay that was already hidden or replaced stops here
                // without touching views.
                if (!showing || overlay != root) return;
                remaining[0]--;
                if (remaining[0] <= 0) {
                    // Swaps the timer for the close button and stops rescheduling, so no further
                    // ticks are queued.
                    timer.setVisibility(View.GONE); closeButton.setVisibility(View.VISIBLE); return;
                }
                timer.setText(QoLocalization.f("ad_skip_in_seconds", remaining[0]));
                MAIN.postDelayed(this, 1_000L);
            }
        };
        MAIN.postDelayed(countdown, 1_000L);
    }

    /**
     * Hides the overlay first so it does not cover the browser, and NEW_TASK is required because
     * the context is the application context, not an activity.
     */
    private static void openLink(Context context, String link) {
        hide();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable error) {
            QoAppLog.warn("Ads", "could not open ad link in the default browser", error);
        }
    }

    /**
     * Calling hide twice does no harm, because the second call finds overlay and windowManager
     * null and returns after clearing the flags.
     */
    private static void hide() {
        MAIN.removeCallbacks(countdown); countdown = null;
        FrameLayout view = overlay; WindowManager manager = windowManager;
        overlay = null; windowManager = null; showing = false;
        if (view == null || manager == null) return;
        try { manager.removeView(view); } catch (Throwable error) {
            QoAppLog.warn("Ads", "fullscreen overlay could not be removed", error);
        }
    }

    /**
     * Converts dp to pixels with rounding; at a density of 2.75, 18 dp becomes 49.5 and rounds to
     * 50.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the two URLs, which requestAd has already checked with isHttpUrl.
     */
    private static final class Ad {
        final String imageUrl;
        final String linkUrl;
        Ad(String imageUrl, String linkUrl) { this.imageUrl = imageUrl; this.linkUrl = linkUrl; }
    }

    /**
     * Root view of the overlay, made focusable so it receives key events.
     */
    private static final class AdFrame extends FrameLayout {
        AdFrame(Context context) { super(context); }

        // Back and Escape cannot dismiss the ad
        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            // Returning true consumes the event, so it never reaches the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                return true;
            }
            // All other keys pass through to the usual FrameLayout dispatch.
            return super.dispatchKeyEvent(event);
        }
    }
}
