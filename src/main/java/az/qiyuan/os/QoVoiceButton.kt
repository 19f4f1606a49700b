/*
 * Keeps at most one floating voice button window on screen, added or removed by sync according to
 * the two voice settings; a tap starts or stops listening through QoVoiceService.listen. The view
 * field is the only state: it is non-null exactly while the window is added, so calling show or
 * hide twice does nothing more.
 */
package az.qiyuan.os

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/** Плавающая кнопка микрофона поверх всех окон; нажатие — QoVoiceService.listen. */
object QoVoiceButton {

    /**
     * The added overlay view, or null. It is set only after addView succeeds, so a refused window
     * leaves it null and the next sync tries again.
     */
    private var view: View? = null

    fun visible(): Boolean = view != null

    /** Показывает кнопку, пока включены голос и voice_button, иначе убирает. */
    fun sync(ctx: Context) {
        // The window is tied to the application context, not to the activity that called sync.
        val app = ctx.applicationContext
        if (QoPrefs.voice(app) && QoPrefs.voiceButton(app)) show(app) else hide()
    }

    private fun show(ctx: Context) {
        if (view != null) return
        val ui = Qo(ctx)
        val size = ui.px(112f)
        val button = FrameLayout(ctx).apply {
            background = ui.rr(ui.accent(), 56f)
            contentDescription = QoLocalization.t("voice_assistant")
            addView(ui.icon(R.drawable.ic_qo_voice, ui.tx(), 56f),
                FrameLayout.LayoutParams(ui.px(56f), ui.px(56f), Gravity.CENTER))
            setOnClickListener { QoVoiceService.listen(ctx) }
        }
        ui.press(button)
        val lp = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With END and BOTTOM gravity, x and y are offsets from the right and bottom edges of
            // the screen.
            gravity = Gravity.END or Gravity.BOTTOM
            x = ui.px(32f)
            y = ui.px(160f)
        }
        // addView throws without the overlay permission; the button then stays hidden.
        runCatching {
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(button, lp)
            view = button
        }.onFailure { QoDebugLog.fail("Voice: floating button did not show — ${it.javaClass.simpleName}: ${it.message}") }
    }

    private fun hide() {
        val v = view ?: return
        // Cleared before removal, so a failed removeView still leaves the button counted as
        // hidden.
        view = null
        runCatching { (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) }
    }
}
