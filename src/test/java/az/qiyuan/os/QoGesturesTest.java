/*
 * Robolectric tests at the 1920x720 landscape size that drive the gestures screen, the guard
 * service, the running-apps activity and the gesture recognizer inside QoGestureController. The
 * views are found and tapped through the QoViews helpers. Results are read back from QoPrefs, from
 * the shadow application's queues of started services and activities, and from QoDebugLog.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Issue 6: the gestures screen, the guard service, the running apps list and the recognizer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class QoGesturesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saving a language and a car model first lets QoMainActivity open the asked screen directly
     * instead of its first-run language and car screens.
     */
    @Before
    public void chosen() {
        QoLocalization.save(app, "en");
        QoCarModel.save(app, QoCarModel.A06);
    }

    private QoMainActivity start(String screen) {
        Intent i = new Intent(app, QoMainActivity.class).putExtra("screen", screen);
        // setup() runs create, start and resume, so the screen is built and shown before the
        // activity is returned.
        return Robolectric.buildActivity(QoMainActivity.class, i).setup().get();
    }

    @Test
    public void gesturesScreenSwitchesAreSavedAndApplied() {
        QoMainActivity a = start("gestures");
        // The activity's own launch starts the guard service (see the next test), so the queue is
        // emptied here; the next getNextStartedService then sees only the start caused by the tap.
        shadowOf(app).clearStartedServices();
        tap(screen(a), QoLocalization.t("switch_app"));
        // One tap leaves the setting false, so the switch starts out on. The same tap must also
        // start the guard service.
        assertFalse(QoPrefs.INSTANCE.gestSwitch(a));
        assertEquals(QoGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(screen(a), QoLocalization.t("all_gestures"));
        assertFalse(QoPrefs.INSTANCE.gestures(a));
        assertNotNull(shadowOf(app).getNextStartedService());
        tap(screen(a), QoLocalization.t("take_over_the_touch"));
        // The opposite of the two switches above: this one starts off and the tap turns it on.
        assertTrue(QoPrefs.INSTANCE.gestPilfer(a));
        tap(screen(a), QoLocalization.t("log"));
        // Opening the log from the gestures screen and pressing back must return to the gestures
        // screen, not to home.
        assertEquals("log", a.currentScreen());
        tap(screen(a), QoLocalization.t("back"));
        assertEquals("gestures", a.currentScreen());
    }

    @Test
    public void guardServiceStartsWithTheAppAndReappliesOnEachStart() {
        QoMainActivity a = start("home");
        // Launching any screen starts the guard service.
        assertEquals(QoGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // create() runs only onCreate. No start command is sent until startCommand below.
        ServiceController<QoGuardService> service = Robolectric.buildService(QoGuardService.class).create();
        // Robolectric has no input monitor: the controller's own error path runs and the screen shows it.
        assertFalse(QoGestureController.INSTANCE.running());
        String error = QoGestureController.INSTANCE.lastError();
        assertNotNull(error);
        // The gestures screen shows the controller's last error as text.
        a.showScreen("gestures");
        assertNotNull(find(screen(a), error));
        QoPrefs.INSTANCE.set(a, "gestures_enabled", false);
        // Each start command reads the setting again; with gestures turned off the service stops
        // itself.
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void runningAppsAreListedSwitchedToAndStopped() {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Two running tasks. The list is expected to show each one by its package name.
        shadowOf(am).setTasks(Arrays.asList(task(11, "com.example.music"), task(12, "com.example.radio")));
        QoRunningAppsActivity list = Robolectric.buildActivity(QoRunningAppsActivity.class).setup().get();
        View root = screen(list);
        // The cross sits at the end of the row that carries the app's label.
        ViewGroup row = (ViewGroup) find(root, "com.example.music").getParent();
        // Clicking the cross must force-stop that package and drop its row.
        row.getChildAt(row.getChildCount() - 1).performClick();
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.music"));
        assertNull(find(root, "com.example.music"));
        // Tapping the other app's label switches to it and closes the list.
        tap(root, "com.example.radio");
        assertTrue(list.isFinishing());
    }

    @Test
    public void recognizerTurnsAnEdgeSwipeIntoBackAndThreeFingersUpIntoRunningApps() throws Exception {
        // The controller's input receiver makes a Recognizer and hands it every MotionEvent; the
        // class is private, so it is reached by name.
        Object recognizer = Class.forName(QoGestureController.class.getName() + "$Recognizer")
                .getConstructor(Context.class).newInstance(app);
        // getMethod finds only public methods, so onMotion has to be public on the private class.
        Method onMotion = recognizer.getClass().getMethod("onMotion", MotionEvent.class);
        Consumer<MotionEvent> rec = e -> {
            // A reflective failure becomes an AssertionError, so a broken call fails the test
            // instead of passing silently.
            try { onMotion.invoke(recognizer, e); } catch (ReflectiveOperationException x) { throw new AssertionError(x); }
        };
        // The log is cleared so the contains check below sees only this gesture's lines.
        QoDebugLog.INSTANCE.clear();
        // One finger goes down 10 px from the left edge, moves 250 px right and 10 px down, then
        // lifts. At mdpi pixels and dp are equal.
        rec.accept(touch(MotionEvent.ACTION_DOWN, 10, 360));
        rec.accept(touch(MotionEvent.ACTION_MOVE, 260, 370));
        rec.accept(touch(MotionEvent.ACTION_UP, 260, 370));
        // The back action is posted to the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Back ran; Robolectric's input service refuses the injected key, which the log reports.
        String log = QoDebugLog.INSTANCE.text();
        // The expected line is the gesture_back text followed directly by the injection_failed
        // text, with nothing between them.
        assertTrue(log, log.contains(QoLocalization.t("gesture_back") + QoLocalization.t("injection_failed")));

        rec.accept(touch(MotionEvent.ACTION_DOWN, 800, 500));
        // A second and then a third finger are added. The pointer index goes in the action's index
        // bits: 1 << ACTION_POINTER_INDEX_SHIFT is index 1.
        rec.accept(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 800, 500, 900, 500));
        rec.accept(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 800, 500, 900, 500, 1000, 500));
        // All three fingers move 200 px up, from y 500 to y 300. The following ACTION_UP carries a
        // single pointer.
        rec.accept(touch(MotionEvent.ACTION_MOVE, 800, 300, 900, 300, 1000, 300));
        rec.accept(touch(MotionEvent.ACTION_UP, 800, 300));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QoRunningAppsActivity.class.getName(), started.getComponent().getClassName());
        // The list is started from a non-activity context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A touch event with one pointer per (x, y) pair, pointer ids 0, 1, 2... */
    private static MotionEvent touch(int action, float... xy) {
        // An odd trailing value in xy is dropped, because n rounds down.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        // Every event gets the current uptime as both its down time and its event time.
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, a touchscreen source and flags 0.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static ActivityManager.RunningTaskInfo task(int id, String pkg) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.taskId = id;
        // Top and base activity are the same component, pkg + ".Main".
        t.topActivity = t.baseActivity = new ComponentName(pkg, pkg + ".Main");
        return t;
    }
}
