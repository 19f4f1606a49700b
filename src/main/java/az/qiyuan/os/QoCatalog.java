/*
 * Loads the list of installable apps from a remote JSON catalog for the current car model and
 * keeps it in one process-wide instance. ensure() serves a per-car file cache at once, then at
 * most once a minute fetches the v2 endpoint on a background thread, falling back to v1, parses
 * the JSON into immutable App objects with their Release lists, rewrites the cache and calls back.
 * Volatile fields hand the list and its state from the fetch thread to callers. Static helpers
 * compare version names and codes, load and round icons through memory and disk caches, and check
 * downloaded APKs against the catalog's size and SHA-256.
 */
package az.qiyuan.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QoCatalog {

    public static final String API_URL = "https://catalog.example/api/v1/apps";
    public static final String VERSIONED_API_URL = "https://catalog.example/api/v2/apps";
    public static final String OS_UPDATE_URL = "https://catalog.example/api/v2/os/releases/latest";
    public static final String RANDOM_AD_URL = "https://catalog.example/api/v2/ads/random";
    private static final String DEBUG_API_ROOT = "http://127.0.0.1:8081";
    /**
     * The constructor is private, so this is the only instance and all callers share one catalog
     * state.
     */
    public static final QoCatalog INSTANCE = new QoCatalog();

    /**
     * One downloadable build of an app. Null strings become empty, so callers can test them with
     * isEmpty without null checks.
     */
    public static final class Release {
        public final String version;
        public final String url;
        public final String sha256;
        public final long size;
        public final long versionCode;

        Release(String version, String url, String sha256, long size, long versionCode) {
            this.version = version == null ? "" : version;
            this.url = url == null ? "" : url;
            this.sha256 = sha256 == null ? "" : sha256;
            this.size = size;
            this.versionCode = versionCode;
        }

        String meta() {
            // Size is shown in whole megabytes, at least 1. For example, 500000 bytes gives 0.48,
            // which rounds to 0 and is raised to 1, so the result is "v1.2 · 1 MB". A size of 0
            // omits the MB part.
            return "v" + version + (size > 0
                    ? " · " + Math.max(1, Math.round(size / 1048576f)) + " MB" : "");
        }
    }

    public static final class App {
        public final String id;
        public final String name;
        public final String pkg;
        public final String type;       // по умолчанию "global"
        public final String url;        // download address
        public final String iconUrl;
        public final String sha256;
        public final String letter;
        public final String sub;
        public final String version;
        public final long size;
        public final int color;
        public final boolean keyboard;
        public final boolean grantInstaller;
        public final long versionCode;
        public final List<Release> releases;

        App(String id, String name, String pkg, String type, String url, String iconUrl, String sha256,
                String letter, String sub, String version, long size, int color,
                boolean keyboard, boolean grantInstaller) {
            // This form sets versionCode to 0 and makes a single release that mirrors the
            // top-level download fields.
            this(id, name, pkg, type, url, iconUrl, sha256, letter, sub, version, size, color,
                    keyboard, grantInstaller, 0, Collections.singletonList(
                            new Release(version, url, sha256, size, 0)));
        }

        App(String id, String name, String pkg, String type, String url, String iconUrl, String sha256,
                String letter, String sub, String version, long size, int color,
                boolean keyboard, boolean grantInstaller, List<Release> releases) {
            this(id, name, pkg, type, url, iconUrl, sha256, letter, sub, version, size, color,
                    keyboard, grantInstaller, 0, releases);
        }

        App(String id, String name, String pkg, String type, String url, String iconUrl, String sha256,
                String letter, String sub, String version, long size, int color, boolean keyboard,
                boolean grantInstaller, long versionCode, List<Release> releases) {
            this.id = id; this.name = name; this.pkg = pkg; this.type = type;
            this.url = url; this.iconUrl = iconUrl; this.sha256 = sha256; this.letter = letter;
            this.sub = sub;
            this.version = version; this.size = size; this.color = color;
            this.keyboard = keyboard; this.grantInstaller = grantInstaller;
            this.versionCode = versionCode;
            // A null or empty list is replaced by one release built from the top-level fields, so
            // releases is never empty. Otherwise the list is copied into an unmodifiable list, so
            // later changes to the caller's list don't show here.
            this.releases = releases == null || releases.isEmpty()
                    ? Collections.singletonList(new Release(version, url, sha256, size, versionCode))
                    : Collections.unmodifiableList(new ArrayList<>(releases));
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getPkg() { return pkg; }
        public String getUrl() { return url; }
        public String getAsset() { return null; }
        public String getLetter() { return letter; }
        public String getSub() { return sub; }
        public int getColor() { return color; }
        public boolean getKeyboard() { return keyboard; }
        public boolean getGrantInstaller() { return grantInstaller; }
        public String getSha256() { return sha256; }
        public String getSource() { return "url"; }

        /**
         * Returns a copy whose download fields (url, sha256, version, size, versionCode) come from
         * the chosen release. Identity, looks and the full release list are kept, so verify() on
         * the copy checks that release's size and hash.
         */
        public App forRelease(Release release) {
            return new App(id, name, pkg, type, release.url, iconUrl, release.sha256,
                    letter, sub, release.version, release.size, color, keyboard,
                    grantInstaller, release.versionCode, releases);
        }

        /**
         * This uses the same MB rounding as Release.meta, applied to the version and size this App
         * currently points at.
         */
        public String meta() {
            String s = "v" + version;
            if (size > 0) s += " · " + Math.max(1, Math.round(size / 1048576f)) + " MB";
            return s;
        }
    }

    /**
     * The list is only ever replaced as a whole, never changed in place, so a list returned by
     * getApps stays consistent.
     */
    private volatile List<App> apps = Collections.emptyList();
    private volatile int state = LOADING;
    /**
     * This is the time in ms of the last successful fetch, and 0 forces the next ensure to fetch.
     * The failure path backdates it to allow an early retry.
     */
    private volatile long lastFetch;
    /**
     * Read and written only inside synchronized(this) in ensure, so it needs no volatile.
     */
    private boolean cacheLoaded;
    /**
     * Set under the lock before a fetch thread starts and cleared by that thread, so at most one
     * fetch started by ensure runs at a time.
     */
    private volatile boolean fetching;
    /**
     * Lowercase code of the car whose catalog is in apps, or empty when no model is known. The
     * fetch thread compares against it to drop results for a car that is no longer current.
     */
    private volatile String lastCar = "";
    /**
     * Keyed by "id_sizePx", so one disk file can back several rounded sizes.
     */
    private final Map<String, Bitmap> iconMem = new ConcurrentHashMap<>();
    /**
     * Holds app ids with an icon download in flight, so there is one thread per app whatever sizes
     * are requested.
     */
    private final Set<String> iconBusy = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static final int LOADING = 0, READY = 1, FAILED = 2;
    private static final long STALE_MS = 60000;  // повторная загрузка не чаще раза в минуту
    /**
     * Sentinel meaning "not numerically comparable". Real results come from Long.compare, so they
     * can't equal Integer.MIN_VALUE.
     */
    private static final int VERSION_UNCOMPARABLE = Integer.MIN_VALUE;
    /**
     * Captures leading digit groups joined by . + _ or -, after optional whitespace. For example,
     * "2.10.3-beta" yields "2.10.3", while "v2.1" has no match.
     */
    private static final Pattern NUMERIC_VERSION =
            Pattern.compile("^\\s*(\\d+(?:[.+_-]\\d+)*)");

    private QoCatalog() {}

    public List<App> getApps() { return apps; }
    public int state() { return state; }

    // Первый вызов отдаёт кэш с диска (мгновенно); сеть проверяется только по протуханию
    public void ensure(Context ctx, Runnable onUpdated) {
        // Uses the application context because the fetch thread and file access outlive the
        // caller.
        ctx = ctx.getApplicationContext();
        QoCarModel model = QoCarModel.current(ctx);
        String carCode = model == null ? "" : model.code.toLowerCase(Locale.ROOT);
        synchronized (this) {
            // The disk cache is reloaded on the first call or after a car change. Setting
            // lastFetch to 0 makes the code below start a network refresh for that car.
            if (!cacheLoaded || !carCode.equals(lastCar)) {
                cacheLoaded = true;
                lastCar = carCode;
                lastFetch = 0;
                List<App> cached = parse(readCache(ctx, carCode));
                // With no usable cache the list is emptied, so another car's apps are never shown.
                if (cached != null) { apps = cached; state = READY; }
                else { apps = Collections.emptyList(); state = LOADING; }
            }
            // Returns without starting a thread when a fetch is running or the last success is
            // under 60 s old. onUpdated is not called in that case.
            if (fetching || System.currentTimeMillis() - lastFetch < STALE_MS) return;
            fetching = true;
        }
        final Context app = ctx;
        final String car = carCode;
        new Thread(() -> {
            try {
                String query = car.isEmpty() ? "" : "?type=" + car;
                String body;
                try {
                    // Tries v2 first. A failed request or a body that doesn't parse falls back to
                    // v1, and a v1 failure goes to the outer catch.
                    body = httpGet(apiUrl(VERSIONED_API_URL) + query);
                    if (parse(body) == null) throw new IllegalStateException("bad versioned catalog");
                } catch (Throwable ignored) {
                    body = httpGet(apiUrl(API_URL) + query);
                }
                List<App> list = parse(body);
                if (list == null) throw new IllegalStateException("bad catalog");
                // The cache is written before the car check, so a result for a car switched away
                // from is still saved under that car's own file.
                writeCache(app, car, body);
                // Машину сменили, пока шла загрузка: её каталог грузится заново
                if (car.equals(lastCar)) {
                    apps = list;
                    state = READY;
                    lastFetch = System.currentTimeMillis();
                }
            } catch (Throwable e) {
                QoAppLog.warn("Catalog", "fetch failed", e);
                // Failures only touch state for the current car. The old list and a READY state
                // are kept when anything is shown. lastFetch = now − 60000 + 5000 lets a retry
                // through after 5 s: a failure at t=100000 stores 45000, and a call at 105000 sees
                // a gap of 60000, which is not under STALE_MS.
                if (car.equals(lastCar)) {
                    if (apps.isEmpty()) state = FAILED;
                    // повтор через ~5 секунд даже при протухшем кэше
                    lastFetch = System.currentTimeMillis() - STALE_MS + 5000;
                }
            } finally {
                // Cleared in finally so an error can't block all later fetches.
                fetching = false;
            }
            // Runs after every attempt, success or failure, even when the car changed meanwhile.
            // It runs on the fetch thread, not the UI thread.
            if (onUpdated != null) onUpdated.run();
        }, "catalog-fetch").start();
    }

    /**
     * The next ensure fetches regardless of age, unless a fetch is already running. State goes
     * back to LOADING only when there is nothing to show.
     */
    public void invalidate() {
        lastFetch = 0;
        if (apps.isEmpty()) state = LOADING;
    }

    /**
     * Returns null for a null body or any exception, including one malformed entry, so the whole
     * catalog is rejected. ensure uses that null to fall back to v1 or to report failure. id, name
     * and package are required.
     */
    private static List<App> parse(String body) {
        if (body == null) return null;
        try {
            JSONArray arr = new JSONObject(body).getJSONArray("apps");
            String lang = QoLocalization.current();
            List<App> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Локализованное описание: текущий язык → en (для tr) → ru
                String sub = "";
                JSONObject desc = o.optJSONObject("description");
                if (desc != null) {
                    sub = desc.optString(lang, "");
                    if (sub.isEmpty() && "tr".equals(lang)) sub = desc.optString("en", "");
                    if (sub.isEmpty()) sub = desc.optString("ru", "");
                }
                int color;
                try {
                    // Missing or unparsable colours both become the same opaque grey.
                    color = Color.parseColor(o.optString("color", "#555555"));
                } catch (IllegalArgumentException ignored) { color = 0xFF555555; }
                String latestVersion = o.optString("version", "");
                String latestUrl = o.optString("apk_url", "");
                String latestSha = o.optString("sha256", "");
                long latestSize = o.optLong("size_bytes", 0);
                long latestCode = o.optLong("version_code", 0);
                // A "latest" object overrides the top-level fields. Its apk_url falls back to
                // "url" and then to the top-level value.
                JSONObject latest = o.optJSONObject("latest");
                if (latest != null) {
                    latestVersion = latest.optString("version", latestVersion);
                    latestUrl = latest.optString("apk_url", latest.optString("url", latestUrl));
                    latestSha = latest.optString("sha256", latestSha);
                    latestSize = latest.optLong("size_bytes", latestSize);
                    latestCode = latest.optLong("version_code", latestCode);
                }
                List<Release> releases = new ArrayList<>();
                // "versions" takes precedence over "releases". Entries that aren't objects or have
                // no URL are skipped, and size is read from size_bytes, then size.
                JSONArray versions = o.optJSONArray("versions");
                if (versions == null) versions = o.optJSONArray("releases");
                if (versions != null) {
                    for (int v = 0; v < versions.length(); v++) {
                        JSONObject release = versions.optJSONObject(v);
                        if (release == null) continue;
                        String version = release.optString("version", "");
                        String releaseUrl = release.optString("apk_url", release.optString("url", ""));
                        if (releaseUrl.isEmpty()) continue;
                        releases.add(new Release(version, releaseUrl,
                                release.optString("sha256", ""),
                                release.optLong("size_bytes", release.optLong("size", 0)),
                                release.optLong("version_code", 0)));
                    }
                }
                // With no usable entries, a single release is built from the latest fields, whose
                // URL may be empty.
                if (releases.isEmpty()) {
                    releases.add(new Release(latestVersion, latestUrl, latestSha,
                            latestSize, latestCode));
                }
                // The App's own download fields come from the latest values, not from the first
                // release. The letter default is taken from the raw name even when "letter" is
                // present, so an empty name throws and the whole parse returns null.
                list.add(new App(
                        o.getString("id"),
                        QoLocalization.fromRussian(o.getString("name")),
                        o.getString("package"),
                        o.optString("type", "global"),
                        latestUrl,
                        o.optString("icon_url", ""),
                        latestSha,
                        o.optString("letter", o.getString("name").substring(0, 1)),
                        sub,
                        latestVersion, latestSize, color,
                        o.optBoolean("keyboard", false),
                        o.optBoolean("grant_installer", false),
                        latestCode,
                        releases));
            }
            return list;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * True only when both names compare numerically and the installed one is lower. For example,
     * "1.9" against "1.10" compares 9 with 10 and returns true.
     */
    public static boolean isNewerVersion(String installed, String catalog) {
        int compare = compareVersionNames(installed, catalog);
        return compare != VERSION_UNCOMPARABLE && compare < 0;
    }

    /**
     * Compares part by part as numbers, treating missing trailing parts as 0, so "1.2" equals
     * "1.2.0". Returns the sentinel for null or blank input, for no leading digits, or for a part
     * too large for a long.
     */
    public static int compareVersionNames(String left, String right) {
        if (left == null || right == null || left.trim().isEmpty() || right.trim().isEmpty()) {
            return VERSION_UNCOMPARABLE;
        }
        Matcher leftMatch = NUMERIC_VERSION.matcher(left);
        Matcher rightMatch = NUMERIC_VERSION.matcher(right);
        if (!leftMatch.find() || !rightMatch.find()) return VERSION_UNCOMPARABLE;
        // The regex group never ends with a separator, so every part holds only digits.
        String[] leftParts = leftMatch.group(1).split("[.+_-]", -1);
        String[] rightParts = rightMatch.group(1).split("[.+_-]", -1);
        int count = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < count; i++) {
            String leftPart = i < leftParts.length ? leftParts[i] : "0";
            String rightPart = i < rightParts.length ? rightParts[i] : "0";
            if (!leftPart.matches("\\d+") || !rightPart.matches("\\d+")) {
                return VERSION_UNCOMPARABLE;
            }
            int result;
            try {
                result = Long.compare(Long.parseLong(leftPart), Long.parseLong(rightPart));
            } catch (NumberFormatException tooLarge) {
                return VERSION_UNCOMPARABLE;
            }
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Returns a localization key, or null when the installed build is older or can't be judged.
     * Names win over codes: "2.0" against "1.9" gives "newer_version_installed" whatever the codes
     * are.
     */
    public static String installedVersionStatusKey(long installedCode, long catalogCode,
            String installedName, String catalogName) {
        int comparison = compareVersionNames(installedName, catalogName);
        if (comparison != VERSION_UNCOMPARABLE) {
            if (comparison == 0) return "latest_version_installed";
            if (comparison > 0) return "newer_version_installed";
            return null;
        }

        // Names contain no parseable numeric version and cannot be compared safely.
        // The integer version codes are compared instead.
        if (installedCode <= 0 || catalogCode <= 0) return null;
        if (installedCode == catalogCode) return "latest_version_installed";
        if (installedCode > catalogCode) return "newer_version_installed";
        return null;
    }

    /**
     * Uses the same precedence as installedVersionStatusKey. A code of 0 or below counts as
     * unknown and gives false.
     */
    public static boolean isNewerVersion(long installedCode, long catalogCode,
            String installedName, String catalogName) {
        int comparison = compareVersionNames(installedName, catalogName);
        if (comparison != VERSION_UNCOMPARABLE) return comparison < 0;
        return installedCode > 0 && catalogCode > 0 && catalogCode > installedCode;
    }

    /** The system property qiyuan.api.root (e.g. http://localhost:8080) points the catalog, OS release and ad URLs at another server. */
    static String apiUrl(String address) {
        String root = System.getProperty("qiyuan.api.root", "");
        return root.isEmpty() ? address : root + address.substring(address.indexOf('/', address.indexOf("//") + 2));
    }

    /**
     * Any non-2xx status throws, which triggers ensure's fallback or failure path. The body is
     * decoded as UTF-8, and the connection is closed in finally.
     */
    private static String httpGet(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + c.getResponseCode());
            }
            return new String(readAll(c.getInputStream()), "UTF-8");
        } finally { c.disconnect(); }
    }

    /**
     * Reads to the end and closes the given stream, which is why callers pass freshly opened
     * streams.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = s.read(b)) != -1) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * One file per car, "catalog_all.json" when no car code is known, so switching cars doesn't
     * overwrite another car's cache.
     */
    private static File cacheFile(Context ctx, String carCode) {
        String suffix = carCode.isEmpty() ? "all" : carCode;
        return new File(ctx.getFilesDir(), "catalog_" + suffix + ".json");
    }

    /**
     * Returns null when the file is absent or unreadable. parse(null) is also null, so ensure
     * treats both as "no cache".
     */
    private static String readCache(Context ctx, String carCode) {
        try {
            File f = cacheFile(ctx, carCode);
            if (f.isFile()) return new String(readAll(new FileInputStream(f)), "UTF-8");
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Overwrites the whole file. Errors are swallowed, so the previous cache file may remain in
     * place.
     */
    private static void writeCache(Context ctx, String carCode, String body) {
        try (FileOutputStream out = new FileOutputStream(cacheFile(ctx, carCode))) {
            out.write(body.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }

    // Иконка закруглённым квадратом; null пока грузится в фоне
    public Bitmap icon(Context ctx, App app, int sizePx, Runnable onLoaded) {
        // With no icon URL nothing is downloaded and the caller always gets null.
        if (app.iconUrl.isEmpty()) return null;
        String key = app.id + "_" + sizePx;
        Bitmap mem = iconMem.get(key);
        if (mem != null) return mem;
        ctx = ctx.getApplicationContext();
        final Context c = ctx;
        // The name includes the URL's hash, so a changed icon URL is saved and read as a new file.
        File cached = new File(c.getFilesDir(), "icon_" + app.id + "_" + Integer.toHexString(app.iconUrl.hashCode()) + ".png");
        // app.id comes from the catalog and goes into the file name. A name that resolves outside
        // the files directory gives null, with no read or write.
        if (!isInside(c.getFilesDir(), cached)) return null;
        if (cached.isFile()) {
            // decodeFile returns null for a missing or unreadable image, which falls through to a
            // fresh download.
            Bitmap b = BitmapFactory.decodeFile(cached.getPath());
            if (b != null) {
                Bitmap r = round(b, sizePx);
                iconMem.put(key, r);
                return r;
            }
        }
        // add is false while this app's download is running, so other sizes requested meanwhile
        // start no thread, and only the first caller's onLoaded runs.
        if (iconBusy.add(app.id)) {
            new Thread(() -> {
                try {
                    byte[] raw = readAllUrl(app.iconUrl);
                    try (FileOutputStream out = new FileOutputStream(cached)) { out.write(raw); }
                    // Runs on the download thread once the file is saved. A later icon() call then
                    // decodes it from disk and fills iconMem.
                    if (onLoaded != null) onLoaded.run();
                } catch (Throwable e) {
                    QoAppLog.warn("Catalog", "icon fetch failed for " + app.iconUrl, e);
                } finally {
                    iconBusy.remove(app.id);
                }
            }, "icon-fetch").start();
        }
        return null;
    }

    /**
     * Appending the separator stops "/files2" from counting as inside "/files", and excludes the
     * base itself. An IO error counts as outside.
     */
    private static boolean isInside(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            return f.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static byte[] readAllUrl(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + c.getResponseCode());
            }
            return readAll(c.getInputStream());
        } finally { c.disconnect(); }
    }

    /**
     * Stretches the source to a square, ignoring aspect ratio, with corners at 29% of the size:
     * 100 px gives a 29 px radius. The rounded rectangle is drawn first as a mask, then SRC_IN
     * keeps icon pixels only inside it.
     */
    private static Bitmap round(Bitmap src, int sizePx) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        cv.drawRoundRect(new RectF(0, 0, sizePx, sizePx), sizePx * 0.29f, sizePx * 0.29f, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cv.drawBitmap(src, null, new RectF(0, 0, sizePx, sizePx), p);
        return out;
    }

    // Проверка скачанного APK: размер из каталога и SHA-256
    public static void verify(File f, App app) throws Exception {
        // The cheap size check runs first, and a size of 0 skips it. A mismatch deletes the file
        // and throws a localized message.
        if (app.size > 0 && f.length() != app.size) {
            f.delete();
            throw new IllegalStateException(QoLocalization.t("file_is_corrupted_checksum_mismatch"));
        }
        // The hash is checked only for a 64-character value, the length of a hex SHA-256;
        // otherwise only the size check applies.
        if (app.sha256 == null || app.sha256.length() != 64) return;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) != -1) md.update(b, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Builds lowercase hex, so the case-insensitive comparison accepts catalog hashes in
        // either case.
        for (byte x : md.digest()) hex.append(String.format("%02x", x));
        if (!hex.toString().equalsIgnoreCase(app.sha256)) {
            f.delete();
            throw new IllegalStateException(QoLocalization.t("file_is_corrupted_checksum_mismatch"));
        }
    }
}
