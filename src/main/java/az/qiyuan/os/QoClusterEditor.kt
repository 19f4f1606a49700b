package az.qiyuan.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The map's drawing surface. Every drawn item is placed in real display pixels, scaled to fill the view.
 *
 *  • The actual app (snapshot) is drawn as a bitmap into the mapped rect.
 *  • The window rect = thin solid frame + 4 RESIZE corner handles (opposite corner anchored) +
 *    4 CROP tabs on the edges (drag one in/out to trim that edge from the final capture).
 *  • Body drag moves the window. Move and resize drags round to real pixels and clamp to the display.
 */
class QoClusterEditor(ctx: Context) : View(ctx) {

    private val d = resources.displayMetrics.density
    private fun dp(v: Float) = v * d
    private val handleR = dp(11f)
    private val touchSlop = dp(22f)        // generous grab areas
    private val tabLen = dp(26f)           // crop tab inset from its edge

    /** What the editor reports. Geometry in real display pixels. */
    var onChange: ((QoClusterMap.Geom) -> Unit)? = null     // live, during drag
    var onCommit: ((QoClusterMap.Geom) -> Unit)? = null     // on drag end

    // ---- model ----
    var dispW = 1920; private set
    var dispH = 532; private set
    var geom = QoClusterMap.Geom(); private set
    var hasApp = false
    var dispId = -1
    private var snap: Bitmap? = null

    // ---- layout: exact display-area rect in view space ----
    private var ox = 0f; private var oy = 0f
    private var canvasW = 0f; private var canvasH = 0f
    private var s = 1f                     // display px -> canvas px

    // ---- palette ----
    private val cSurface = Color.parseColor("#20262F")
    private val cGrid = Color.parseColor("#2C333D")
    private val cFrame = Color.parseColor("#3B82F7")
    private val cHandle = Color.parseColor("#F1F4F7")
    private val cShade = Color.parseColor("#B3000000")   // cropped-away overlay
    private val cProbe = Color.parseColor("#DD00E5FF")
    private val cHint = Color.parseColor("#7B848E")

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mirror = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val ticker = Handler(Looper.getMainLooper())
    private val pull = object : Runnable {
        override fun run() {
            if (hasApp && isAttachedToWindow) {
                // Snapshot width is bounded to 64..640 px whatever the window size; the bitmap is
                // stretched into the mapped rect.
                QoClusterMap.snapshot(dispId, geom.w.coerceIn(64, 640))?.let { snap = it; invalidate() }
            }
            // Reposts itself every 130 ms while attached; onDetachedFromWindow removes it, and a
            // tick after detach only reschedules.
            ticker.postDelayed(this, 130)
        }
    }

    fun setModel(w: Int, h: Int, g: QoClusterMap.Geom, hasApp: Boolean) {
        dispW = w.coerceAtLeast(1); dispH = h.coerceAtLeast(1)
        geom = g; this.hasApp = hasApp
        // A new display size of the same aspect keeps the view size, so no onSizeChanged follows:
        // the scale is worked out again here.
        if (width > 0) onSizeChanged(width, height, width, height)
        // Drops the old snapshot so a bitmap from the previous model is not drawn until the next
        // poll.
        snap = null; requestLayout(); invalidate()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); ticker.post(pull) }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); ticker.removeCallbacks(pull) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows the display aspect ratio over the width minus 24dp of padding, then adds
        // the padding back and 12dp more for the legend's line below the canvas.
        val h = ((w - dp(24f)) * dispH / dispW + dp(36f)).roundToInt()
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val pad = dp(12f)
        canvasW = w - pad * 2
        canvasH = canvasW * dispH / dispW
        // s maps one display pixel to canvas pixels; sx/sy and touch deltas both depend on it.
        s = canvasW / dispW
        ox = pad; oy = pad
    }

    private fun sx(x: Int) = ox + x * s
    private fun sy(y: Int) = oy + y * s

    override fun onDraw(canvas: Canvas) {
        // canvas surface
        paint.style = Paint.Style.FILL; paint.color = cSurface
        canvas.drawRoundRect(RectF(ox, oy, ox + canvasW, oy + canvasH), dp(10f), dp(10f), paint)
        paint.color = cGrid
        for (i in 1 until 4) for (j in 1 until 3)
            canvas.drawCircle(ox + canvasW * i / 4f, oy + canvasH * j / 3f, dp(1.4f), paint)

        val left = sx(geom.x); val top = sy(geom.y)
        val gw = geom.w * s;   val gh = geom.h * s
        val rect = RectF(left, top, left + gw, top + gh)

        // the app (snapshot, or a placeholder probe), with the crops shaded out
        val save = canvas.save()
        // Crop shading and the snapshot are clipped to the window rect; the frame and handles are
        // drawn after restore so they overhang it.
        canvas.clipRect(rect)
        val snapBmp = snap
        if (hasApp && snapBmp != null) canvas.drawBitmap(snapBmp, null, rect, mirror)
        else { paint.color = if (hasApp) Color.parseColor("#22303A") else cProbe; canvas.drawRect(rect, paint) }
        paint.color = cShade
        if (geom.cropL > 0f) canvas.drawRect(left, top, left + gw * geom.cropL, top + gh, paint)
        if (geom.cropR > 0f) canvas.drawRect(left + gw * (1f - geom.cropR), top, left + gw, top + gh, paint)
        if (geom.cropT > 0f) canvas.drawRect(left, top, left + gw, top + gh * geom.cropT, paint)
        if (geom.cropB > 0f) canvas.drawRect(left, top + gh * (1f - geom.cropB), left + gw, top + gh, paint)
        canvas.restoreToCount(save)

        // thin solid frame
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2f); paint.color = cFrame
        canvas.drawRoundRect(rect, dp(4f), dp(4f), paint)

        // resize handles at the 4 corners
        paint.style = Paint.Style.FILL
        for ((hx, hy) in corners(rect)) {
            paint.color = cFrame; canvas.drawCircle(hx, hy, handleR, paint)
            paint.color = cHandle; canvas.drawCircle(hx, hy, handleR - dp(4f), paint)
        }
        // crop tabs on the edge middles
        for ((tx, ty) in cropTabs(rect)) {
            paint.color = cFrame
            canvas.drawCircle(tx, ty, dp(7f), paint)
        }

        // legend
        paint.style = Paint.Style.FILL; paint.color = cHint; paint.textSize = dp(11f)
        canvas.drawText(QoLocalization.t("drag_a_corner_size_body_move_tab_inward_crop_the_edge"), ox, oy + canvasH + dp(16f), paint)
    }

    /**
     * Order TL, TR, BL, BR must match the index mapping in hitTest.
     */
    private fun corners(r: RectF): List<Pair<Float, Float>> =
        listOf(r.left to r.top, r.right to r.top, r.left to r.bottom, r.right to r.bottom)

    /** Crop tabs sit on each edge's middle, pushed inward by the current crop %. */
    private fun cropTabs(r: RectF): List<Pair<Float, Float>> {
        val cxL = r.left + r.width() * geom.cropL
        val cxR = r.right - r.width() * geom.cropR
        val cyT = r.top + r.height() * geom.cropT
        val cyB = r.bottom - r.height() * geom.cropB
        // Order L, R, T, B must match the index mapping in hitTest.
        return listOf(
            cxL + tabLen to r.centerY(),   // L
            cxR - tabLen to r.centerY(),   // R
            r.centerX() to cyT + tabLen,   // T
            r.centerX() to cyB - tabLen    // B
        )
    }

    // ---- drag state ----
    private enum class Mode { NONE, MOVE, TL, TR, BL, BR, CROP_L, CROP_R, CROP_T, CROP_B }
    private var mode = Mode.NONE
    private var startX = 0f; private var startY = 0f
    private var g0 = QoClusterMap.Geom()

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val left = sx(geom.x); val top = sy(geom.y)
        val rect = RectF(left, top, left + geom.w * s, top + geom.h * s)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.x; startY = e.y; g0 = geom
                mode = hitTest(e.x, e.y, rect)
                // Once a handle or the body is grabbed, the parent must not steal the gesture
                // (e.g. a scrolling container).
                parent?.requestDisallowInterceptTouchEvent(mode != Mode.NONE)
                // Returning false on a miss lets the touch fall through, and no later events of
                // that gesture reach this view.
                return mode != Mode.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == Mode.NONE) return false
                // View-space deltas are divided by s to get display pixels.
                applyDrag((e.x - startX) / s, (e.y - startY) / s)
                onChange?.invoke(geom); invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL also commits, so an interrupted drag keeps the last applied
                // geometry.
                if (mode != Mode.NONE) { onCommit?.invoke(geom); mode = Mode.NONE; return true }
            }
        }
        return false
    }

    private fun near(x: Float, y: Float, cx: Float, cy: Float) = hypot((x - cx).toDouble(), (y - cy).toDouble()) <= touchSlop

    private fun hitTest(x: Float, y: Float, r: RectF): Mode {
        // Corners are tested before crop tabs and the body, so where grab areas overlap on a small
        // window the resize handle wins.
        corners(r).forEachIndexed { i, (cx, cy) ->
            if (near(x, y, cx, cy)) return when (i) { 0 -> Mode.TL; 1 -> Mode.TR; 2 -> Mode.BL; else -> Mode.BR }
        }
        cropTabs(r).forEachIndexed { i, (tx, ty) ->
            if (near(x, y, tx, ty)) return when (i) { 0 -> Mode.CROP_L; 1 -> Mode.CROP_R; 2 -> Mode.CROP_T; else -> Mode.CROP_B }
        }
        if (r.contains(x, y)) return Mode.MOVE
        return Mode.NONE
    }

    private fun applyDrag(dx: Float, dy: Float) {
        // Minimum window side is 8% of display width but never below 80 px; 1920 wide gives 154
        // px, and it applies to height too.
        val minPx = (dispW * 0.08f).roundToInt().coerceAtLeast(80)
        var nx = g0.x; var ny = g0.y; var nw = g0.w; var nh = g0.h
        // The drag is rounded to whole display pixels from the gesture start (g0), not accumulated
        // per move event, so rounding error never builds up.
        val idx = dx.roundToInt(); val idy = dy.roundToInt()      // real pixels
        when (mode) {
            Mode.MOVE -> { nx = g0.x + idx; ny = g0.y + idy }
            Mode.BR -> { nw = g0.w + idx; nh = g0.h + idy }
            Mode.TR -> { ny = g0.y + idy; nw = g0.w + idx; nh = g0.h - idy }
            Mode.BL -> { nx = g0.x + idx; nw = g0.w - idx; nh = g0.h + idy }
            Mode.TL -> { nx = g0.x + idx; ny = g0.y + idy; nw = g0.w - idx; nh = g0.h - idy }
            else -> { applyCropDrag(dx, dy); return }
        }
        // A left or top handle dragged past the display's edge stops there and takes back the size
        // it grew beyond it, so the opposite edge stays anchored.
        if (nx < 0 && (mode == Mode.TL || mode == Mode.BL)) { nw += nx; nx = 0 }
        if (ny < 0 && (mode == Mode.TL || mode == Mode.TR)) { nh += ny; ny = 0 }
        // A min-size clamp on a left or top handle moves the origin back so the opposite corner
        // stays anchored. Example: dispW 1920 gives minPx 154; TL drag shrinking w to 100 shifts x
        // left by 54.
        if (nw < minPx) { if (mode == Mode.TL || mode == Mode.BL) nx -= (minPx - nw); nw = minPx }
        if (nh < minPx) { if (mode == Mode.TL || mode == Mode.TR) ny -= (minPx - nh); nh = minPx }
        // Position is clamped first and size second, so a window wider than the display pins to x
        // = 0 and is then trimmed to dispW.
        nx = nx.coerceIn(0, (dispW - nw).coerceAtLeast(0))
        ny = ny.coerceIn(0, (dispH - nh).coerceAtLeast(0))
        nw = nw.coerceAtMost(dispW - nx)
        nh = nh.coerceAtMost(dispH - ny)
        geom = g0.copy(x = nx, y = ny, w = nw, h = nh)
    }

    /** Crop drags: the tab's edge crop follows the drag, as a fraction of the window size. */
    private fun applyCropDrag(dx: Float, dy: Float) {
        val w = g0.w.toFloat(); val h = g0.h.toFloat()
        geom = when (mode) {
            // Crop is a fraction of the window size at drag start; dragging the left tab right by
            // 100 px on a 500 px window adds 0.2.
            Mode.CROP_L -> g0.copy(cropL = clampCropDrag(g0.cropL + dx / w))
            // Right and bottom crops grow when dragging inward, i.e. toward negative dx or dy,
            // hence the subtraction.
            Mode.CROP_R -> g0.copy(cropR = clampCropDrag(g0.cropR - dx / w))
            Mode.CROP_T -> g0.copy(cropT = clampCropDrag(g0.cropT + dy / h))
            Mode.CROP_B -> g0.copy(cropB = clampCropDrag(g0.cropB - dy / h))
            else -> g0
        }
    }

    /**
     * Each edge's crop is capped at 0.80 independently, so opposite crops can together exceed the
     * window.
     */
    private fun clampCropDrag(v: Float) = v.coerceIn(0f, 0.80f)
}
