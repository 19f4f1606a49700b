/*
 * Robolectric tests of window pairs on QoMainActivity's windows screen, of the cluster frame
 * editor, and of QoClusterMap and QoWindowManager called directly. setUp saves English and the A06
 * car model and gives two packages launch screens, so they can be chosen as apps; runningTasks
 * additionally reports both as running. click taps a label and then drains the main looper. await
 * advances the looper's clock for work that waits on it from another thread. Drawn records what
 * the cluster editor draws, so its handles and text can be located.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static az.qiyuan.os.QoViews.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: window pairs on the windows screen and the cluster frame. */
@RunWith(RobolectricTestRunner.class)
public class QoWindowsTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String BETA = "com.example.beta";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QoLocalization.save(app, "en");
        QoCarModel.save(app, QoCarModel.A06);
        // Launch screens make both packages choosable; the pair test expects them as items 0 and
        // 1, with ALPHA first.
        for (String pkg : new String[]{ALPHA, BETA}) QoStubs.launcher(app.getPackageManager(), pkg);
    }

    @Test
    public void pairIsAddedByChoosingTwoAppsAndRemoved() throws Exception {
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("add_pair"));
        // The first chooser takes item 0 for one side and the next takes item 1 for the other,
        // giving ALPHA and BETA at the default ratio in slot 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(new QoPresets.Pair(ALPHA, BETA, QoPresets.RATIO_DEFAULT), QoPresets.INSTANCE.get(a, 0));
        click(a, QoLocalization.t("remove_pair"));
        assertNull(QoPresets.INSTANCE.get(a, 0));
    }

    @Test
    public void pairLaunchReachesWindowManager() throws Exception {
        // Stored directly in slot 0 with ratio 50, skipping the choosers.
        QoPresets.INSTANCE.save(app, 0, new QoPresets.Pair(ALPHA, BETA, 50));
        runningTasks();
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("instead_of_the_map"));
        // The task organizer is not there.
        String failed = QoLocalization.t("could_not_arrange_the_windows");
        // await does not assert, so the check after it does.
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(QoDebugLog.INSTANCE.text().contains(QoLocalization.t("split_on_home_windows_were_not_arranged")));
    }

    @Test
    public void clusterFrameIsSavedAndLoadedPerDisplay() throws Exception {
        // Each addDisplay returns the new display's id; the qualifiers give its size in dp.
        int cluster = ShadowDisplayManager.addDisplay("w1920dp-h532dp");
        int projection = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("cluster"));
        assertEquals(cluster, a.editingDisplayId());
        click(a, QoLocalization.t("left"));
        // The left half of a 1920 by 532 display: from 0,0 to 960 across and the full 532 high,
        // with every other field zero.
        QoClusterMap.Geom left = new QoClusterMap.Geom(0, 0, 960, 532, 0f, 0f, 0f, 0f, 0, 0);
        assertEquals(left, QoClusterMap.INSTANCE.loadGeom(a, cluster, 1920, 532));
        a.showScreen("windows");
        click(a, QoLocalization.t("cluster"));
        // Reopening the editor loads the saved frame.
        assertEquals(left, find(screen(a), QoClusterEditor.class, null).getGeom());
        // A display with nothing saved opens on defaultGeom for its size, and opening it saves
        // nothing.
        a.openCluster(projection);
        assertEquals(QoClusterMap.INSTANCE.defaultGeom(1280, 720), find(screen(a), QoClusterEditor.class, null).getGeom());
        assertFalse(QoClusterMap.INSTANCE.hasGeom(a, projection));
    }

    @Test
    public void resizePairAskedToRestartRestartsBothApps() throws Exception {
        runningTasks();
        // Runs off the test thread because the call waits on the looper clock that await advances.
        Thread resize = new Thread(() -> QoWindowManager.INSTANCE.resizePair(app, ALPHA, BETA, 50, QoPairMode.DASHBOARD, true));
        resize.start();
        await(() -> !resize.isAlive());
        ActivityManager am = app.getSystemService(ActivityManager.class);
        assertTrue(shadowOf(am).isPackageForceStopped(ALPHA));
        assertTrue(shadowOf(am).isPackageForceStopped(BETA));
    }

    @Test
    public void clusterFrameStaysAnchoredAndDrawnInsideTheEditor() {
        int cluster = ShadowDisplayManager.addDisplay("w1920dp-h532dp");
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("cluster"));
        click(a, QoLocalization.t("left"));
        QoClusterEditor editor = find(screen(a), QoClusterEditor.class, null);
        Drawn drawn = new Drawn(editor);
        // The text's lowest point is its baseline plus descent, which must not pass the editor's
        // bottom.
        assertTrue(drawn.textBottom + " > " + editor.getHeight(), drawn.textBottom <= editor.getHeight());
        // The top-left handle dragged past the display's left edge: the right edge stays.
        float[] tl = drawn.handle(0);
        // DOWN on the top-left handle, then MOVE and UP 100 px to its left at the same height.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? tl[0] : tl[0] - 100, tl[1], 0));
        // The saved frame is unchanged: the left edge is held at 0 and the right edge stays at
        // 960.
        assertEquals(new QoClusterMap.Geom(0, 0, 960, 532, 0f, 0f, 0f, 0f, 0, 0), QoClusterMap.INSTANCE.loadGeom(a, cluster, 1920, 532));
        // The same frame on a display of the same aspect at half the size sits in the same place.
        float[] br = drawn.handle(3);
        // 960 by 266 is 1920 by 532 halved, and the frame is halved with it, so the bottom-right
        // handle must land within half a pixel of where it was.
        editor.setModel(960, 266, new QoClusterMap.Geom(0, 0, 480, 266, 0f, 0f, 0f, 0f, 0, 0), false);
        assertArrayEquals(br, new Drawn(editor).handle(3), 0.5f);
    }

    @Test
    public void showDoesNothingForMissingDisplay() {
        QoClusterMap.Geom geom = QoClusterMap.INSTANCE.defaultGeom(1920, 532);
        // Neither -1 nor 42 is an added display; neither call may leave a live view, a snapshot or
        // a started activity.
        QoClusterMap.INSTANCE.show(app, ALPHA, -1, geom, -1);
        QoClusterMap.INSTANCE.show(app, ALPHA, 42, geom, -1);
        assertFalse(QoClusterMap.INSTANCE.isLive(42));
        assertNull(QoClusterMap.INSTANCE.snapshot(42, 320));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static QoMainActivity start(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QoMainActivity.class).putExtra("screen", screen);
        return Robolectric.buildActivity(QoMainActivity.class, intent).setup().get();
    }

    /** Both apps run, each in its own task. */
    private void runningTasks() {
        ActivityManager.RunningTaskInfo left = new ActivityManager.RunningTaskInfo();
        left.taskId = 11;
        // The top activities use the PACKAGE.Main names that setUp gave the launch screens.
        left.topActivity = new ComponentName(ALPHA, ALPHA + ".Main");
        ActivityManager.RunningTaskInfo right = new ActivityManager.RunningTaskInfo();
        right.taskId = 12;
        right.topActivity = new ComponentName(BETA, BETA + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(left, right));
    }

    /** The window manager's worker waits on the clock the main looper moves. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, each moving the looper clock 200 ms and sleeping 25 ms: 120 s of
        // looper time and about 15 s of wall time.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** What a view draws: its circles (x, y, radius) in order, and the lowest point of its text. */
    private static final class Drawn extends Canvas {
        final List<float[]> circles = new ArrayList<>();
        float textBottom;

        Drawn(View v) {
            // The bitmap takes the view's laid-out size, and draw routes every circle and text
            // through the overrides below.
            super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            v.draw(this);
        }

        @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { circles.add(new float[]{cx, cy, radius}); }

        /**
         * Keeps the greatest baseline-plus-descent over all text drawn.
         */
        @Override public void drawText(String text, float x, float y, Paint paint) { textBottom = Math.max(textBottom, y + paint.descent()); }

        /** The editor's corner handles are its largest circles, drawn TL, TR, BL, BR. */
        float[] handle(int i) {
            // Handles are the circles with the largest radius, in draw order; with radii 4, 12,
            // 12, 3, 12, 12, the four 12s become handles 0 to 3.
            float r = 0;
            for (float[] c : circles) r = Math.max(r, c[2]);
            List<float[]> handles = new ArrayList<>();
            for (float[] c : circles) if (c[2] == r) handles.add(new float[]{c[0], c[1]});
            return handles.get(i);
        }
    }

    /** Clicks the nearest clickable holder of the first text equal to text. */
    private static void click(QoMainActivity a, String text) {
        tap(screen(a), text);
        // Draining the main looper applies the work the click posted before the next lookup.
        shadowOf(a.getMainLooper()).idle();
    }
}
