package az.qiyuan.os

import android.content.Context

/** Оконные пресеты пар (до MAX штук) и активный оконный режим.
 *  Индекс −1 — «быстрая» пара вне пресетов. */
object QoPresets {
    const val MAX = 4

    // пара + доля в процентах (по умолч. RATIO_DEFAULT)
    data class Pair(val left: String, val right: String, val ratio: Int = RATIO_DEFAULT)
    data class Live(val index: Int, val mode: QoPairMode)

    /**
     * Every negative index maps to the ad-hoc key, but get and save accept only -1 through MAX-1,
     * so other negatives never reach storage.
     */
    private fun key(i: Int) = if (i < 0) "win_preset_adhoc" else "win_preset_$i"
    private const val LIVE = "win_live"

    fun get(ctx: Context, i: Int): Pair? {
        if (i !in -1 until MAX) return null
        val s = QoPrefs.getString(ctx, key(i)) ?: return null
        val p = s.split("|")
        // The stored format is "left|right|ratio". A package name containing "|" would shift the
        // fields. A missing or empty side makes the slot read as free.
        if (p.size < 2 || p[0].isEmpty() || p[1].isEmpty()) return null
        // A missing or non-numeric ratio falls back to RATIO_DEFAULT. Stored values are clamped
        // again on read, so 90 reads as 75.
        return Pair(p[0], p[1], (p.getOrNull(2)?.toIntOrNull() ?: RATIO_DEFAULT).clamp())
    }
    fun all(ctx: Context): List<Pair?> = (0 until MAX).map { get(ctx, it) }
    fun count(ctx: Context) = all(ctx).count { it != null }
    fun any(ctx: Context) = (0 until MAX).any { get(ctx, it) != null }

    /** Первый свободный номер 0..MAX-1, или -1 если заняты все. */
    fun firstFree(ctx: Context): Int = (0 until MAX).firstOrNull { get(ctx, it) == null } ?: -1

    fun save(ctx: Context, i: Int, p: Pair) {
        if (i in -1 until MAX) QoPrefs.setString(ctx, key(i), "${p.left}|${p.right}|${p.ratio.clamp()}")
    }
    fun remove(ctx: Context, i: Int) {
        // The ad-hoc slot -1 cannot be removed here. It is only overwritten by setAdhoc.
        if (i !in 0 until MAX) return
        QoPrefs.clear(ctx, key(i))
        if (live(ctx)?.index == i) clearLive(ctx)    // удалённый пресет был активным — сбросить live
    }

    /** Подправить долю конкретного пресета. Сохраняется; live НЕ трогает. */
    fun setRatio(ctx: Context, i: Int, ratio: Int) {
        val p = get(ctx, i) ?: return
        save(ctx, i, p.copy(ratio = ratio.clamp()))
    }

    /** Границы доли. */
    const val RATIO_MIN = 25
    const val RATIO_MAX = 75
    const val RATIO_DEFAULT = 50
    /**
     * Keeps the split share within 25..75, for example 10 becomes 25 and 80 becomes 75.
     */
    fun Int.clamp(): Int = coerceIn(RATIO_MIN, RATIO_MAX)

    /** Индекс пресета с точно такой парой (порядок не важен), либо -1. */
    fun indexOf(ctx: Context, a: String, b: String): Int =
        (0 until MAX).firstOrNull { i ->
            val p = get(ctx, i) ?: return@firstOrNull false
            (p.left == a && p.right == b) || (p.left == b && p.right == a)
        } ?: -1

    /** Активный оконный режим (или null). */
    fun live(ctx: Context): Live? {
        val s = QoPrefs.getString(ctx, LIVE) ?: return null
        val p = s.split("|"); val i = p.getOrNull(0)?.toIntOrNull() ?: return null
        // A live entry that points to an empty slot reads as null, but the stored entry is left in
        // place.
        if (get(ctx, i) == null) return null
        return Live(i, QoPairMode.fromKey(p.getOrNull(1)))
    }
    fun setLive(ctx: Context, i: Int, mode: QoPairMode) = QoPrefs.setString(ctx, LIVE, "$i|${mode.key}")

    /** Пара СЕЙЧАС: сохранить как «быстрый» пресет −1 и сразу сделать его активным. */
    fun setAdhoc(ctx: Context, a: String, b: String, ratio: Int, mode: QoPairMode) {
        save(ctx, -1, Pair(a, b, ratio))
        setLive(ctx, -1, mode)
    }
    fun clearLive(ctx: Context) = QoPrefs.clear(ctx, LIVE)

    /** Сценарий «ещё горит»: поднятый режим есть И обе его пары-окна реально открыты. null — нет такого. */
    fun liveNow(ctx: Context): Live? {
        val l = live(ctx) ?: return null
        val p = get(ctx, l.index) ?: return null
        val open = QoWindowManager.openWindows(ctx).map { it.pkg }.toSet()
        // Both packages of the pair must have an open window; one open side is not enough.
        return if (open.contains(p.left) && open.contains(p.right)) l else null
    }

    /** Если пресетов нет — мигрируем старую единственную пару (win_left_pkg/win_right_pkg) в «пресет 1». */
    fun migrate(ctx: Context) {
        // Only slots 0..MAX-1 count here, so an existing ad-hoc pair does not stop the migration.
        if (any(ctx)) return
        val l = QoPrefs.getString(ctx, "win_left_pkg") ?: return
        val r = QoPrefs.getString(ctx, "win_right_pkg") ?: return
        // A pair made of the same package twice is not migrated.
        if (l == r) return
        save(ctx, 0, Pair(l, r, QoPrefs.winRatio(ctx)))
        QoDebugLog.add(QoLocalization.t("windows_the_previous_pair_was_moved_to_preset_1"))
    }
}
