package az.qiyuan.os;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import catalogserver.CatalogServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-ins under stubs/ that runs and tests need. */
final class QoStubs {
    private QoStubs() {}

    /**
     * Port 0 takes any free port; installs() is registered too, so installs made during a run
     * complete.
     */
    static void start() {
        try {
            System.setProperty("qiyuan.api.root", CatalogServer.start(new File("stubs/catalog-server"), 0).root());
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        installs();
    }

    /**
     * The system's part of an install: a committed session's APK becomes an installed package with
     * its launch screen and no install permission yet, and an input method that it declares is listed by
     * the input method manager.
     */
    static void installs() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInstaller installer = pm.getPackageInstaller();
        // The callback runs on the main looper's handler, so onFinished fires only when that
        // looper is drained, as the wait loops do.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean ok) {
                String pkg = installer.getSessionInfo(id).getAppPackageName();
                // A session with no app package name is ignored.
                if (pkg == null) return;
                File apk = new File(app.getCacheDir(), pkg + ".apk");
                // Robolectric keeps a parsed APK by its path: each session's is read from its own copy.
                File copy = new File(app.getCacheDir(), "session-" + id + ".apk");
                try {
                    // A failed session copies nothing and leaves info null, so no package is
                    // installed.
                    if (ok) Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (java.io.IOException e) { return; }
                // GET_SERVICES is needed for inputMethods to see the services the APK declares.
                PackageInfo info = ok ? pm.getPackageArchiveInfo(copy.getPath(), PackageManager.GET_SERVICES) : null;
                if (info == null) return;
                shadowOf(pm).installPackage(info);
                // A new app may not install others until it is allowed to (the app-op's default mode).
                shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:request_install_packages",
                        info.applicationInfo.uid, info.packageName, AppOpsManager.MODE_DEFAULT);
                launcher(pm, info.packageName);
                // The list is rebuilt from every installed package, so input methods from earlier
                // installs stay listed.
                inputMethods(app);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Gives the package its launch screen, PACKAGE.Main. */
    static void launcher(PackageManager pm, String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Lists the installed apps' input methods (services bound with BIND_INPUT_METHOD) in the input
     * method manager; the package manager leaves out the disabled ones, as the system does.
     */
    static void inputMethods(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<InputMethodInfo> methods = new ArrayList<>();
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_SERVICES)) {
            // A package that declares no services has null here, not an empty array.
            for (ServiceInfo s : p.services == null ? new ServiceInfo[0] : p.services) {
                // Only services guarded by BIND_INPUT_METHOD count as input methods.
                if (!Manifest.permission.BIND_INPUT_METHOD.equals(s.permission)) continue;
                methods.add(new InputMethodInfo(p.packageName, s.name, pm.getApplicationLabel(p.applicationInfo), null));
            }
        }
        shadowOf(ctx.getSystemService(InputMethodManager.class)).setInputMethodInfoList(methods);
    }
}
