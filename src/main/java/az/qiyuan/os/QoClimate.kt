/*
 * Drives the car's climate controls through the platform car property service, reached entirely by
 * reflection. Each public action looks up a property id and asks the property config for its area
 * ids. It then reads, clamps and writes a value for each area and turns the result into a short
 * message for the user. One lazily created property manager is held in the object and shared by
 * every call, along with the car connection and the last error text. When no areas are reported or
 * no write succeeds, the caller gets the fixed no-HVAC message.
 */
package az.qiyuan.os

import android.content.Context

/** Управление HVAC через car property API.
 *  Реализация через рефлексию — на android.jar класса android.car нет. */
object QoClimate {
    /** Пакет родного приложения климата. */
    const val APP_PKG = "com.incall.apps.sda.airconditioner"

    // VehiclePropertyIds — резерв, если рефлексия на константы не сработала.
    private const val P_TEMP_SET = 358614275
    private const val P_FAN_SPEED = 356517120
    private const val P_DEFROSTER = 320865540

    /**
     * Every public action returns this when the area list is empty or nothing was applied.
     */
    private const val NO_HVAC = "Климат так не управляется — откройте приложение климата"
    private val FRONT = intArrayOf(0x1, 0x4) // AreaId: левая зона 1, правая 4

    /**
     * The car connection is stored apart from the manager, so a retry after a null manager reuses
     * it instead of creating another.
     */
    private var car: Any? = null
    private var mgr: Any? = null
    private var lastError: String? = null
    /**
     * Tells why the last manager lookup failed, and is cleared once a manager is obtained.
     */
    fun lastError(): String? = lastError

    @Synchronized
    private fun manager(context: Context): Any? {
        // Once a manager is obtained it is reused for the life of the process. While it stays
        // null, every call asks again, on the car connection already made if there is one.
        mgr?.let { return it }
        return try {
            val carCl = Class.forName("android.car.Car")
            val c = car ?: carCl.getMethod("createCar", Context::class.java)
                .invoke(null, context.applicationContext) ?: return null
            car = c
            mgr = carCl.getMethod("getCarManager", String::class.java).invoke(c, "property")
            if (mgr == null) lastError = "car-сервис есть, но property-менеджер не выдан"
            else lastError = null
            mgr
        } catch (t: Throwable) {
            // Any failure, including a missing android.car class, becomes a message for
            // lastError() and the caller gets null.
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            null
        }
    }

    /**
     * Reads the public static int field with this name, and any failure such as a missing class or
     * field gives the fallback.
     */
    private fun prop(name: String, fallback: Int): Int = try {
        Class.forName("android.car.VehiclePropertyIds").getField(name).getInt(null)
    } catch (t: Throwable) {
        fallback
    }

    /** CarPropertyConfig нужного свойства — для areas/мин/макс. */
    private fun config(context: Context, propId: Int): Any? {
        // Null here, or a failed reflective call, leaves areas() and limits() with nothing to
        // read.
        val m = manager(context) ?: return null
        return try {
            m.javaClass.getMethod("getCarPropertyConfig", Int::class.javaPrimitiveType!!)
                .invoke(m, propId)
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Callers treat an empty array as unsupported or no manager at all, and bail out with the
     * no-HVAC message.
     */
    private fun areas(context: Context, propId: Int): IntArray {
        val cfg = config(context, propId) ?: return IntArray(0)
        return try {
            cfg.javaClass.getMethod("getAreaIds").invoke(cfg) as? IntArray ?: IntArray(0)
        } catch (t: Throwable) {
            IntArray(0)
        }
    }

    /**
     * Gives the area's min and max as floats, or null when the config is missing or either bound
     * is not a Number. fanStep truncates them back to Int.
     */
    private fun limits(context: Context, propId: Int, area: Int): Pair<Float, Float>? {
        val cfg = config(context, propId) ?: return null
        return try {
            val min = cfg.javaClass.getMethod("getMinValue", Int::class.javaPrimitiveType!!)
                .invoke(cfg, area)
            val max = cfg.javaClass.getMethod("getMaxValue", Int::class.javaPrimitiveType!!)
                .invoke(cfg, area)
            if (min is Number && max is Number) min.toFloat() to max.toFloat() else null
        } catch (t: Throwable) {
            null
        }
    }

    private fun getFloat(context: Context, propId: Int, area: Int): Float? = try {
        // With no manager the !! throws, and the catch turns that into null, just like a failed
        // read.
        val m = manager(context)!!
        (m.javaClass.getMethod(
            "getFloatProperty",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        ).invoke(m, propId, area) as Number).toFloat()
    } catch (t: Throwable) {
        null
    }

    /** Запись + проверка чтением: если после записи значение совпало — считаем принято. */
    private fun setFloat(context: Context, propId: Int, area: Int, value: Float): Boolean {
        return try {
            val m = manager(context)!!
            m.javaClass.getMethod(
                "setFloatProperty",
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!,
                Float::class.javaPrimitiveType!!,
            ).invoke(m, propId, area, value)
            val after = getFloat(context, propId, area)
            // A read-back within 0.51 counts as accepted: writing 22.5 and reading 22.0 passes,
            // reading 21.5 fails, and a null read always fails.
            val ok = after != null && Math.abs(after - value) < 0.51f
            if (!ok) QoDebugLog.fail("Climate: area $area rejected $value (current value: $after)")
            ok
        } catch (t: Throwable) {
            QoDebugLog.fail("Climate: setFloat $propId failed: ${t.message}")
            false
        }
    }

    private fun getInt(context: Context, propId: Int, area: Int): Int? = try {
        val m = manager(context)!!
        (m.javaClass.getMethod(
            "getIntProperty",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        ).invoke(m, propId, area) as Number).toInt()
    } catch (t: Throwable) {
        null
    }

    /**
     * Unlike setFloat there is no read-back, so true only means the call returned without
     * throwing.
     */
    private fun setInt(context: Context, propId: Int, area: Int, value: Int): Boolean = try {
        val m = manager(context)!!
        m.javaClass.getMethod(
            "setIntProperty",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        ).invoke(m, propId, area, value)
        true
    } catch (t: Throwable) {
        QoDebugLog.fail("Climate: setInt $propId failed: ${t.message}")
        false
    }

    /**
     * Same rule as setInt: success is only the absence of an exception.
     */
    private fun setBool(context: Context, propId: Int, area: Int, value: Boolean): Boolean = try {
        val m = manager(context)!!
        m.javaClass.getMethod(
            "setBooleanProperty",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!,
        ).invoke(m, propId, area, value)
        true
    } catch (t: Throwable) {
        QoDebugLog.fail("Climate: setBool $propId failed: ${t.message}")
        false
    }

    /**
     * Whole values print without decimals, so 22.0 gives 22°, and other values get one decimal, so
     * 22.5 gives 22.5°.
     */
    private fun fmt(v: Float): String {
        val i = v.toInt()
        return if (v == i.toFloat()) "$i°" else "%.1f°".format(v)
    }

    fun tempStep(ctx: Context, dir: Int): String {
        val prop = prop("HVAC_TEMPERATURE_SET", P_TEMP_SET)
        val areas = areas(ctx, prop)
        if (areas.isEmpty()) return NO_HVAC
        var front = 0f
        for (a in areas) {
            val cur = getFloat(ctx, prop, a) ?: continue
            val range = limits(ctx, prop, a)
            // Each unit of dir moves half a degree, so 22.0 with dir 1 becomes 22.5. It is then
            // clamped to the area's range when the config gives one.
            var next = cur + dir * 0.5f
            if (range != null) next = next.coerceIn(range.first, range.second)
            // Areas whose current value cannot be read are skipped, and only front areas feed the
            // message, so it shows the last accepted front value.
            if (setFloat(ctx, prop, a, next) && a in FRONT) front = next
        }
        // Zero also means no front area accepted, so the no-HVAC message appears even if other
        // areas changed.
        if (front == 0f) return NO_HVAC
        return if (dir > 0) "Теплее — ${fmt(front)}" else "Холоднее — ${fmt(front)}"
    }

    fun tempSet(ctx: Context, target: Int): String {
        // Targets outside 10..35 are refused before any car call is made.
        if (target !in 10..35) return "Не та температура: $target"
        val prop = prop("HVAC_TEMPERATURE_SET", P_TEMP_SET)
        val areas = areas(ctx, prop)
        if (areas.isEmpty()) return NO_HVAC
        var front: Float? = null
        for (a in areas) {
            val next = run {
                // Without limits the target is written as is. With limits it is clamped, so 35
                // with a max of 32 writes 32.
                val (lo, hi) = limits(ctx, prop, a)
                    ?: return@run target.toFloat()
                target.toFloat().coerceIn(lo, hi)
            }
            if (setFloat(ctx, prop, a, next) && a in FRONT) front = next
        }
        return if (front != null) "Температура ${fmt(front)}" else NO_HVAC
    }

    fun fanStep(ctx: Context, dir: Int): String {
        val prop = prop("HVAC_FAN_SPEED", P_FAN_SPEED)
        val areas = areas(ctx, prop)
        if (areas.isEmpty()) return NO_HVAC
        // -1 means nothing succeeded. Any area, not just front ones, updates it, so the speed of
        // the last accepted area is reported.
        var speed = -1
        for (a in areas) {
            val cur = getInt(ctx, prop, a) ?: continue
            val range = limits(ctx, prop, a)
            var next = cur + dir
            // The float limits are cut to Int, so a range of 0.0..7.0 allows speeds 0 to 7 and a
            // step from 7 stays at 7.
            if (range != null) next = next.coerceIn(range.first.toInt(), range.second.toInt())
            if (setInt(ctx, prop, a, next)) speed = next
        }
        if (speed < 0) return NO_HVAC
        return if (dir > 0) "Обдув сильнее — $speed" else "Обдув слабее — $speed"
    }

    fun defrost(ctx: Context, on: Boolean): String {
        val prop = prop("HVAC_DEFROSTER", P_DEFROSTER)
        val areas = areas(ctx, prop)
        if (areas.isEmpty()) return NO_HVAC
        var any = false
        // Every area is written even after a success, and one accepted write is enough for the
        // positive message.
        for (a in areas) if (setBool(ctx, prop, a, on)) any = true
        return if (any) {
            if (on) "Обогрев стекла включён" else "Обогрев стекла выключен"
        } else {
            NO_HVAC
        }
    }
}
