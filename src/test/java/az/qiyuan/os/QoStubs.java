package az.qiyuan.os;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import catalogserver.CatalogServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-ins under stubs/ that runs and tests need. */
final class QoStubs {
    private QoStubs() {}

    static void start() {
        try {
            System.setProperty("qiyuan.api.root", CatalogServer.start(new File("stubs/catalog-server"), 0).root());
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        // The system's part of an install: a committed session's APK becomes an installed package.
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInstaller installer = pm.getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean ok) {
                String pkg = installer.getSessionInfo(id).getAppPackageName();
                if (pkg == null) return;
                File apk = new File(app.getCacheDir(), pkg + ".apk");
                // Robolectric keeps a parsed APK by its path: each session's is read from its own copy.
                File copy = new File(app.getCacheDir(), "session-" + id + ".apk");
                try {
                    if (ok) Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (java.io.IOException e) { return; }
                PackageInfo info = ok ? pm.getPackageArchiveInfo(copy.getPath(), 0) : null;
                if (info == null) return;
                shadowOf(pm).installPackage(info);
                ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
                shadowOf(pm).addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(pm).addIntentFilterForActivity(main, launcher);
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
