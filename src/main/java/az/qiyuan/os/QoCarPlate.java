package az.qiyuan.os;

import android.content.Context;

import java.util.Locale;

/** The owner's license plate text and its country, stored in prefs. */
public final class QoCarPlate {

    /** Pref key for the plate text. */
    public static final String PREF_KEY = "plate_number";
    /** Pref key for the ISO 3166-1 alpha-2 country code. */
    public static final String COUNTRY_KEY = "plate_country";

    /** Longest accepted plate text. */
    public static final int MAX_LENGTH = 20;

    private QoCarPlate() {}

    /** The saved plate text, or null when not set yet. */
    public static String get(Context c) {
        String v = QoPrefs.INSTANCE.getString(c, PREF_KEY);
        if (v == null) return null;
        // Surrounding whitespace is dropped on read too, and a blank stored value counts as unset.
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /** The saved plate country (lower-case ISO alpha-2), defaulting to az. */
    public static String country(Context c) {
        String v = QoPrefs.INSTANCE.getString(c, COUNTRY_KEY);
        // Any stored value that is not exactly two characters falls back to "az".
        return (v != null && v.length() == 2) ? v : "az";
    }

    public static void saveCountry(Context c, String iso2) {
        // Stored in lower case under Locale.ROOT, so the result does not depend on the device
        // locale. A null iso2 throws.
        QoPrefs.INSTANCE.setString(c, COUNTRY_KEY, iso2.toLowerCase(Locale.ROOT));
    }

    public static void save(Context c, String plate) {
        String p = plate == null ? "" : plate.trim();
        // Null or blank input clears the key instead of saving an empty string.
        if (p.isEmpty()) {
            QoPrefs.INSTANCE.clear(c, PREF_KEY);
            return;
        }
        // Longer text is cut to the first 20 characters after trimming.
        if (p.length() > MAX_LENGTH) p = p.substring(0, MAX_LENGTH);
        QoPrefs.INSTANCE.setString(c, PREF_KEY, p);
    }
}
