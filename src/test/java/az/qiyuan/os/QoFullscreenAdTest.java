/*
 * Checks, under Robolectric, the fullscreen ad shown when the home screen first gets focus. The
 * test runs against a local CatalogServer whose root is passed in the qiyuan.api.root system
 * property. It shows the ad, waits for the close button and closes the ad, then confirms that a
 * second start shows no ad.
 */
package az.qiyuan.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import catalogserver.CatalogServer;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class QoFullscreenAdTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        // The property is set before any test runs and cleared after all of them, so it does not
        // reach other test classes.
        System.setProperty("qiyuan.api.root", CatalogServer.start(QoStoreTest.STAND_IN, 0).root());
    }

    @AfterClass
    public static void forgetStandIn() {
        System.clearProperty("qiyuan.api.root");
    }

    @Test
    public void aStartShowsTheAdOnceADay() throws Exception {
        QoStoreTest.start("home").windowFocusChanged(true);
        QoStoreTest.waitFor(QoFullscreenAd::isShowing);
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The ad is the most recently added window. Its first child is the image and its third
        // child is the close button.
        ViewGroup ad = (ViewGroup) views.get(views.size() - 1);
        assertEquals(960, ((BitmapDrawable) ((ImageView) ad.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        View close = ad.getChildAt(2);
        assertEquals(View.GONE, close.getVisibility());
        // Fifteen one-second steps of the paused main looper let the delayed reveal of the close
        // button run; the button stays hidden until then.
        for (int second = 0; second < 15; second++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(QoFullscreenAd.isShowing());

        int windowsBefore = windows.getViews().size();
        QoStoreTest.start("home").windowFocusChanged(true);
        // Idles the main looper and sleeps between passes, so background work can finish before
        // the ad state is checked.
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertFalse(QoFullscreenAd.isShowing());
        // Exactly one new window, the second activity's, shows that no second ad window was added.
        assertEquals(windowsBefore + 1, windows.getViews().size());   // the second activity's window only
    }
}
