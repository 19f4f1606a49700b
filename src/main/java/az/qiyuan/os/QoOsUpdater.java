/*
 * Tracks one OS update at a time through static state that the settings screen reads. check()
 * fetches release metadata on a worker thread and posts the result to the main thread. install()
 * takes the remembered release, wraps it as a one-release catalog entry and hands it to the
 * catalog installer, which reports progress text and a final result. A new check or install is
 * refused while busy is set, and a release only counts as an update when its version code is above
 * 5. status() turns the shared state into display text, and refresh() redraws the screen after
 * each change.
 */
package az.qiyuan.os;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import kotlin.Unit;

import org.json.JSONObject;

/** Checks the OS release metadata and installs updates through the catalog app installer. */
final class QoOsUpdater {
    /**
     * Handler on the main looper, so results produced on worker threads are applied to the shared
     * state from the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean busy;
    /**
     * Localization key for the current state; status() formats only "os_update_available" with the
     * release version, and every other key is shown as plain text.
     */
    private static volatile String statusKey = "os_update_not_checked";
    /**
     * Installer progress text; while it is non-null it replaces the status key in status().
     */
    private static volatile String progressText;
    private static volatile Release latest;
    private QoOsUpdater() {}

    static String status() {
        // Progress text wins, so during an install the screen shows the installer's latest message
        // rather than the status key.
        if (progressText != null) return progressText;
        return "os_update_available".equals(statusKey) && latest != null
                ? QoLocalization.f(statusKey, latest.version)
                : QoLocalization.t(statusKey);
    }

    static boolean isBusy() { return busy; }
    /**
     * The update bound of 5 here matches the one check() uses when it picks "os_update_available",
     * so the install button and the status agree.
     */
    static boolean canInstall() { return latest != null && latest.versionCode > 5L && !busy; }

    static void check(QoMainActivity activity) {
        if (busy) return;
        // Clearing latest first makes canInstall() false for the whole check, and the refresh
        // shows the "checking" state at once.
        busy = true; latest = null; progressText = null; statusKey = "os_update_checking"; refresh(activity);
        new Thread(() -> { Release result = null; String resultKey;
            // A null result (HTTP 404) and a release with version code 5 or lower both end as
            // "os_update_up_to_date"; any exception becomes "os_update_failed".
            try { result = requestLatest(); resultKey = result != null && result.versionCode > 5L
                    ? "os_update_available" : "os_up_to_date"; }
            catch (Throwable error) { QoAppLog.warn("OS update", "check failed", error); resultKey = "os_update_failed"; }
            final Release finalResult = result; final String finalKey = resultKey;
            // State is written back on the main thread, and busy is cleared before the refresh so
            // the redrawn screen allows a new action.
            MAIN.post(() -> { latest = finalResult; statusKey = finalKey; busy = false; refresh(activity); }); },
                "os-update-check").start();
    }

    private static Release requestLatest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(QoCatalog.apiUrl(
                "https://os-updates.example/api/v2/os/releases/latest")).openConnection();
        try { connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // A 404 means no release is published, which the caller treats as up to date rather
            // than a failure.
            int code = connection.getResponseCode(); if (code == 404) return null;
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            String body; try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count); body = output.toString("UTF-8"); }
            // Accepts both a bare release object and one wrapped as {"release": {...}}; the
            // wrapper is unwrapped only when "release" holds an object.
            JSONObject object = new JSONObject(body); if (object.has("release") && object.optJSONObject("release") != null) object = object.getJSONObject("release");
            String version = object.optString("version", "");
            // "apk_url" is preferred, with "url" as the fallback; if both are missing the empty
            // string fails validation below.
            long versionCode = object.optLong("version_code", 0); String url = object.optString("apk_url", object.optString("url", ""));
            String sha256 = object.optString("sha256", ""); long size = object.optLong("size_bytes", 0);
            // Any missing or malformed field throws, so check() reports failure; a SHA-256 hex
            // digest is exactly 64 characters long.
            if (version.isEmpty() || versionCode <= 0 || url.isEmpty() || sha256.length() != 64 || size <= 0)
                throw new IllegalStateException("invalid OS release metadata");
            return new Release(version, versionCode, url, sha256, size);
        } finally { connection.disconnect(); }
    }

    static void install(QoMainActivity activity) {
        // latest is read once into a local, so a later change to the field cannot affect this
        // install.
        Release release = latest; if (release == null || release.versionCode <= 5L || busy) return;
        busy = true; progressText = QoLocalization.t("os_update_installing"); refresh(activity);
        // The catalog entry uses the running app's own package name, so the installer handles the
        // release as a package for this app, with a single release built from the same fields.
        QoCatalog.App app = new QoCatalog.App("qiyuan-os", "Qiyuan OS", activity.getPackageName(), "global",
                release.url, "", release.sha256, "Q", "", release.version, release.size, 0xff3b82f7,
                false, false, release.versionCode, Collections.singletonList(new QoCatalog.Release(release.version,
                        release.url, release.sha256, release.size, release.versionCode)));
        // Progress callbacks may arrive off the main thread, so each one is posted to MAIN before
        // it touches progressText.
        new Thread(() -> QoInstaller.installCatalogApp(app, text -> { MAIN.post(() -> { progressText = text; refresh(activity); }); return Unit.INSTANCE; },
                activity, (ok, message) -> { busy = false; latest = null;
                    if (Boolean.TRUE.equals(ok)) { statusKey = "os_update_installing"; progressText = null; }
                    else { QoAppLog.warn("OS update", "install failed: " + message); statusKey = "os_update_failed"; progressText = null; }
                    refresh(activity); return Unit.INSTANCE; }), "os-update-install").start();
    }

    private static void refresh(QoMainActivity activity) {
        // Redraws only when the settings screen is showing; on any other screen the new state is
        // picked up the next time settings is built.
        if (activity != null && "settings".equals(activity.currentScreen())) activity.runOnUiThread(() -> activity.showScreen("settings"));
    }

    /**
     * Immutable release fields read from the metadata response; a copy is held in latest between a
     * check and an install.
     */
    private static final class Release {
        final String version, url, sha256; final long versionCode, size;
        Release(String version, long versionCode, String url, String sha256, long size) {
            this.version = version; this.versionCode = versionCode; this.url = url; this.sha256 = sha256; this.size = size; }
    }
}
