/*
 * Brings up the soft keyboard once per boot through an invisible one-pixel overlay field, then
 * hides and reshows it and logs the keyboard and navigation-bar inset heights. run decides whether
 * this boot still needs a warm-up, records the boot marker and hands off to the main thread. start
 * adds the field and begins a timed chain on mainThreadHandler: the check runs at 1.2 s, the
 * reshow 0.4 s later, and the report 0.9 s after that. The report ends with cleanup, and a
 * separate cleanup at 6 s acts as a fallback.
 */
package az.qiyuan.os

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Прогрев клавиатуры.
 *
 * Один раз за загрузку невидимое поле 1×1 в оверлейном окне вызывает IME,
 * затем клавиатура прячется и поднимается снова, а в лог пишется высота панели.
 *
 * «Тёплый» помечается на boot id (время загрузки в секундах): ребут =
 * другое число.
 */
internal object QoKeyboardWarmup {

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    fun run(ctx: Context, revalidateAfterPackageChange: Boolean = false) {
        // revalidateAfterPackageChange — прогреть снова, даже если в эту загрузку уже грели.
        val appCtx = ctx.applicationContext
        val boot = bootId()
        // The marker is written before any work runs, so a warm-up that fails to add its window is
        // not retried in the same boot unless revalidateAfterPackageChange is true.
        if (!revalidateAfterPackageChange &&
            QoPrefs.getString(appCtx, "kbd_warm_boot") == boot)
            return
        QoPrefs.setString(appCtx, "kbd_warm_boot", boot)

        // Views must be created and added on a looper thread, so the work is posted to the main
        // thread and run itself may be called from any thread.
        mainThreadHandler.post {
            startWarmupOnMainThread(appCtx)
        }
    }

    /** Запуск прогрева; вызывается на главной нити. */
    internal fun startWarmupOnMainThread(appCtx: Context) {
        start(appCtx)
    }

    /**
     * Wall-clock time minus time since boot gives the moment of boot, one number for the whole
     * boot; for example, 5_000_000 ms wall clock and 2_000_000 ms elapsed give "3000".
     */
    private fun bootId(): String =
        ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L).toString()

    private fun start(appCtx: Context) {
            val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val imm = appCtx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Поле прозрачное и размером 1×1 — его не видно.
            val field = EditText(appCtx).apply {
                setBackgroundColor(Color.TRANSPARENT)
                setTextColor(Color.TRANSPARENT)
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                isCursorVisible = false
            }

            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it
            // addView throws and the catch below logs it. FLAG_NOT_TOUCH_MODAL passes touches
            // outside the 1×1 window to windows behind, and the window stays focusable so the
            // field can hold input focus.
            val lp = WindowManager.LayoutParams(
                1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                // Asks the system to show the keyboard when this window gains focus, alongside the
                // explicit showSoftInput call.
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            }

            val cleanup = Runnable { removeWarmupInputView(imm, field, wm) }

            try {
                wm.addView(field, lp)
                field.requestFocus()
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
                // Через 1,2 с прячем клавиатуру и поднимаем снова, сравнивая высоту панели.
                mainThreadHandler.postDelayed({ verifyWarmupInputMethod(field, imm, cleanup) }, 1200L)
                // On the normal path cleanup has already run at about 2.5 s, so this second call
                // finds the view gone and runCatching absorbs the removeView failure.
                mainThreadHandler.postDelayed(cleanup, 6000L)
            } catch (e: Throwable) {
                QoDebugLog.fail(QoLocalization.t("keyboard_warm_up_did_not_start") + e.javaClass.simpleName)
            }
    }

    private fun removeWarmupInputView(imm: InputMethodManager, field: EditText, wm: WindowManager) {
        // Each step is wrapped separately so a failed hide still lets the view be removed;
        // removeView throws if the view is already detached.
        runCatching { imm.hideSoftInputFromWindow(field.windowToken, 0) }
        runCatching { wm.removeView(field) }
    }

    private fun verifyWarmupInputMethod(field: EditText, imm: InputMethodManager, cleanup: Runnable) {
        // Keyboard inset from the first request, measured before hiding, serves as the baseline.
        val before = imeHeight(field)
        imm.hideSoftInputFromWindow(field.windowToken, 0)
        mainThreadHandler.postDelayed(
            { showWarmupInputMethod(field, imm, before, cleanup) }, 400L)
    }

    private fun showWarmupInputMethod(
        field: EditText,
        imm: InputMethodManager,
        before: Int,
        cleanup: Runnable,
    ) {
        field.requestFocus()
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        // Waits 0.9 s so the keyboard can finish appearing before its inset is read.
        mainThreadHandler.postDelayed({ reportWarmupResult(field, before, cleanup) }, 900L)
    }

    private fun reportWarmupResult(field: EditText, before: Int, cleanup: Runnable) {
        val after = imeHeight(field)
        val bar = navHeight(field)
        // With before and after both 0, the keyboard never showed. When after is larger, for
        // example 0 → 840, the keyboard came up only on the second request and this is logged as
        // success. Anything else, for example 840 → 840, means it was already working.
        when {
            before == 0 && after == 0 -> QoDebugLog.add(QoLocalization.t("keyboard_warm_up_ran_idle_the_keyboard_did_not_appear"))
            after > before -> QoDebugLog.ok(
                QoLocalization.t("keyboard_warmed_up_the_keyboard_appeared_above_the_bar") +
                    "${before} → ${after}" + QoLocalization.t("bar") + bar + ")")
            else -> QoDebugLog.add(QoLocalization.t("keyboard_warm_up_not_needed_height") + after + QoLocalization.t("bar_panel") + bar + ")")
        }
        // Ends the chain; the 6 s fallback later repeats the removal.
        cleanup.run()
    }

    /** Высота панели IME по нижнему отступу окна. */
    private fun imeHeight(view: View): Int = runCatching {
        // Bottom IME inset of the window, 0 when insets are not attached yet or the call fails.
        view.rootWindowInsets?.getInsets(WindowInsets.Type.ime())?.bottom ?: 0
    }.getOrDefault(0)

    /** Высота полосы навигации — для лога. */
    private fun navHeight(view: View): Int = runCatching {
        view.rootWindowInsets?.getInsets(WindowInsets.Type.navigationBars())?.bottom ?: 0
    }.getOrDefault(0)
}
