/*
 * Tests of the translation packs screen ("rus") and of QoPackStrings, run with the app language
 * set to Russian and car model A06. Only one of the apps the A06 packs cover is installed, and the
 * tests check that the pack list shows only packs for installed apps. load must parse a pack's
 * string table into typed rows that stats counts by kind. The table view must combine a kind
 * filter with a search box.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static az.qiyuan.os.QoViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import kotlin.Triple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QoLanguagesTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QoLocalization.save(app, QoLocalization.RU);
        QoCarModel.save(app, QoCarModel.A06);
        // Only the navigation app of the three that the a06 packs translate is on this unit.
        PackageInfo navi = new PackageInfo();
        navi.packageName = "com.incall.apps.navi";
        navi.applicationInfo = new ApplicationInfo();
        navi.applicationInfo.packageName = navi.packageName;
        // Registering the package with the shadow package manager is what makes the pack list
        // treat its app as installed.
        shadowOf(app.getPackageManager()).installPackage(navi);
    }

    private QoMainActivity startRus() {
        return Robolectric.buildActivity(QoMainActivity.class,
                new Intent(app, QoMainActivity.class).putExtra("screen", "rus")).setup().get();
    }

    @Test public void packListShowsThePacksOfInstalledApps() {
        View root = screen(startRus());
        assertNotNull(find(root, QoLocalization.fromRussian("Навигация")));
        // The subtitle joins the pack id and the strings_count text; this pack has 5 strings.
        assertNotNull(find(root, "ru.lang.navi · " + QoLocalization.f("strings_count", 5)));
        // The apps behind these two packs are not installed, so their entries must be absent.
        assertNull(find(root, QoLocalization.fromRussian("Климат")));
        assertNull(find(root, QoLocalization.fromRussian("Рабочий стол")));
    }

    @Test public void loadReadsTheTableAndStatsCountItsKinds() {
        List<QoPackStrings.Row> rows = QoPackStrings.INSTANCE.load(app, "com.incall.apps.navi");
        // A row holds the key, three texts and the kind; rows keep the table's order.
        assertEquals(new QoPackStrings.Row("app_name", "导航", "Navigation", "Навигация",
                QoPackStrings.Kind.RUSSIAN), rows.get(0));
        // 3 + 1 + 1 = 5, the count in the list subtitle. The 3 matches the three rows the Russian
        // filter shows in the next test.
        assertEquals(new Triple<>(3, 1, 1), QoPackStrings.INSTANCE.stats(rows));
        // A package without a pack gives an empty list, not an exception.
        assertTrue(QoPackStrings.INSTANCE.load(app, "com.example.none").isEmpty());
    }

    @Test public void packTableFiltersByKindAndSearch() {
        QoMainActivity activity = startRus();
        View root = screen(activity);
        tap(root, QoLocalization.fromRussian("Навигация"));
        // The pack table is the first ListView on the screen.
        ListView list = find(root, ListView.class, null);
        tap(root, QoLocalization.t("russian_russkie"));
        assertEquals(3, list.getAdapter().getCount());
        // The search narrows the 3 Russian rows to 1.
        find(root, EditText.class, null).setText("маршрут");
        assertEquals(1, list.getAdapter().getCount());
        tap(root, QoLocalization.t("hieroglyphs"));
        // The search still applies after switching to the hieroglyphs kind, and no hieroglyph row
        // matches it.
        assertEquals(0, list.getAdapter().getCount());
        find(root, EditText.class, null).setText("");
        // With the search cleared, the hieroglyphs kind alone shows 1 row. The counter still
        // counts against all 5 rows.
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(find(root, QoLocalization.t("shown") + 1 + QoLocalization.t("of") + 5));
    }
}
