/*
 * Switches resource overlays on and off for the current user through the hidden overlay system
 * service, reached entirely by reflection, and falls back to the cmd overlay shell command when
 * that call does not take effect. Every check re-reads OverlayInfo through info. awaitRegistered
 * and setEnabled poll with 250 ms sleeps, so both block the calling thread.
 */
package az.qiyuan.os

import android.os.IBinder

/**
 * Оверлеи через IOverlayManager по рефлексии; если он не помог — через cmd overlay.
 */
internal object QoOverlays {

    private const val TRIES = 6
    private const val PAUSE_MS = 250L

    /**
     * Looks the service up on every call rather than caching it; returns null when the binder is
     * missing or reflection fails, and the failure is logged.
     */
    private fun service(): Any? = try {
        val serviceManager = Class.forName("android.os.ServiceManager")
        val raw = serviceManager.getMethod("getService", String::class.java).invoke(null, "overlay") as IBinder?
        if (raw == null) null
        else Class.forName("android.content.om.IOverlayManager\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, raw)
    } catch (t: Throwable) { QoAppLog.warn("Overlays", "IOverlayManager is unavailable", t); null }

    /**
     * Falls back to user 0 if the hidden call cannot be reached.
     */
    private fun userId(): Int = try {
        Class.forName("android.os.UserHandle").getMethod("myUserId").invoke(null) as Int
    } catch (_: Throwable) { 0 }

    /** OverlayInfo оверлея либо null (не зарегистрирован или сервис не встал). */
    fun info(pkg: String): Any? = try {
        service()?.let {
            it.javaClass.getMethod("getOverlayInfo", String::class.java, Int::class.java)
                .invoke(it, pkg, userId())
        }
    } catch (_: Throwable) { null }

    fun isEnabled(pkg: String): Boolean = try {
        // Compares with true so a null info or null result reads as disabled.
        info(pkg)?.let { it.javaClass.getMethod("isEnabled").invoke(it) } == true
    } catch (_: Throwable) { false }

    /**
     * Ждёт регистрации оверлея не дольше timeoutMs.
     * false — не дождались или поток прерван.
     */
    fun awaitRegistered(pkg: String, timeoutMs: Long = 3000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls info every PAUSE_MS, which with the default 3000 ms is about a dozen checks; an
        // interrupt makes pause return false and ends the wait early.
        while (info(pkg) == null) {
            if (System.currentTimeMillis() >= deadline || !pause()) return false
        }
        return true
    }

    fun setEnabled(pkg: String, enabled: Boolean): Boolean {
        // Each attempt tries the service, verifies, then tries cmd and verifies again; six
        // attempts with pauses between them but none after the last give at most five 250 ms
        // sleeps.
        repeat(TRIES) { attempt ->
            runCatching {
                // When service() is null the call is skipped without logging an error, and the cmd
                // path below still runs.
                service()?.let {
                    it.javaClass
                        .getMethod("setEnabled", String::class.java, Boolean::class.java, Int::class.java)
                        .invoke(it, pkg, enabled, userId())
                }
            }.onFailure { QoAppLog.warn("Overlays", "setEnabled($pkg,$enabled) failed through IOverlayManager", it) }

            if (isEnabled(pkg) == enabled) return true

            // IOverlayManager не помог — пробуем через cmd overlay.
            setOverlayEnabled(pkg, enabled)
            if (isEnabled(pkg) == enabled) return true

            // false here means the thread was interrupted, and the method returns at once without
            // the final warning.
            if (attempt < TRIES - 1 && !pause()) return false
        }
        QoAppLog.warn("Overlays", "Overlay $pkg did not reach enabled=$enabled after $TRIES attempts")
        return false
    }

    private fun pause(): Boolean {
        return try {
            Thread.sleep(PAUSE_MS)
            true
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that sleep cleared, so callers further up still see it.
            Thread.currentThread().interrupt()
            false
        }
    }

    /** Запасной путь через cmd overlay. */
    private fun setOverlayEnabled(pkg: String, enabled: Boolean) {
        try {
            // Arguments are passed as an array, so no shell parses them. waitFor blocks until the
            // command exits, and the exit code is not read because setEnabled checks the outcome
            // with isEnabled.
            Runtime.getRuntime().exec(
                arrayOf("cmd", "overlay", if (enabled) "enable" else "disable",
                    "--user", userId().toString(), pkg)
            ).waitFor()
        } catch (t: Throwable) { QoAppLog.warn("Overlays", "cmd overlay failed for $pkg", t) }
    }
}
