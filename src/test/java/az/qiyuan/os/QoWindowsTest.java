package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static az.qiyuan.os.QoViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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
        for (String pkg : new String[]{ALPHA, BETA}) QoStubs.launcher(app.getPackageManager(), pkg);
    }

    @Test
    public void pairIsAddedByChoosingTwoAppsAndRemoved() throws Exception {
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("add_pair"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(new QoPresets.Pair(ALPHA, BETA, QoPresets.RATIO_DEFAULT), QoPresets.INSTANCE.get(a, 0));
        click(a, QoLocalization.t("remove_pair"));
        assertNull(QoPresets.INSTANCE.get(a, 0));
    }

    @Test
    public void pairLaunchReachesWindowManager() throws Exception {
        QoPresets.INSTANCE.save(app, 0, new QoPresets.Pair(ALPHA, BETA, 50));
        ActivityManager.RunningTaskInfo left = new ActivityManager.RunningTaskInfo();
        left.taskId = 11;
        left.topActivity = new ComponentName(ALPHA, ALPHA + ".Main");
        ActivityManager.RunningTaskInfo right = new ActivityManager.RunningTaskInfo();
        right.taskId = 12;
        right.topActivity = new ComponentName(BETA, BETA + ".Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(left, right));
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("instead_of_the_map"));
        // The worker waits on the clock the main looper moves; the task organizer is not there.
        String failed = QoLocalization.t("could_not_arrange_the_windows");
        for (int i = 0; i < 600 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(QoDebugLog.INSTANCE.text().contains(QoLocalization.t("split_on_home_windows_were_not_arranged")));
    }

    @Test
    public void clusterFrameIsSavedAndLoadedPerDisplay() throws Exception {
        int cluster = ShadowDisplayManager.addDisplay("w1920dp-h532dp");
        int projection = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        QoMainActivity a = start("windows");
        click(a, QoLocalization.t("cluster"));
        assertEquals(cluster, a.editingDisplayId());
        click(a, QoLocalization.t("left"));
        QoClusterMap.Geom left = new QoClusterMap.Geom(0, 0, 960, 532, 0f, 0f, 0f, 0f, 0, 0);
        assertEquals(left, QoClusterMap.INSTANCE.loadGeom(a, cluster, 1920, 532));
        a.showScreen("windows");
        click(a, QoLocalization.t("cluster"));
        assertEquals(left, find(screen(a), QoClusterEditor.class, null).getGeom());
        a.openCluster(projection);
        assertEquals(QoClusterMap.INSTANCE.defaultGeom(1280, 720), find(screen(a), QoClusterEditor.class, null).getGeom());
        assertFalse(QoClusterMap.INSTANCE.hasGeom(a, projection));
    }

    @Test
    public void showDoesNothingForMissingDisplay() {
        QoClusterMap.Geom geom = QoClusterMap.INSTANCE.defaultGeom(1920, 532);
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

    /** Clicks the nearest clickable holder of the first text equal to text. */
    private static void click(QoMainActivity a, String text) {
        tap(screen(a), text);
        shadowOf(a.getMainLooper()).idle();
    }
}
