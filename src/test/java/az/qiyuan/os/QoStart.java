package az.qiyuan.os;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric at the head unit's size, as a user would.
 * -Dscreen=ID passes the "screen" extra; -Dtaps="text;text" taps the views showing those texts (or
 * described so) in turn, the top window's first, and "+N" lets N seconds pass; -Dshot=NAME names the PNG written to target/. The platform's part of a
 * restart (the process dies, the app is created again) and of an uninstall is played here, and the
 * user's: the speech model put in the app's voice folder, the microphone allowed and, as what the
 * microphone hears, half a second of sound then silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QoStart {
    private Activity activity;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toasts;
    private ServiceController<QoGuardService> guard;

    @Test
    public void start() throws Exception {
        QoStubs.start();
        Application app = RuntimeEnvironment.getApplication();
        File model = new File(app.getFilesDir(), "voice/stand-in");
        model.mkdirs();
        for (File f : new File("stubs/sherpa-onnx/model").listFiles())
            Files.copy(f.toPath(), new File(model, f.getName()).toPath());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int fed;

            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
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
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(tap.substring(1))));
                settle();
                continue;
            }
            View target = null;
            List<View> shown = windows();
            for (int w = shown.size() - 1; w >= 0 && target == null; w--) target = find(shown.get(w), tap.trim());
            if (target == null) throw new AssertionError("nothing on screen shows \"" + tap + "\"");
            System.out.println("> tap " + tap);
            target.performClick();
            settle();
        }
        settle();
        for (View w : windows()) print(w);
        shot();
    }

    /** Lets queued work finish and follows an activity the app started. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("> toast " + ShadowToast.getTextOfLatestToast());
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        for (QoInstaller.Installed app : QoInstaller.INSTANCE.listThirdParty(activity)) {
            IntentSender asked = shadowOf(installer).getLastUninstalledStatusReceiver(app.getPkg());
            if (asked == null) continue;
            System.out.println("> uninstalled " + app.getPkg());
            shadowOf(activity.getPackageManager()).deletePackage(app.getPkg());
            asked.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (guard == null || shadowOf(guard.get()).isStoppedBySelf()) guard = Robolectric.buildService(QoGuardService.class, started).create();
            guard.startCommand(0, 1);
            System.out.println("> service " + started.getComponent().getShortClassName());
        }
        if (activity.isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            activity = stack.get(stack.size() - 1).get();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) return;
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            System.out.println("> restart");
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
            app.onCreate();
        }
        System.out.println("> started " + next.getComponent().getShortClassName());
        open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        stack.add(controller);
        activity = controller.get();
    }

    /** The windows on screen, the top one last: the activity, its dialogs and the overlays. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.isShown() && v.getWidth() > 0) shown.add(v);
        shown.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        return shown;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.contentEquals(String.valueOf(v.getContentDescription()))) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c;
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    private void shot() throws Exception {
        View base = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (View layer : windows()) {
            int[] at = new int[2];
            layer.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            layer.draw(canvas);
            canvas.restore();
        }
        File out = new File("target", System.getProperty("shot", "screen") + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("> screenshot " + out.getAbsolutePath());
    }
}
