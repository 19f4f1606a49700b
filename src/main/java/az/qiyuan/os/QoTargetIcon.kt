package az.qiyuan.os

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Иконки режимов таргета, нарисованные на холсте:
 *   • cluster=false — «в проекцию»: экран на подставке со значком трансляции в левом нижнем углу;
 *   • cluster=true  — «в кластер»: шкала прибора с рисками, стрелкой и осью в центре. */
class QoTargetIcon(ctx: Context, private val cluster: Boolean) : View(ctx) {

    var color = 0xFFF1F4F7.toInt()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The icons reach about ±0.5·s from the centre, so with s at 82% of the shorter side the
        // drawing fills roughly 82% of it.
        val r = minOf(width, height) * 0.82f
        if (cluster) clusterIcon(canvas, cx, cy, r) else projectionIcon(canvas, cx, cy, r)
    }

    /** «в проекцию»: экран на подставке, в левом нижнем углу экрана — дуги трансляции с точкой */
    private fun projectionIcon(c: Canvas, cx: Float, cy: Float, s: Float) {
        p.color = color
        p.style = Paint.Style.STROKE
        p.strokeWidth = s * 0.055f
        p.strokeCap = Paint.Cap.ROUND
        val half = s * 0.50f
        val foot = s * 0.22f
        // The screen spans cy-0.40s to cy+0.22s. With the 0.18s stand, the base lands at cy+0.40s,
        // so the icon is vertically centred.
        val screen = RectF(cx - half, cy - s * 0.40f, cx + half, cy + foot)
        c.drawRoundRect(screen, s * 0.09f, s * 0.09f, p)
        // ножка и основание подставки
        val stand = s * 0.18f
        c.drawLine(cx, screen.bottom, cx, screen.bottom + stand, p)
        c.drawLine(cx - foot, screen.bottom + stand, cx + foot, screen.bottom + stand, p)
        // дуги трансляции вокруг точки у левого нижнего края экрана
        val ox = screen.left + s * 0.16f
        val step = s * 0.14f
        val oy = screen.bottom - step
        // Draws two arcs with radii step and 2·step. The sweep from -90° to 0° draws the quarter
        // above and to the right of the dot.
        for (i in 1 until 3) {
            val rr = i * step
            c.drawArc(RectF(ox - rr, oy - rr, ox + rr, oy + rr), -90f, 90f, false, p)
        }
        // The Paint is shared between both icons, so each routine sets style, width and cap itself
        // before drawing.
        p.style = Paint.Style.FILL
        c.drawCircle(ox, oy, s * 0.045f, p)
    }

    /** шкала: дуга 220° (зазор внизу), риски, стрелка и ось в центре */
    private fun clusterIcon(c: Canvas, cx: Float, cy: Float, s: Float) {
        val r = s * 0.50f
        val box = RectF(cx - r, cy - r, cx + r, cy + r)
        // дуга шкалы: старт 160°, обход 220°
        p.color = color
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = s * 0.07f
        // The arc ends at 160+220 = 380°, which is 20°. That leaves a 140° gap centred on 90°,
        // which points down on the y-down canvas.
        val start = 160f; val sweep = 220f
        c.drawArc(box, start, sweep, false, p)
        // семь рисок по шкале, от внутреннего края к дуге
        p.strokeWidth = s * 0.045f
        for (i in 0..6) {
            // The seven ticks sit 220/6 ≈ 36.7° apart and include both ends of the arc. Each tick
            // is 0.14·s long and runs inward from the arc.
            val a = Math.toRadians((start + i * sweep / 6).toDouble())
            val x1 = cx + kotlin.math.cos(a).toFloat() * (r - s * 0.14f); val y1 = cy + kotlin.math.sin(a).toFloat() * (r - s * 0.14f)
            val x2 = cx + kotlin.math.cos(a).toFloat() * r; val y2 = cy + kotlin.math.sin(a).toFloat() * r
            c.drawLine(x1, y1, x2, y2, p)
        }
        // стрелка под углом 296.4°
        p.strokeWidth = s * 0.06f
        // 296.4° is (296.4-160)/220 = 62% of the way along the scale.
        val a = Math.toRadians(296.4f.toDouble())
        c.drawLine(cx, cy, cx + kotlin.math.cos(a).toFloat() * r * 0.82f, cy + kotlin.math.sin(a).toFloat() * r * 0.82f, p)
        // ось стрелки
        p.style = Paint.Style.FILL
        c.drawCircle(cx, cy, s * 0.07f, p)
    }
}
