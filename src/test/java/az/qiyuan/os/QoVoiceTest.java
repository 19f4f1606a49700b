/*
 * Robolectric tests of voice commands: one command typed on the voice screen, one heard through
 * QoVoiceAssistActivity from copied model files and a synthetic microphone, and the assist
 * activity while voice is off. Before each test, setUp saves English, the Q07 car model and
 * voice_enabled true. awaitToast keeps the main looper running because answers arrive from a
 * worker thread.
 */
package az.qiyuan.os;

import static az.qiyuan.os.QoViews.find;
import static az.qiyuan.os.QoViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QoVoiceTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    QoLocalization.save(app, "en");
    QoCarModel.save(app, QoCarModel.Q07);
    QoPrefs.INSTANCE.set(app, "voice_enabled", true);
  }

  @Test
  public void executeRunsTypedCommand() throws Exception {
    Intent intent = new Intent(app, QoMainActivity.class).putExtra("screen", "voice");
    View screen = Robolectric.buildActivity(QoMainActivity.class, intent).setup().get()
        .findViewById(android.R.id.content);
    // With a null text, find returns the first EditText under the content view.
    find(screen, EditText.class, null).setText("домой");
    tap(screen, QoLocalization.t("execute_command"));
    awaitToast("Главный экран");
    assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
  }

  @Test
  public void listenThroughStandInRunsCommand() throws Exception {
    // The user's part: the model folder in the app's voice folder, and the microphone allowed.
    File model = new File(app.getFilesDir(), "voice/stand-in");
    model.mkdirs();
    for (File f : new File("stubs/sherpa-onnx/model").listFiles()) {
      Files.copy(f.toPath(), new File(model, f.getName()).toPath());
    }
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Half a second of a tone, then silence.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // Counts samples across calls. The first 8000 are a sine of amplitude 8000 that steps 0.1
      // rad per sample, about 63 samples a cycle, so sample 10 is 8000·sin(1.0) ≈ 6732; every
      // later sample is 0.
      int fed;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, fed++) {
          data[offset + i] = (short) (fed < 8000 ? 8000 * Math.sin(fed * 0.1) : 0);
        }
        // Always reports the full request as read.
        return size;
      }
    });
    // Only the activity is built and nothing is tapped; the toast and home intent below must come
    // from listening.
    Robolectric.buildActivity(QoVoiceAssistActivity.class).setup();
    awaitToast("Главный экран");
    assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertFalse(QoVoiceService.INSTANCE.listening());
  }

  @Test
  public void assistActivityDoesNothingWhileOff() {
    // Overrides setUp's true before the activity is built.
    QoPrefs.INSTANCE.set(app, "voice_enabled", false);
    QoVoiceAssistActivity activity = Robolectric.buildActivity(QoVoiceAssistActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertFalse(QoVoiceService.INSTANCE.listening());
    assertEquals(0, ShadowToast.shownToastCount());
  }

  /** The voice service answers from a worker thread through the main looper. */
  private static void awaitToast(String text) throws InterruptedException {
    // Up to 200 rounds of 50 ms, about ten seconds; the failure message is the latest toast, to
    // show what appeared instead.
    for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast(text));
  }
}
