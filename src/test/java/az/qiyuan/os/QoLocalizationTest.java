/*
 * Checks that QoLocalization serves texts from the saved language's table in the i18n/<lang>.json
 * assets, and that a key missing from the loaded table falls back to the Russian table.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class QoLocalizationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedLanguageShowsItsTextAndMissingKeysFallBackToRussian() throws Exception {
        QoLocalization.save(app, "en");
        QoCarModel.save(app, QoCarModel.Q07);
        // init loads the saved language's table before the activity builds its views.
        QoLocalization.init(app);
        QoMainActivity a = Robolectric.buildActivity(QoMainActivity.class).setup().get();
        assertNotNull(find(screen(a), table("en").getString("window_pairs")));

        Field f = QoLocalization.class.getDeclaredField("table");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).remove("window_pairs");
        assertEquals(table("ru").getString("window_pairs"), QoLocalization.t("window_pairs"));
    }

    /**
     * Reads a table straight from the assets, independent of what QoLocalization has loaded.
     */
    private JSONObject table(String lang) throws Exception {
        try (java.io.InputStream in = app.getAssets().open("i18n/" + lang + ".json")) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
