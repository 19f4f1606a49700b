/*
 * Shows a dark drawer of window pairs from QoPresets over all apps and starts a chosen pair in one
 * of two modes. build adds a full-screen translucent scrim window through WindowManager, pins the
 * drawer to its end edge and slides it in. drop slides the drawer out and removes the window. The
 * singleton holds view, panel, panelWidth and opened; show, hide and toggle reach build and drop
 * through onMain. Tapping a filled tile opens its mode buttons and closes any other; a mode button
 * calls launch, which closes the drawer and arranges the windows on a worker thread.
 */
package az.qiyuan.os

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

/**
 * Боковая шторка «Пары окон» (тёмная, с отступами, закругление слева).
 *
 * Рисуется поверх всего полноэкранным оверлеем. Тап по паре раскрывает
 * кнопки режимов, кнопка режима раскладывает окна. Закрытие по свайпу
 * делаем сами, касания идут в шторку.
 */
object QoWindowPanel {

    /**
     * Colour strings go through color(); the eight-digit values carry an alpha byte ahead of RGB,
     * so the scrim, the drawer and the empty tile are partly see-through.
     */
    private const val SCRIM = "#66000000"
    private const val PANEL_BG = "#F0161A20"
    private const val TILE = "#2A303A"
    private const val TILE_OPEN = "#25344B"
    private const val TILE_EMPTY = "#26262C35"
    private const val ACCENT = "#3B82F7"
    private const val SURFACE3 = "#333B46"
    private const val TEXT = "#F1F4F7"
    private const val TEXT3 = "#7B848E"

    /**
     * Main-looper handler shared by onMain, toast and the removal fallback timer in drop.
     */
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var view: View? = null

    /** Сам экран-шторка — отсюда её уводим за правый край при закрытии. */
    private var panel: View? = null
    /**
     * Drawer width in pixels, set by build and used by drop as the slide-out distance.
     */
    private var panelWidth = 0

    /** Открыта ли шторка. */
    fun visible(): Boolean = view != null

    /** Показать шторку. */
    fun show(ctx: Context) {
        // The application context is captured before posting, so the posted block does not hold
        // the caller's context.
        val app = ctx.applicationContext
        onMain { build(app) }
    }

    /** Закрыть шторку, если открыта. */
    fun hide() = onMain { drop() }

    /** Переключить видимость. */
    fun toggle(ctx: Context) {
        val app = ctx.applicationContext
        onMain {
            // The check runs inside the main-thread block, so it sees view as it is when the block
            // runs, not when toggle was called.
            if (view != null) drop() else build(app)
        }
    }

    private fun onMain(block: () -> Unit) {
        // Runs at once on the main thread; from any other thread the block is queued and runs
        // later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun build(ctx: Context) {
        // A second build while shown does nothing, and so does a build while the QoPrefs.winPanel
        // setting is off.
        if (view != null) return
        if (!QoPrefs.winPanel(ctx)) return
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val dm = ctx.resources.displayMetrics
        // Scale from the 1400 px design width, floored at 0.9. A 1080 px screen gives 0.77, raised
        // to 0.9, so panelWidth is 309. A 2800 px screen gives 2.0, so panelWidth is 688.
        val s = maxOf(0.9f, dm.widthPixels / DESIGN_WIDTH)
        // New tiles are built below, so no earlier index can still count as expanded.
        opened = -1
        panelWidth = (344 * s).toInt()

        // Сама шторка — справа, на всю высоту.
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = leftRounded(PANEL_BG, (24 * s).toInt())
            setPadding((16 * s).toInt(), (16 * s).toInt(), (16 * s).toInt(), (16 * s).toInt())
            isClickable = true // чтобы нажатие не уходило на скрим и не закрывало
        }
        panel.addView(header(ctx, s))
        // The header is child 0 and every preset, null or not, adds one slot after it; collapseAll
        // relies on this order. The index i is the preset position that launch later passes to
        // QoPresets.setLive.
        QoPresets.all(ctx).forEachIndexed { i, p ->
            panel.addView(slot(ctx, s, i, p))
        }
        // Свайп вправо дальше порога закрывает шторку.
        panel.setOnTouchListener(closeOnSwipe(s))

        // Полноэкранная подложка: тап мимо шторки закрывает.
        val scrim = FrameLayout(ctx).apply {
            setBackgroundColor(color(SCRIM))
            isClickable = true
            // Only taps that no child of the drawer consumes reach the scrim, because the drawer
            // is clickable and sits on top.
            setOnClickListener { hide() }
        }
        scrim.addView(
            panel,
            FrameLayout.LayoutParams(
                panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END,
            ),
        )

        // Full-screen overlay window, so taps outside the drawer land on the scrim.
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath. TYPE_APPLICATION_OVERLAY
        // needs the draw-over-apps permission.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }

        // If addView throws, for example when the overlay permission is missing, the error is
        // logged and both fields are reset, so visible() stays false.
        runCatching {
            wm.addView(scrim, lp)
            view = scrim
            this.panel = panel
            // Выезжаем справа, а не появляемся сразу.
            panel.translationX = panelWidth.toFloat()
            // Slides in over 220 ms, the same length as the exit slide in drop.
            panel.animate().translationX(0f).setDuration(220).start()
        }.onFailure {
            QoDebugLog.fail(QoLocalization.t("window_panel_did_not_start") + it.javaClass.simpleName + ": ${it.message}")
            view = null
            this.panel = null
        }
    }

    /** Помним, какая пара сейчас раскрыта. */
    private var opened = -1

    /**
     * The fields are cleared before the exit animation. visible() turns false at once, and a new
     * build can add a fresh overlay while the old one is still sliding out.
     */
    fun drop() {
        val v = view ?: return
        val p = panel
        val w = panelWidth
        view = null
        panel = null
        opened = -1
        val wm = v.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        var done = false
        // Both the animation end action and the delayed fallback run this same Runnable on the
        // main thread. The done flag lets only the first one remove the window.
        val remove = Runnable { if (!done) { done = true
            runCatching { wm?.removeView(v) }
                .onFailure { QoDebugLog.fail(QoLocalization.t("window_panel_did_not_close") + it.javaClass.simpleName) }
        } }
        // The drawer is null only if build never finished, so the window is removed without
        // animation.
        if (p == null) {
            remove.run()
        } else {
            // Сперва уводим шторку за край, потом снимаем оверлей.
            p.animate().translationX(w.toFloat()).setDuration(220)
                .withEndAction(remove).start()
            main.postDelayed(remove, 400) // страховка, если анимация не дошла
        }
    }

    // ─── Заголовок ───────────────────────────────────────────────────────

    private fun header(ctx: Context, s: Float) = TextView(ctx).apply {
        text = QoLocalization.t("window_pairs_pary_okon")
        setTextColor(color(TEXT3))
        typeface = Typeface.DEFAULT_BOLD
        size(this, 12f, s)
        letterSpacing = 0.09f
        setPadding((6 * s).toInt(), (4 * s).toInt(), 0, (14 * s).toInt())
    }

    // ─── Слот: кнопка запуска + кнопки режимов ───────────────────────────

    private fun slot(ctx: Context, s: Float, index: Int, pair: QoPresets.Pair?): View {
        // Each slot is a column: child 0 is the tile and child 1 the hidden mode row. An empty
        // slot has just one child, so collapseAll skips it.
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        if (pair == null) {
            col.addView(emptyTile(ctx, s))
            return col
        }

        val tile = filledTile(ctx, s, pair)
        // Режимы спрятаны до тапа по паре.
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(0, 0, 0, (10 * s).toInt())
        }
        // DASHBOARD is the accent-coloured primary button; FULLSCREEN uses the plain surface
        // colour.
        row.addView(action(ctx, s, QoPairMode.DASHBOARD.title, true) {
            launch(ctx, index, pair, QoPairMode.DASHBOARD)
        })
        row.addView(action(ctx, s, QoPairMode.FULLSCREEN.title, false) {
            launch(ctx, index, pair, QoPairMode.FULLSCREEN)
        })
        // The tile and row are captured per slot, so each tile expands only its own mode row.
        tile.setOnClickListener { showPairActions(index, row, tile, s, it) }

        col.addView(tile)
        col.addView(row)
        return col
    }

    /** Раскрываем пару и сворачиваем ту, что была открыта. */
    private fun showPairActions(index: Int, row: LinearLayout, tile: View, s: Float, v: View) {
        // alreadyOpen is read before collapseAll resets opened. A second tap on an open pair then
        // just closes it.
        val alreadyOpen = opened == index
        collapseAll()
        if (!alreadyOpen) {
            opened = index
            row.visibility = View.VISIBLE
            // The open tile gets the TILE_OPEN colour with the same 16*s radius; collapseAll
            // restores TILE.
            tile.background = round(TILE_OPEN, (16 * s).toInt())
        }
    }

    /** Плитка пары: две иконки, названия и соотношение. */
    private fun filledTile(ctx: Context, s: Float, p: QoPresets.Pair) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = round(TILE, (16 * s).toInt())
        setPadding((12 * s).toInt(), 0, (12 * s).toInt(), 0)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (76 * s).toInt(),
        ).apply { bottomMargin = (10 * s).toInt() }

        // The left icon keeps the 46*s size set in icon(). The right icon gets new params of the
        // same size plus a 6*s gap.
        addView(icon(ctx, s, p.left))
        addView(
            icon(ctx, s, p.right),
            LinearLayout.LayoutParams((46 * s).toInt(), (46 * s).toInt()).apply {
                leftMargin = (6 * s).toInt()
            },
        )
        val text = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((12 * s).toInt(), 0, 0, 0)
        }
        text.addView(TextView(ctx).apply {
            this.text = "${label(ctx, p.left)} + ${label(ctx, p.right)}"
            setTextColor(color(TEXT))
            typeface = Typeface.DEFAULT_BOLD
            size(this, 15f, s)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        })
        text.addView(TextView(ctx).apply {
            // ratio is read as the left share in percent, so a ratio of 60 shows "60 / 40".
            this.text = "${p.ratio} / ${100 - p.ratio}"
            setTextColor(color(TEXT3))
            typeface = Typeface.MONOSPACE
            size(this, 12f, s)
            setPadding(0, (3 * s).toInt(), 0, 0)
        })
        // Zero width with weight 1 gives the text column all the width left after the icons, so a
        // long name is cut with an ellipsis.
        addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Пустой слот. */
    private fun emptyTile(ctx: Context, s: Float) = TextView(ctx).apply {
        text = QoLocalization.t("free_add_a_pair_in_the_app")
        setTextColor(color(TEXT3))
        size(this, 13f, s)
        gravity = Gravity.CENTER_VERTICAL
        background = round(TILE_EMPTY, (16 * s).toInt())
        setPadding((16 * s).toInt(), 0, (16 * s).toInt(), 0)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (76 * s).toInt(),
        ).apply { bottomMargin = (10 * s).toInt() }
    }

    /** Кнопка режима; primary — с акцентным фоном. */
    private fun action(
        ctx: Context,
        s: Float,
        title: String,
        primary: Boolean,
        onClick: () -> Unit,
    ) = TextView(ctx).apply {
        text = title
        isAllCaps = false
        gravity = Gravity.CENTER
        setTextColor(color(if (primary) "#FFFFFF" else TEXT))
        typeface = Typeface.DEFAULT_BOLD
        size(this, 15f, s)
        background = round(if (primary) ACCENT else SURFACE3, (14 * s).toInt())
        // Drops the default press animator so the button keeps its flat rounded look.
        stateListAnimator = null
        isClickable = true
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (50 * s).toInt(),
        ).apply { bottomMargin = (8 * s).toInt() }
        setOnClickListener { onClick() }
    }

    /** Сворачиваем все раскрытые слоты. */
    private fun collapseAll() {
        opened = -1
        // After drop, panel is null, so only opened is reset.
        val col = panel as? ViewGroup ?: return
        for (i in 0 until col.childCount) {
            val slot = col.getChildAt(i) as? ViewGroup ?: continue
            // The header is a TextView, not a ViewGroup, so the line above skips it; empty slots
            // fail this count.
            if (slot.childCount < 2) continue
            slot.getChildAt(1).visibility = View.GONE
            val t = slot.getChildAt(0)
            // The radius is read back from the tile's current drawable, so the collapsed tile
            // keeps its rounding; a non-gradient background gives 0.
            t.background = round(TILE, cornerOf(t))
        }
    }

    private fun cornerOf(v: View) =
        ((v.background as? GradientDrawable)?.cornerRadius ?: 0f).toInt()

    // ─── Запуск ──────────────────────────────────────────────────────────

    fun launch(ctx: Context, index: Int, p: QoPresets.Pair, mode: QoPairMode) {
        // The drawer is closed first, so the overlay is already on its way out before any window
        // moves.
        drop()
        toast(ctx, QoLocalization.t("arranging_windows"))
        val app = ctx.applicationContext
        val name = "${label(app, p.left)} + ${label(app, p.right)}"
        // Раскладка идёт в отдельном потоке.
        Thread {
            // An exception becomes -1. Otherwise the result counts placed windows, and only 2
            // marks the pair as live.
            val placed = runCatching {
                when (mode) {
                    QoPairMode.DASHBOARD -> QoWindowManager.splitDashboard(
                        app, p.left, p.right, p.ratio, QoWindowManager.MODE_MULTI_WINDOW, false)
                    QoPairMode.FULLSCREEN -> QoWindowManager.splitFullscreen(
                        app, p.left, p.right, p.ratio, false)
                }
            }.getOrElse {
                QoDebugLog.fail("${QoLocalization.t("window_panel")}$name${QoLocalization.t("failed_sorvalos")}${it.javaClass.simpleName}: ${it.message}")
                -1
            }
            if (placed == 2) {
                // Оба окна встали — пара запущена.
                QoPresets.setLive(app, index, mode)
                return@Thread
            }
            // A count from 0 to 1 is logged with the mode and count before the toast; the -1
            // exception case was already logged above.
            if (placed >= 0) {
                QoDebugLog.fail(
                    QoLocalization.t("window_panel") + name +
                    " («${mode.title}${QoLocalization.t("windows_placed")}$placed${QoLocalization.t("of_two")}")
                // Встало меньше двух окон.
                toast(app, QoLocalization.t("could_not_arrange_the_windows"))
            } else {
                toast(app, QoLocalization.t("could_not_arrange_the_windows"))
            }
        }.start()
    }

    // ─── Жесты ───────────────────────────────────────────────────────────

    /** Свайп вправо дальше порога (и больше, чем по вертикали) закрывает шторку. */
    private fun closeOnSwipe(s: Float) = object : View.OnTouchListener {
        // dx and dy keep the raw screen coordinates of ACTION_DOWN, and each move measures from
        // them.
        private var dx = 0f
        private var dy = 0f
        // Scaled like the layout: at s = 0.9 the drawer closes after 72 px to the right.
        private val threshold = SWIPE_CLOSE * s

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dx = e.rawX; dy = e.rawY
                    return true // забираем касание, иначе прочитать движение нельзя
                }
                MotionEvent.ACTION_MOVE -> {
                    val right = e.rawX - dx
                    val down = e.rawY - dy
                    // The swipe must be longer than the threshold and also more horizontal than
                    // vertical. Later moves may call hide again, and drop returns at once once
                    // view is null.
                    if (right > threshold && right > abs(down)) hide()
                }
            }
            // Every event is consumed, so touches on the drawer's own background never reach the
            // scrim.
            return true
        }
    }

    // ─── Мелочи ──────────────────────────────────────────────────────────

    private fun label(ctx: Context, pkg: String): String = runCatching {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    private fun icon(ctx: Context, s: Float, pkg: String) = ImageView(ctx).apply {
        // If the icon cannot be loaded, a grey rounded square takes its place.
        runCatching { setImageDrawable(ctx.packageManager.getApplicationIcon(pkg)) }
            .onFailure { background = round("#3A424E", (10 * s).toInt()) }
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams((46 * s).toInt(), (46 * s).toInt())
    }

    private fun toast(ctx: Context, text: String) {
        val app = ctx.applicationContext
        // Always posted to the main looper, so launch's worker thread can call it; a failure to
        // show is ignored.
        main.post { runCatching { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() } }
    }

    /**
     * Sizes are set in pixels as design sp times s, so the system font scale does not change them.
     */
    private fun size(v: TextView, sp: Float, s: Float) =
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s)

    /**
     * A malformed colour string falls back to dark grey instead of throwing.
     */
    private fun color(hex: String) =
        runCatching { Color.parseColor(hex) }.getOrElse { Color.DKGRAY }

    private fun round(hex: String, r: Int) = GradientDrawable().apply {
        setColor(color(hex)); cornerRadius = r.toFloat()
    }

    /** Шторка прижата к правому краю — закруглены только левые углы. */
    private fun leftRounded(hex: String, r: Int) = GradientDrawable().apply {
        setColor(color(hex))
        val rr = r.toFloat()
        // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two left corners are rounded.
        cornerRadii = floatArrayOf(rr, rr, 0f, 0f, 0f, 0f, rr, rr)
    }

    /** Ширина дизайна — от неё считаем масштаб. */
    private const val DESIGN_WIDTH = 1400f

    /** Путь свайпа вправо, после которого шторка закрывается (до масштаба). */
    private const val SWIPE_CLOSE = 80f
}
