/*
 * Builds the voice assistant screen as a scrolling column of cards: readiness, on/off toggles for
 * the assistant and its wake options, a typed command test, the list of known commands and a
 * diagnostics block. Every value shown is read once from QoPrefs, QoVoiceAsr and the other
 * singletons while build runs, so nothing on the screen updates live. Each toggle's click handler
 * flips its pref, runs the matching start or sync call, then calls app.showScreen("voice") so the
 * screen is built again from the new values. The private helpers only create and lay out views and
 * hold no state.
 */
package az.qiyuan.os;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kotlin.Pair;
import kotlin.text.MatchResult;

/** Voice assistant settings, command test and diagnostics screen. */
final class QoVoice {
  private QoVoice() {}

  static View build(final QoMainActivity app) {
    final Qo ui = app.designSystem();
    ScrollView scroll = new ScrollView(app);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);

    LinearLayout col = ui.col();
    col.setPadding(ui.px(64), ui.px(24), ui.px(64), ui.px(40));
    scroll.addView(col);

    TextView title = ui.text(QoLocalization.t("voice_assistant"), 68, 800, ui.tx());
    title.setLetterSpacing(-0.02f);
    col.addView(title);
    addTop(ui, col, ui.text(QoLocalization.t("voice_assistant_intro"), 28, 500, ui.tx2()), 8);

    // State and the enabled flag are sampled once here, and readinessText feeds both the label and
    // the chip, so the two always show the same text.
    QoVoiceAsr.State state = QoVoiceAsr.INSTANCE.state(app);
    boolean voiceEnabled = QoPrefs.INSTANCE.voice(app);
    String readinessText = stateLabel(state);

    LinearLayout readiness = card(ui);
    readiness.setOrientation(LinearLayout.HORIZONTAL);
    readiness.setGravity(Gravity.CENTER_VERTICAL);
    // Only READY gets the success color; NO_MODEL and any other state share the warning color, and
    // the chip below uses the same READY-or-not split.
    readiness.addView(ui.icon(R.drawable.ic_qo_voice,
        ui.col(state == QoVoiceAsr.State.READY ? R.color.qo_success : R.color.qo_warning), 64));
    LinearLayout meta = ui.col();
    meta.setPadding(ui.px(24), 0, ui.px(24), 0);
    meta.addView(ui.text(QoLocalization.t("readiness"), 30, 700, ui.tx()));
    addTop(ui, meta, ui.text(readinessText, 26, 600, ui.tx2()), 6);
    // Width 0 with weight 1 lets the text column take all the width left between the icon and the
    // chip.
    readiness.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    readiness.addView(ui.chip(state == QoVoiceAsr.State.READY ? 1 : 2, readinessText));
    addTop(ui, col, readiness, 28);

    addTop(ui, col, toggleCard(ui, QoLocalization.t("assistant_enabled"),
        QoLocalization.t("assistant_enabled_hint"), voiceEnabled), 20);
    // The toggle was just added as the column's last child, so getChildAt(count - 1) picks it;
    // each setClick must stay right after its addTop or it binds to the wrong view. The handler
    // re-reads the pref instead of using voiceEnabled, which no longer matches after the first
    // tap.
    setClick(col.getChildAt(col.getChildCount() - 1), () -> {
      boolean enabled = QoPrefs.INSTANCE.voice(app);
      QoPrefs.INSTANCE.set(app, "voice_enabled", !enabled);
      // enabled still holds the old value, so the guard service is started only when the assistant
      // goes from off to on; turning it off starts nothing here.
      if (!enabled) {
        QoGuardService.INSTANCE.start(app);
      }
      QoVoiceButton.INSTANCE.sync(app);
      // The toggle view is never changed in place; showing the screen again rebuilds it from the
      // stored pref.
      app.showScreen("voice");
    });

    LinearLayout wake = card(ui);
    wake.addView(sectionTitle(ui, "wake_options"));
    boolean steeringWake = QoPrefs.INSTANCE.get(app).getBoolean("voice_knob", false);
    addTop(ui, wake, toggleCard(ui, QoLocalization.t("steering_wheel_wake"),
        QoLocalization.t("steering_wheel_wake_hint"), steeringWake), 18);
    setClick(wake.getChildAt(wake.getChildCount() - 1), () -> {
      boolean enabled = QoPrefs.INSTANCE.get(app).getBoolean("voice_knob", false);
      QoPrefs.INSTANCE.set(app, "voice_knob", !enabled);
      // Same pattern as the assistant toggle: the guard service starts only when the knob wake
      // goes from off to on, and the knob is synced either way.
      if (!enabled) {
        QoGuardService.INSTANCE.start(app);
      }
      QoVoiceKnob.INSTANCE.sync(app);
      app.showScreen("voice");
    });
    boolean floatingButton = QoPrefs.INSTANCE.voiceButton(app);
    addTop(ui, wake, toggleCard(ui, QoLocalization.t("floating_microphone_button"),
        QoLocalization.t("floating_microphone_button_hint"), floatingButton), 14);
    setClick(wake.getChildAt(wake.getChildCount() - 1), () -> {
      QoPrefs.INSTANCE.set(app, "voice_button", !QoPrefs.INSTANCE.voiceButton(app));
      QoVoiceButton.INSTANCE.sync(app);
      app.showScreen("voice");
    });
    addTop(ui, col, wake, 20);

    LinearLayout assist = card(ui);
    assist.addView(sectionTitle(ui, "system_assistant_role"));
    boolean assistantRole = QoPrefs.INSTANCE.get(app).getBoolean("voice_assist_role", false);
    addTop(ui, assist, toggleCard(ui, QoLocalization.t("system_assistant_role"),
        QoLocalization.t("system_assistant_role_hint"), assistantRole), 18);
    setClick(assist.getChildAt(assist.getChildCount() - 1), () -> {
      // Here enabled already holds the new value, the inverse of the wake handlers above, so it is
      // written as is.
      boolean enabled = !QoPrefs.INSTANCE.get(app).getBoolean("voice_assist_role", false);
      QoPrefs.INSTANCE.set(app, "voice_assist_role", enabled);
      QoAssist.INSTANCE.sync(app);
      app.showScreen("voice");
    });
    boolean freeMic = QoPrefs.INSTANCE.voiceFreeMic(app);
    addTop(ui, assist, toggleCard(ui, QoLocalization.t("release_stock_wake_word"),
        QoLocalization.t("release_stock_wake_word_hint"), freeMic), 14);
    setClick(assist.getChildAt(assist.getChildCount() - 1), () -> {
      boolean enabled = !QoPrefs.INSTANCE.voiceFreeMic(app);
      QoPrefs.INSTANCE.set(app, "voice_free_mic", enabled);
      // The new value is both stored and passed straight to freeMicrophone.
      QoActions.INSTANCE.freeMicrophone(app, enabled);
      app.showScreen("voice");
    });
    addTop(ui, col, assist, 20);

    LinearLayout test = card(ui);
    test.addView(sectionTitle(ui, "command_test"));
    addTop(ui, test, ui.text(QoLocalization.t("command_test_hint"), 25, 500,
        ui.tx2()), 8);
    EditText input = new EditText(app);
    input.setSingleLine(true);
    input.setHint(QoLocalization.t("command_example"));
    input.setTextColor(ui.tx());
    input.setHintTextColor(ui.tx3());
    input.setTypeface(ui.font(500));
    input.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.px(28));
    input.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
    input.setBackground(ui.ring(ui.s2(), ui.line(), 2, 28));
    LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(96));
    inputParams.topMargin = ui.px(20);
    test.addView(input, inputParams);
    LinearLayout actions = ui.row();
    LinearLayout execute = ui.button(0, QoLocalization.t("execute_command"), 0, 96);
    // Blank or whitespace-only input only shows the example text as a toast; otherwise the
    // untrimmed text goes to runText.
    execute.setOnClickListener(v -> {
      String command = input.getText().toString();
      if (command.trim().isEmpty()) {
        Toast.makeText(app, QoLocalization.t("command_example"), Toast.LENGTH_SHORT).show();
      } else {
        QoVoiceService.INSTANCE.runText(app, command);
      }
    });
    actions.addView(execute, new LinearLayout.LayoutParams(0, ui.px(96), 1));
    LinearLayout recognize = ui.button(1, QoLocalization.t("recognize_only"), 0, 96);
    LinearLayout.LayoutParams recognizeParams = new LinearLayout.LayoutParams(0, ui.px(96), 1);
    recognizeParams.leftMargin = ui.px(18);
    // There is no emptiness check here, so even blank input is parsed and reported by
    // showParseResult.
    recognize.setOnClickListener(v -> {
      String command = input.getText().toString();
      showParseResult(app, command);
    });
    actions.addView(recognize, recognizeParams);
    addTop(ui, test, actions, 18);
    addTop(ui, col, test, 20);

    LinearLayout commands = card(ui);
    commands.addView(sectionTitle(ui, "recognized_russian_commands"));
    // The count comes from the same list iterated below, so the header always matches the number
    // of rows.
    addTop(ui, commands, ui.text(QoLocalization.f("supported_command_count", QoVoiceCommands.INSTANCE.getCommands().size()),
        24, 500, ui.tx2()), 8);
    for (QoVoiceCommands.Cmd command : QoVoiceCommands.INSTANCE.getCommands()) {
      // Each sample is wrapped in curly quotes; only the sample is shown, not the command title.
      TextView row = ui.text("“" + command.getSample() + "”", 25, 500, ui.tx());
      row.setTypeface(ui.font(500), 0);
      addTop(ui, commands, row, 8);
    }
    addTop(ui, col, commands, 20);

    LinearLayout diagnostics = card(ui);
    diagnostics.addView(sectionTitle(ui, "diagnostics"));
    // Each boolean maps to the "enabled" or "off" string, read once at build time.
    addDiagnostic(ui, diagnostics, QoLocalization.t("assistant_enabled"),
        QoLocalization.t(voiceEnabled ? "enabled" : "off"));
    addDiagnostic(ui, diagnostics, QoLocalization.t("recording_now"),
        QoLocalization.t(QoVoiceService.INSTANCE.listening() ? "enabled" : "off"));
    addDiagnostic(ui, diagnostics, QoLocalization.t("button_visible"),
        QoLocalization.t(QoVoiceButton.INSTANCE.visible() ? "enabled" : "off"));
    addDiagnostic(ui, diagnostics, QoLocalization.t("steering_listener_active"),
        QoLocalization.t(QoVoiceKnob.INSTANCE.active() ? "enabled" : "off"));
    File modelDir = QoVoiceAsr.INSTANCE.modelDir(app);
    // A null modelDir is shown as the missing-model text instead of a path.
    addDiagnostic(ui, diagnostics, QoLocalization.t("model_location"),
        modelDir == null ? QoLocalization.t("speech_model_missing") : modelDir.getAbsolutePath());
    // Error rows appear only when the speech engine or climate singleton reports a non-null last
    // error.
    if (QoVoiceAsr.INSTANCE.lastError() != null) {
      addDiagnostic(ui, diagnostics, QoLocalization.t("speech_engine_missing"), QoVoiceAsr.INSTANCE.lastError());
    }
    if (QoClimate.INSTANCE.lastError() != null) {
      addDiagnostic(ui, diagnostics, QoLocalization.t("climate"), QoClimate.INSTANCE.lastError());
    }
    addTop(ui, col, diagnostics, 20);

    return scroll;
  }

  /**
   * READY and NO_MODEL get their own strings; every other state, null included, falls through to
   * the engine-missing text.
   */
  private static String stateLabel(QoVoiceAsr.State state) {
    if (state == QoVoiceAsr.State.READY) {
      return QoLocalization.t("ready_to_listen");
    }
    if (state == QoVoiceAsr.State.NO_MODEL) {
      return QoLocalization.t("speech_model_missing");
    }
    return QoLocalization.t("speech_engine_missing");
  }

  /**
   * Shared card look used by every section: a column with the s1 rounded background and the same
   * padding on all four sides.
   */
  private static LinearLayout card(Qo ui) {
    LinearLayout panel = ui.col();
    panel.setBackground(ui.rr(ui.s1(), 44));
    panel.setPadding(ui.px(32), ui.px(28), ui.px(32), ui.px(28));
    return panel;
  }

  private static TextView sectionTitle(Qo ui, String key) {
    return ui.text(QoLocalization.t(key), 34, 700, ui.tx());
  }

  /**
   * Builds one toggle row: title and hint on the left taking all free width, a fixed 112 by 68
   * toggle on the right. The toggle only displays value; clicks are wired later on the returned
   * row through setClick, so the whole row reacts.
   */
  private static View toggleCard(Qo ui, String title, String hint, boolean value) {
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(ui.pressable(ui.rr(ui.s2(), 32),
        ui.rr(ui.s3(), 32)));
    row.setPadding(ui.px(24), ui.px(20), ui.px(24), ui.px(20));
    LinearLayout meta = ui.col();
    meta.addView(ui.text(title, 28, 700, ui.tx()));
    addTop(ui, meta, ui.text(hint, 23, 500, ui.tx2()), 4);
    row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ui.px(112), ui.px(68));
    toggleParams.leftMargin = ui.px(24);
    row.addView(ui.toggle(value, 112, 68), toggleParams);
    ui.press(row);
    return row;
  }

  /**
   * The clicked View passed to the listener is ignored; only the Runnable runs.
   */
  private static void setClick(View view, Runnable action) {
    view.setOnClickListener(v -> action.run());
  }

  /**
   * Adds child at full parent width and wrapped height with topDp, passed through ui.px, as its
   * top margin; these params replace any the child already had.
   */
  private static void addTop(Qo ui, LinearLayout parent, View child, float topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = ui.px(topDp);
    parent.addView(child, params);
  }

  /**
   * One label/value line: the label takes the free width and the value sits right-aligned at its
   * own width.
   */
  private static void addDiagnostic(Qo ui, LinearLayout parent, String label, String value) {
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(ui.text(label, 24, 600, ui.tx2()),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView detail = ui.text(value, 24, 600, ui.tx());
    detail.setGravity(Gravity.END);
    row.addView(detail);
    addTop(ui, parent, row, 10);
  }

  /**
   * The raw text is normalized first and the normalized form is matched, so the failure toast
   * shows what the matcher saw rather than what was typed. Only the matched command's title is
   * used; the MatchResult half of the pair is ignored.
   */
  private static void showParseResult(QoMainActivity app, String raw) {
    String normalized = QoVoiceCommands.INSTANCE.normalize(raw);
    Pair<QoVoiceCommands.Cmd, MatchResult> match = QoVoiceCommands.INSTANCE.match(normalized);
    if (match == null) {
      Toast.makeText(app, QoLocalization.t("not_understood") + ": " + normalized, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(app, QoLocalization.f("recognized_command_result", match.getFirst().getTitle()),
          Toast.LENGTH_LONG).show();
    }
  }
}
