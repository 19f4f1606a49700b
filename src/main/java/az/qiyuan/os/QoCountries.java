/*
 * Provides the countries offered in the UI. A country is included only if a flag image exists in
 * the "flags" assets and its code is a two-letter ISO country. The codes are sorted by their name
 * in the interface language, with the default country first. Flag bitmaps are decoded once and
 * cached.
 */
package az.qiyuan.os;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class QoCountries {
    private static final Map<String, Bitmap> cache = new HashMap<>();
    private static List<String> codes;
    public static final String DEFAULT = "az";
    private QoCountries() {}


    /**
     * Computed lazily on first call and kept for the process lifetime. If listing the assets
     * fails, an empty list is stored and never rebuilt.
     */
    private static synchronized List<String> codes(Context context) {
        if (codes == null) {
            Set<String> iso = new HashSet<>();
            for (String code : Locale.getISOCountries())
                iso.add(code.toLowerCase(Locale.ROOT));
            List<String> ready = new ArrayList<>();
            try {
                String[] files = context.getAssets().list("flags");
                if (files != null) {
                    for (String file : files) {
                        // Drops a four-character extension, for example "az.png" becomes "az".
                        String code = file.substring(0, file.length() - 4);
                        // The ISO set was lowercased above, so it matches the lowercase file
                        // names.
                        if (code.length() == 2 && iso.contains(code))
                            ready.add(code);
                    }
                }
            } catch (Throwable ignored) {}
            codes = ready;
        }
        return codes;
    }


    private static Locale uiLocale() {
        return new Locale(QoLocalization.current());
    }


    // Название страны на языке интерфейса; если его нет — код в верхнем регистре.
    public static String name(String code) {
        String name = new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry(uiLocale());
        return (name == null || name.isEmpty()) ? code.toUpperCase(Locale.ROOT) : name;
    }


    public static List<String> sorted(Context context) {
        // Copies the list so sorting does not reorder the cached one.
        List<String> all = new ArrayList<>(codes(context));
        Collator collator = Collator.getInstance(uiLocale());
        // The collator gives locale-aware order; name() is recomputed on every comparison.
        Collections.sort(all, (a, b) -> collator.compare(name(a), name(b)));
        // remove returns true only when the default has a flag, so it is moved to the front only
        // then.
        if (all.remove(DEFAULT))
            all.add(0, DEFAULT);
        return all;
    }


    // Без файла флага возвращает null
    public static synchronized Bitmap flag(Context context, String code) {
        // Only successful decodes are cached, so a missing or broken flag is read from assets
        // again on each call.
        Bitmap bitmap = cache.get(code);
        if (bitmap == null) {
            try (InputStream in = context.getAssets().open("flags/" + code + ".png")) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Throwable ignored) {
                bitmap = null;
            }
            if (bitmap != null)
                cache.put(code, bitmap);
        }
        return bitmap;
    }
}
