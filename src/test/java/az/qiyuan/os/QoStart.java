/*
 * Drives the app by hand in Robolectric. start() first gives the fake system its state: packages,
 * the stock keyboard as the input method, running tasks, displays, a voice model, the microphone.
 * It then opens QoMainActivity and runs each -Dtaps step in turn. Every step ends in settle(),
 * which plays the platform's side: queued work, toasts, uninstalls, the guard service, system
 * settings, finished activities and activities the app starts. Opened activities are kept in a
 * stack of controllers whose last entry is always the current activity. Everything that happens is
 * printed as "> " lines, followed at the end by the visible texts of each window and a PNG.
 */
package az.qiyuan.os;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs the app in Robolectric at the head unit's size, as a user would.
 * -Dscreen=ID passes the "screen" extra; -Dtaps="text;text" taps the views showing those texts (or
 * described so) in turn, the top window's first; a step "long:text" long-presses, "type:text" types
 * into the top window's first text field, "start:ID" starts the app again with the "screen" extra
 * (as a launcher or adb would), "intent:ACTION" starts the activity that handles ACTION and "+N"
 * lets N seconds pass. -Dtasks=pkg,pkg gives the main display running tasks, -Dvoice.model=off
 * leaves the speech model out. -Dinstalled=pkg,pkg installs
 * the unit's own (system) apps with their launch screens and -Ddisplays=qualifiers,... adds vehicle displays; -Dshot=NAME names the PNG written to target/. The platform's part of a
 * restart (the process dies, the app is created again), of an uninstall and of the input methods (the
 * unit's stock keyboard and the installed apps' ones; their settings and components printed as they
 * change) is played here, and the
 * user's: the speech model put in the app's voice folder, the microphone allowed and, as what the
 * microphone hears, half a second of sound then silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QoStart {
    /**
     * The activity of the stack's last controller; open and settle keep the two in step.
     */
    private Activity activity;
    /**
     * Controllers in opening order. Index 0 is the first QoMainActivity, which "start:" steps
     * reuse through newIntent. A restart empties the whole stack.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * How many of the shadow's shown toasts have already been printed, so each toast is printed
     * once.
     */
    private int toasts;
    /**
     * The single guard service instance. It is built on the first start intent for it, and again
     * after it has stopped itself.
     */
    private ServiceController<QoGuardService> guard;
    /**
     * The last value seen for each watched key, so system() prints only changes. Keys are the
     * setting names, component short names, "locales <pkg>" and "install <pkg>".
     */
    private final Map<String, String> state = new HashMap<>();

    @Test
    public void start() throws Exception {
        QoStubs.start();
        Application app = RuntimeEnvironment.getApplication();
        // The unit's own apps and its vehicle displays, as a real head unit has them.
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (pkg.isEmpty()) continue;
            shadowOf(app.getPackageManager()).installPackage(systemPackage(pkg));
            QoStubs.launcher(app.getPackageManager(), pkg);
        }
        // The unit's stock keyboard: its input method, enabled and the default.
        PackageInfo keyboard = systemPackage("com.android.inputmethod.latin");
        ServiceInfo ime = new ServiceInfo();
        ime.packageName = keyboard.packageName;
        ime.name = keyboard.packageName + ".LatinIME";
        // This permission is how system() recognises an input method service.
        ime.permission = Manifest.permission.BIND_INPUT_METHOD;
        ime.applicationInfo = keyboard.applicationInfo;
        keyboard.services = new ServiceInfo[] {ime};
        shadowOf(app.getPackageManager()).installPackage(keyboard);
        // The short flattened form, package/.LatinIME, is the form both secure settings hold.
        String stock = new ComponentName(keyboard.packageName, ime.name).flattenToShortString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, stock);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, stock);
        QoStubs.inputMethods(app);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String pkg : System.getProperty("tasks", "").split(",")) {
            if (pkg.isEmpty()) continue;
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Task ids count up from 100 in the order given.
            task.taskId = 100 + tasks.size();
            task.topActivity = task.baseActivity = new ComponentName(pkg, pkg + ".Main");
            tasks.add(task);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
        for (String display : System.getProperty("displays", "").split(","))
            if (!display.isEmpty()) ShadowDisplayManager.addDisplay(display);
        // The folder is created and filled unless voice.model is "off".
        File model = new File(app.getFilesDir(), "voice/stand-in");
        if (!"off".equals(System.getProperty("voice.model"))) {
            model.mkdirs();
            for (File f : new File("stubs/sherpa-onnx/model").listFiles())
                Files.copy(f.toPath(), new File(model, f.getName()).toPath());
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across every read of one recording, so the sound plays only once per
            // record.
            int fed;

            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The first 8000 samples are a sine of amplitude 8000 stepping 0.1 rad per sample;
                // every later sample is 0. Each read fills the whole requested size.
                for (int i = 0; i < size; i++, fed++) data[offset + i] = (short) (fed < 8000 ? 8000 * Math.sin(fed * 0.1) : 0);
                return size;
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QoMainActivity.class);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) intent.putExtra("screen", screen);
        open(QoMainActivity.class, intent);
        settle();
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isEmpty()) continue;
            if (tap.startsWith("+")) {
                System.out.println("> " + tap + " s");
                // idleFor moves the main looper clock N seconds ahead and runs everything that
                // comes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(tap.substring(1))));
                settle();
                continue;
            }
            if (tap.startsWith("start:")) {
                System.out.println("> start with screen " + tap.substring(6));
                // The intent goes to the bottom activity as a new intent rather than starting a
                // second instance.
                stack.get(0).newIntent(new Intent(app, QoMainActivity.class).putExtra("screen", tap.substring(6)));
                settle();
                continue;
            }
            if (tap.startsWith("intent:")) {
                Intent press = new Intent(tap.substring(7));
                // With no handler the step is only printed and nothing opens.
                ResolveInfo handler = app.getPackageManager().resolveActivity(press, 0);
                System.out.println("> intent " + tap.substring(7) + (handler == null ? " (no handler)" : ""));
                if (handler != null) {
                    // The handler's class name must be loadable on the test classpath.
                    open(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), press);
                    settle();
                }
                continue;
            }
            if (tap.startsWith("type:")) {
                // The first text field found in the topmost window that has one.
                EditText field = (EditText) top(null, EditText.class);
                System.out.println("> type " + tap.substring(5));
                field.setText(tap.substring(5));
                settle();
                continue;
            }
            boolean longPress = tap.startsWith("long:");
            // The "long:" prefix is stripped before trimming, so "long: Save" looks for "Save".
            String text = (longPress ? tap.substring(5) : tap).trim();
            View target = top(text, View.class);
            if (target == null) throw new AssertionError("nothing on screen shows \"" + text + "\"");
            System.out.println("> " + (longPress ? "long press " : "tap ") + text);
            View item = target;
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) item = (View) item.getParent();
            if (longPress) target.performLongClick();
            else if (!target.hasOnClickListeners() && item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            } else target.performClick();
            settle();
        }
        settle();
        // Prints each window's texts from the bottom window to the top one, then saves the
        // screenshot.
        for (View w : windows()) print(w);
        shot();
    }

    /** One of the unit's own (system) packages. */
    private static PackageInfo systemPackage(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The system flag makes system() skip these packages' install permission check.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        return info;
    }

    /** Lets queued work finish and follows an activity the app started. */
    private void settle() throws Exception {
        // Twenty rounds of idling with 50 ms sleeps, about a second, let background threads post
        // results that the following idle then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        // Continues from the count printed last time, so only new toasts appear.
        for (; toasts < shownToasts.size(); toasts++)
            System.out.println("> toast " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        for (QoInstaller.Installed user : QoInstaller.INSTANCE.listThirdParty(activity)) {
            // Non-null only for a package the app has asked to uninstall. The package is then
            // deleted and the receiver is told the uninstall succeeded, as the installer would.
            IntentSender asked = shadowOf(installer).getLastUninstalledStatusReceiver(user.getPkg());
            if (asked == null) continue;
            System.out.println("> uninstalled " + user.getPkg());
            shadowOf(activity.getPackageManager()).deletePackage(user.getPkg());
            asked.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every queued service start. Starts of services other than the guard are only
        // printed.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null || !started.getComponent().getClassName().equals(QoGuardService.class.getName())) {
                System.out.println("> service " + started.getAction() + " (absent here)");
                continue;
            }
            // Each start intent for the guard becomes one onStartCommand on the same instance. A
            // new instance is built only when there is none yet or the last one stopped itself.
            if (guard == null || shadowOf(guard.get()).isStoppedBySelf()) guard = Robolectric.buildService(QoGuardService.class, started).create();
            guard.startCommand(0, 1);
            System.out.println("> service " + started.getComponent().getShortClassName());
        }
        system(app);
        // At most one finishing activity is popped per call; the one below it becomes current.
        if (activity.isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            activity = stack.get(stack.size() - 1).get();
        }
        // Only one started activity is followed per call; any later ones stay queued for the next
        // settle.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return;
        // Activities of other packages are only printed.
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("> started " + next);
            return;
        }
        // A killed process means the app restarted itself. Every activity is destroyed and
        // Application.onCreate runs again before the started activity opens as the new bottom of
        // the stack.
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            System.out.println("> restart");
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
            app.onCreate();
        }
        System.out.println("> started " + next.getComponent().getShortClassName());
        open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * The system's state that the app changes: the input methods' secure settings, the input method
     * components' enabled state (a disabled one leaves the input method list), the apps' own
     * languages and the install permission of the installed apps; each change is printed.
     */
    private void system(Application app) {
        for (String key : new String[] {Settings.Secure.ENABLED_INPUT_METHODS, Settings.Secure.DEFAULT_INPUT_METHOD}) {
            String value = Settings.Secure.getString(app.getContentResolver(), key);
            // put returns the previous value, so a first sighting prints too unless the setting is
            // null. The stock keyboard settings from start() are printed on the first call.
            if (!Objects.equals(value, state.put(key, value))) System.out.println("> setting " + key + "=" + value);
        }
        PackageManager pm = app.getPackageManager();
        // Disabled components are included so an input method that was disabled is still listed
        // and can be reported as enabled again.
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_SERVICES | PackageManager.MATCH_DISABLED_COMPONENTS)) {
            for (ServiceInfo s : p.services == null ? new ServiceInfo[0] : p.services) {
                if (!Manifest.permission.BIND_INPUT_METHOD.equals(s.permission)) continue;
                ComponentName c = new ComponentName(p.packageName, s.name);
                boolean disabled = pm.getComponentEnabledSetting(c) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                String before = state.put(c.flattenToShortString(), disabled ? "disabled" : "enabled");
                // A component is not printed when first seen (before is null), only on a later
                // change.
                if (before != null && !before.equals(state.get(c.flattenToShortString())))
                    System.out.println("> component " + c.flattenToShortString() + (disabled ? " disabled" : " enabled again"));
            }
            String locales = app.getSystemService(LocaleManager.class).getApplicationLocales(p.packageName).toLanguageTags();
            // A missing previous value counts as "", so an app without its own languages is never
            // printed on first sight but one with them is.
            if (!locales.equals(Objects.requireNonNullElse(state.put("locales " + p.packageName, locales), "")))
                System.out.println("> app languages of " + p.packageName + "=" + locales);
            // The app itself and system packages have no install permission to report.
            if (p.packageName.equals(app.getPackageName()) || (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            boolean allowed = app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                    "android:request_install_packages", p.applicationInfo.uid, p.packageName) == AppOpsManager.MODE_ALLOWED;
            // Printed once, the first time the permission is found allowed; the state keeps
            // "allowed" afterwards.
            if (allowed && state.put("install " + p.packageName, "allowed") == null)
                System.out.println("> install permission allowed for " + p.packageName);
        }
        QoStubs.inputMethods(app);
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        // Window focus is given as a shown activity would have it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        stack.add(controller);
        activity = controller.get();
    }

    /** The main display's windows, the top one last: the activity, its dialogs and the overlays. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.isShown() && v.getWidth() > 0 && v.getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY) shown.add(v);
        // Sorted by window type, lowest first; List.sort is stable, so windows of equal type keep
        // the order they were added in.
        shown.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        return shown;
    }

    /** The first view in the top window that shows text (null: any view of that type). */
    private static View top(String text, Class<? extends View> type) {
        List<View> shown = windows();
        View target = null;
        // Searches from the last, topmost window down and stops at the first match.
        for (int w = shown.size() - 1; w >= 0 && target == null; w--) target = find(shown.get(w), text, type);
        return target;
    }

    private static View find(View v, String text, Class<? extends View> type) {
        // A view that is not visible is skipped together with its children.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (text == null) {
            if (type.isInstance(v)) return v;
        } else if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()) || text.contentEquals(String.valueOf(v.getContentDescription()))) {
            // Returns the hit itself or its nearest ancestor with a click listener; with neither,
            // the hit itself.
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c;
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Prints the non-empty texts depth-first, each indented by two spaces.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    private void shot() throws Exception {
        View base = activity.getWindow().getDecorView();
        // The bitmap has the activity window's size, so windows beyond it are cropped.
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Windows are drawn bottom to top, each at its own screen position, so the top window
        // covers those below it.
        for (View layer : windows()) {
            int[] at = new int[2];
            layer.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            layer.draw(canvas);
            canvas.restore();
        }
        // Written to target/ as the -Dshot name, or "screen" when no name is given.
        File out = new File("target", System.getProperty("shot", "screen") + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("> screenshot " + out.getAbsolutePath());
    }
}
