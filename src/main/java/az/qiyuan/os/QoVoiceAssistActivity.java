package az.qiyuan.os;

import android.app.Activity;
import android.os.Bundle;

/** Receives a press of the system assistant button and starts listening
 * when the assistant is enabled. */
public final class QoVoiceAssistActivity extends Activity {
  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The activity only forwards the press and always finishes, whether or not listening starts.
    if (QoPrefs.INSTANCE.voice(this)) {
      QoVoiceService.INSTANCE.listen(this);
    } else {
      QoDebugLog.INSTANCE.add("Voice: assistant button pressed while the assistant is disabled");
    }
    finish();
  }
}
