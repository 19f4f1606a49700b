/*
 * Tests of the first-run setup flow, the license plate dialog, the OS update check and restoring a
 * screen density when another app comes to the front. The update check runs against a local
 * CatalogServer built from stubs/catalog-server. Work done off the main thread is awaited in
 * bounded loops that sleep and idle the main looper, since results are posted back to it.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static az.qiyuan.os.QoViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import catalogserver.CatalogServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QoSettingsTest {

    @Test
    public void firstRunGoesFromLanguageToCarToPlateToHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is saved, so the first screen is language choice.
        QoMainActivity a = Robolectric.buildActivity(QoMainActivity.class).setup().get();
        assertEquals("lang", a.currentScreen());
        tap(screen(a), QoLocalization.nativeName("en"));
        // "Continue" is matched literally because no language has been chosen yet.
        tap(screen(a), "Continue");
        assertEquals("en", QoPrefs.INSTANCE.getString(app, "app_lang"));
        // The restart kills the process; the new one reads the saved language and starts again.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(QoMainActivity.class.getName(), restart.getComponent().getClassName());
        app.onCreate();
        a = Robolectric.buildActivity(QoMainActivity.class, restart).setup().get();
        assertEquals("car", a.currentScreen());
        tap(screen(a), "A06");
        // The button's label is the continue_with text directly followed by the model name.
        tap(screen(a), QoLocalization.t("continue_with") + "A06");
        assertEquals(QoCarModel.A06, QoCarModel.current(a));
        assertEquals("plate", a.currentScreen());
        tap(screen(a), QoLocalization.t("skip"));
        assertEquals("home", a.currentScreen());
        // Skipping the plate step must leave no plate saved.
        assertNull(QoCarPlate.get(a));
    }

    @Test
    public void plateDialogSavesPlateAndCountryAndAnEmptyFieldSavesNone() {
        QoLocalization.save(RuntimeEnvironment.getApplication(), "en");
        QoCarModel.save(RuntimeEnvironment.getApplication(), QoCarModel.Q07);
        QoMainActivity a = Robolectric.buildActivity(QoMainActivity.class,
                new Intent().putExtra("screen", "settings")).setup().get();
        assertEquals("settings", a.currentScreen());

        tap(screen(a), QoLocalization.t("license_plate"));
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        find(root, EditText.class, null).setText("10 AB 123");
        // The country is picked by the name QoCountries gives for its code.
        tap(root, QoCountries.name("tr"));
        tap(root, QoLocalization.t("save"));
        assertFalse(d.isShowing());
        assertEquals("10 AB 123", QoCarPlate.get(a));
        assertEquals("tr", QoCarPlate.country(a));
        // The settings screen then shows the plate itself.
        assertNotNull(find(screen(a), TextView.class, "10 AB 123"));

        tap(screen(a), QoLocalization.t("license_plate"));
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText field = find(root, EditText.class, null);
        // Reopening the dialog fills the field with the saved plate.
        assertEquals("10 AB 123", field.getText().toString());
        field.setText("");
        tap(root, QoLocalization.t("save"));
        assertNull(QoCarPlate.get(a));
        // An empty field removes the plate, and the screen offers add_a_plate instead.
        assertTrue(find(screen(a), TextView.class, QoLocalization.t("add_a_plate")) != null);
    }

    @Test
    public void osUpdateCheckAgainstTheStandInIsUpToDateThenFindsAnUpdate() throws Exception {
        // Port 0 lets the server take any free port; root() reports the address in use.
        CatalogServer server = CatalogServer.start(new File("stubs/catalog-server"), 0);
        server.ads = false;
        // The app is pointed at the server through this property. It is cleared in finally so
        // later tests do not see it.
        System.setProperty("qiyuan.api.root", server.root());
        try {
            QoLocalization.save(RuntimeEnvironment.getApplication(), "en");
            QoCarModel.save(RuntimeEnvironment.getApplication(), QoCarModel.Q07);
            QoMainActivity a = Robolectric.buildActivity(QoMainActivity.class,
                    new Intent().putExtra("screen", "settings")).setup().get();
            // With version code 5 the check reports up to date and offers no Update button; with 6
            // it offers 1.3.0.
            server.osVersionCode = 5;
            check(a);
            assertNotNull(find(screen(a), TextView.class, QoLocalization.t("os_up_to_date")));
            assertNull(find(screen(a), TextView.class, QoLocalization.t("update")));

            server.osVersionCode = 6;
            check(a);
            assertNotNull(find(screen(a), TextView.class, QoLocalization.f("os_update_available", "1.3.0")));
            assertNotNull(find(screen(a), TextView.class, QoLocalization.t("update")));
        } finally {
            System.clearProperty("qiyuan.api.root");
            server.stop();
        }
    }

    @Test
    public void appWithoutSavedDensityGetsTheUsersDensityBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user's own density, captured when the app with a saved density was in front; now
        // another app is.
        QoPrefs.INSTANCE.setString(app, "app_dpi_base", "200");
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.beta", "com.example.beta.Main");
        other.isVisible = true;
        // Only com.example.beta is visible in front, so the app with the saved density is no
        // longer there.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(other));
        // alpha gets 240. Because beta is in front, the poll is expected to restore the base 200
        // and then clear app_dpi_base, which ends the loop below.
        QoAppDensity.set(app, "com.example.alpha", 240);
        // The poll runs on the clock the main looper moves.
        for (int i = 0; i < 100 && QoPrefs.INSTANCE.getString(app, "app_dpi_base") != null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        List<String> log = Arrays.asList(QoDebugLog.INSTANCE.text().split("\n"));
        // clearAll runs before the assertion so the saved densities are removed whether or not it
        // passes.
        QoAppDensity.clearAll(app);
        // The line looked for ends in two spaces and "dpi: 200".
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.endsWith("  dpi: 200")));
    }

    /** Taps Check and waits until the check's result has reached the screen. */
    private static void check(QoMainActivity a) throws InterruptedException {
        tap(screen(a), QoLocalization.t("check_for_updates"));
        // Being busy right after the tap shows the check runs off the main thread.
        assertTrue(QoOsUpdater.isBusy());
        // Waits at most 500 × 20 ms, about 10 s. Each round idles the looper so the posted result
        // reaches the screen.
        for (int i = 0; i < 500 && QoOsUpdater.isBusy(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(QoOsUpdater.isBusy());
    }
}
