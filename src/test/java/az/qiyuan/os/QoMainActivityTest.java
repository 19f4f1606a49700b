/*
 * Tests QoMainActivity's screen routing and its dock highlighting. Without a saved language it
 * opens "lang", and with a language but no car it opens "car", whatever screen was asked. Only
 * once both are saved does it open the asked screen, or "home" when none is given. showScreen must
 * move the dock highlight to the section that owns the new screen.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class QoMainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private QoMainActivity start(String screen) {
        Intent i = new Intent(app, QoMainActivity.class);
        // null leaves the "screen" extra out, which must lead to home.
        if (screen != null) i.putExtra("screen", screen);
        return Robolectric.buildActivity(QoMainActivity.class, i).setup().get();
    }

    @Test
    public void firstRunRoutesThroughLanguageAndCarBeforeTheAskedScreen() {
        // Nothing is saved yet, so the asked windows screen gives way to language choice.
        assertEquals("lang", start("windows").currentScreen());
        QoLocalization.save(app, "en");
        assertEquals("car", start("windows").currentScreen());
        QoCarModel.save(app, QoCarModel.A06);
        assertEquals("windows", start("windows").currentScreen());
        assertEquals("home", start(null).currentScreen());
    }

    @Test
    public void showScreenSwitchesContentAndDockSection() {
        QoLocalization.save(app, "en");
        QoCarModel.save(app, QoCarModel.Q07);
        QoMainActivity a = start(null);
        // A dock item's highlight is the background of its label's parent: present only on the
        // current section's item.
        View store = parentOf(a, "Qiyuan App Store");
        View home = parentOf(a, QoLocalization.t("home"));
        assertNotNull(home.getBackground());
        a.showScreen("installed");
        assertEquals("installed", a.currentScreen());
        // The installed screen belongs to the store section, so the highlight moves there.
        assertNotNull(store.getBackground());
        assertNull(home.getBackground());
        a.showScreen("log");
        assertNull(store.getBackground());
        // The log screen belongs to the gestures section.
        assertNotNull(parentOf(a, QoLocalization.t("gestures")).getBackground());
    }

    private static View parentOf(QoMainActivity a, String label) {
        View v = find(screen(a), label);
        return (View) v.getParent();
    }
}
