/*
 * Robolectric tests that drive QoMainActivity's home, apps and installed screens against one
 * CatalogServer started for the whole class from stubs/catalog-server, with its root published in
 * the qiyuan.api.root property. The tests take the system's part themselves. installPackage
 * registers a package with its launch screen, QoStubs.installs turns finished install sessions
 * into packages, and the uninstall test deletes the package and reports success by hand. Each test
 * builds its activity through start, which first resets shared saved state. Background work is
 * awaited with waitFor, which keeps the main looper running.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static az.qiyuan.os.QoViews.tap;
import static az.qiyuan.os.QoViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import catalogserver.CatalogServer;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home and the store against the catalog server's stand-in; the tests play the system's part. */
@RunWith(RobolectricTestRunner.class)
public class QoStoreTest {
    static final File STAND_IN = new File("stubs/catalog-server");
    private static CatalogServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = CatalogServer.start(STAND_IN, 0);
        server.ads = false;
        // Published before any test builds an activity, so every screen the tests open sees this
        // server's root.
        System.setProperty("qiyuan.api.root", server.root());
    }

    @AfterClass
    public static void forgetStandIn() {
        // System properties live as long as the JVM, so clearing this keeps the root from reaching
        // test classes that run later.
        System.clearProperty("qiyuan.api.root");
    }

    /**
     * Saves English and the Q07 car model and drops the cached catalog so nothing carries over
     * from an earlier test, then builds the activity with the screen extra; setup() takes it
     * through create, start and resume.
     */
    static ActivityController<QoMainActivity> start(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        QoLocalization.save(app, QoLocalization.EN);
        QoCarModel.save(app, QoCarModel.Q07);
        QoCatalog.INSTANCE.invalidate();
        return Robolectric.buildActivity(QoMainActivity.class,
                new Intent(app, QoMainActivity.class).putExtra("screen", screen)).setup();
    }

    /**
     * Runs up to 1000 rounds of queued main-looper work, each followed by a 10 ms sleep, about ten
     * seconds in all; the final assert turns a timeout into a failure rather than a silent pass.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The system's part of an install: the APK's package with its launch screen. */
    static void installPackage(String apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(new File(STAND_IN, "apks/" + apk).getPath(), 0);
        shadowOf(pm).installPackage(info);
        // Adds PACKAGE.Main with a MAIN/LAUNCHER filter, so the package counts as a launchable
        // app.
        QoStubs.launcher(pm, info.packageName);
    }

    @Test
    public void homeShowsTheInstalledAppsInTheSavedOrderAndOpensThem() throws Exception {
        installPackage("org.example.notes-1.0.apk");
        installPackage("org.example.radio-2.0.apk");
        // The saved order is the reverse of the install order, so the check below shows that the
        // saved order wins.
        QoPrefs.INSTANCE.setString(RuntimeEnvironment.getApplication(), "home_order", "org.example.radio,org.example.notes");
        QoMainActivity a = start("home").get();
        List<String> shown = texts(screen(a));
        // Fails if either label is missing: a missing Radio fails the first check, and a missing
        // Notes gives -1, which no index of Radio can be below.
        assertTrue(shown.indexOf("Radio") >= 0 && shown.indexOf("Radio") < shown.indexOf("Notes"));
        tap(screen(a), "Notes");
        assertEquals("org.example.notes", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void anInstallFromTheStandInEndsInACommittedSession() throws Exception {
        QoMainActivity a = start("apps").get();
        waitFor(() -> find(screen(a), "Radio") != null);
        // The parent of the Radio label holds that row's install button, so the tap cannot land on
        // another app's row.
        tap((View) find(screen(a), "Radio").getParent(), QoLocalization.t("install"));
        String installed = "Radio" + QoLocalization.t("installed_ustanovleno_2");
        waitFor(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        // Nothing in this test turns a session into a package, so the single session for Radio is
        // the evidence that the install reached the package installer.
        List<PackageInstaller.SessionInfo> sessions = a.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("org.example.radio", sessions.get(0).getAppPackageName());
    }

    @Test
    public void installingTheCatalogKeyboardMakesItTheInputMethod() throws Exception {
        // Registers the callback that turns a finished session into a package and relists the
        // input methods, which the keyboard needs in order to be listed.
        QoStubs.installs();
        QoMainActivity a = start("apps").get();
        waitFor(() -> find(screen(a), "Keyboard") != null);
        tap((View) find(screen(a), "Keyboard").getParent(), QoLocalization.t("install"));
        waitFor(() -> "org.example.keyboard/.Ime".equals(
                Settings.Secure.getString(a.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)));
        assertTrue(Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS)
                .contains("org.example.keyboard/.Ime"));
        assertNotNull(find(screen(a), QoLocalization.t("in_use")));
    }

    @Test
    public void aDownloadThatDoesNotMatchTheCatalogIsRefused() throws Exception {
        QoMainActivity a = start("apps").get();
        waitFor(() -> find(screen(a), "Radio") != null);
        // The server is shared by the whole class, so the flag is reset in finally; a failed wait
        // then cannot leave corrupt set for later tests.
        server.corrupt = true;
        try {
            tap((View) find(screen(a), "Radio").getParent(), QoLocalization.t("install"));
            String refused = QoLocalization.t("error_oshibka") + QoLocalization.t("file_is_corrupted_checksum_mismatch");
            waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.corrupt = false;
        }
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void deleteUninstallsAfterTheConfirmThroughThePackageInstaller() throws Exception {
        installPackage("org.example.notes-1.0.apk");
        QoMainActivity a = start("installed").get();
        assertNotNull(find(screen(a), "Notes"));
        // The first tap hits the row's delete button, the second the same label in the confirm
        // dialog.
        tap(screen(a), QoLocalization.t("delete_udalit"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), QoLocalization.t("delete_udalit"));
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        waitFor(() -> shadowOf(installer).getLastUninstalledStatusReceiver("org.example.notes") != null);
        // The test completes the uninstall itself: the package is deleted before the success
        // status is sent, so it is already gone when the app reacts to that status.
        shadowOf(a.getPackageManager()).deletePackage("org.example.notes");
        shadowOf(installer).getLastUninstalledStatusReceiver("org.example.notes").sendIntent(a, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        waitFor(() -> QoLocalization.f("app_removed", "Notes").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, find(screen(a), "Notes"));
    }
}
