package az.qiyuan.os;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single-language UI: a flat string table for the one chosen language.
 * Translations live in {@code assets/i18n/<lang>.json}, keyed by a stable id;
 * the language defaults to Azerbaijani and the choice is stored as {@code app_lang}.
 */
public final class QoLocalization {
    private QoLocalization() { }

    public static final String AZ = "az";
    public static final String RU = "ru";
    public static final String EN = "en";
    public static final String TR = "tr";
    /** Supported language codes. */
    public static final String[] CODES = {AZ, RU, EN, TR};
    public static final String PREF_KEY = "app_lang";

    /**
     * Starts as Russian until init runs; init replaces it with the stored choice, or Azerbaijani
     * when nothing is stored.
     */
    private static volatile String lang = RU;
    // The string table for the current language, plus the Russian table for the fallback chain.
    private static volatile Map<String, String> table;
    private static volatile Map<String, String> russianByKey;
    // Reverse map: Russian text → key.
    private static volatile Map<String, String> keyByRussian;

    /** Each language's name in that language. */
    public static String nativeName(String code) {
        if (AZ.equals(code)) return "Az\u0259rbaycanca";
        if (EN.equals(code)) return "English";
        if (TR.equals(code)) return "T\u00fcrk\u00e7e";
        return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
    }

    /** Load the current-language table from assets. */
    public static void init(Context c) {
        // An unknown stored code normalizes to Russian, not to the Azerbaijani default, which only
        // applies when no value exists.
        String saved = QoPrefs.INSTANCE.getString(c, PREF_KEY);
        lang = (saved == null) ? AZ : normalize(saved);
        russianByKey = readTable(c, RU);
        Map<String, String> rev = new HashMap<>();
        // Duplicate Russian texts collapse here: the last key iterated wins, so fromRussian may
        // map two keys' text to one of them.
        for (Map.Entry<String, String> e : russianByKey.entrySet()) rev.put(e.getValue(), e.getKey());
        keyByRussian = rev;
        // Russian reuses the already-loaded map so both lookups in t share one table.
        table = RU.equals(lang) ? russianByKey : readTable(c, lang);
    }

    /** True when no valid language code has been stored yet. */
    public static boolean isUnset(Context c) {
        String stored = QoPrefs.INSTANCE.getString(c, PREF_KEY);
        // A stored value that normalize would rewrite, such as an unsupported code, counts as
        // unset so the picker is shown again.
        return stored == null || !normalize(stored).equals(stored);
    }

    public static String current() { return lang; }

    /** Persist a language choice. */
    public static void save(Context c, String code) {
        // commit writes synchronously, so the value is on disk before a following restart kills
        // the process.
        c.getSharedPreferences("qiyuan_os", Context.MODE_PRIVATE).edit().putString(PREF_KEY, normalize(code)).commit();
    }

    /**
     * Any unrecognized or null code maps to Russian.
     */
    private static String normalize(String c) {
        if (AZ.equals(c)) return AZ;
        if (EN.equals(c)) return EN;
        if (TR.equals(c)) return TR;
        return RU;
    }

    public static int flagRes(String lang) {
        if (AZ.equals(lang)) return R.drawable.flag_az;
        if (EN.equals(lang)) return R.drawable.flag_gb;
        if (TR.equals(lang)) return R.drawable.flag_tr;
        return R.drawable.flag_ru;
    }

    /** Relaunch the main activity and kill the process so every view rebuilds; optionally reopen {@code screen}. */
    public static void restart(Context c, String screen) {
        Intent i = new Intent(c, QoMainActivity.class);
        if (screen != null) i.putExtra("screen", screen);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(i);
        // Killing the process drops the static tables, so the next launch re-runs init with the
        // saved language.
        android.os.Process.killProcess(android.os.Process.myPid()); // full restart so locale changes apply
    }

    private static Map<String, String> readTable(Context c, String code) {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = c.getApplicationContext().getAssets().open("i18n/" + code + ".json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Reads until read returns 0 or -1, since a file asset has no other end marker here.
            for (int r; (r = in.read(chunk)) > 0; ) buf.write(chunk, 0, r);
            JSONObject o = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); out.put(k, o.getString(k)); }
        } catch (Throwable ignored) { }
        return out;
    }

    /** Look up a translated string for a stable key. Falls back to the Russian table, then to the key itself. */
    public static String t(String key) {
        Map<String, String> t = table;
        // Lookup order: current language, then Russian, then the key text itself, so a missing
        // entry never returns null.
        if (t != null) { String v = t.get(key); if (v != null) return v; }
        Map<String, String> ru = russianByKey;
        String v = ru == null ? null : ru.get(key);
        return v == null ? key : v;
    }

    /** Resolve a source Russian text to the current language. */
    public static String fromRussian(String ru) {
        Map<String, String> r = keyByRussian;
        String key = r == null ? null : r.get(ru);
        // Text with no Russian entry is returned unchanged.
        return key == null ? ru : t(key);
    }

    /** Formats the translation of {@code key} with {@code args}. */
    public static String f(String key, Object... args) {
        // Throws if the translated pattern's specifiers do not match args.
        return String.format(t(key), args);
    }
}
