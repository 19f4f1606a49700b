/*
 * Registers a listener for the steering wheel voice key with the car projection service, through
 * reflection, and removes it again; sync drives both from the voice and voice_knob settings. start
 * resolves the Car, the projection manager and a dynamic proxy handler, and stores all three only
 * once the handler has been added. stop unregisters the handler and disconnects the car. sync and
 * stop are synchronized, so a start and a stop never run at the same time.
 */
package az.qiyuan.os

import android.content.Context
import android.content.pm.PackageManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Кнопка голоса на руле. Короткое нажатие приходит от CarProjectionManager автомобильного
 * сервиса (android.car, по рефлексии) и запускает QoVoiceService.listen.
 * Нет автомобильного сервиса — слушатель не встаёт, причина в журнале.
 */
object QoVoiceKnob {

    private const val VOICE_SEARCH_SHORT_PRESS_KEY_UP = 1 // CarProjectionManager.KEY_EVENT_VOICE_SEARCH_SHORT_PRESS_KEY_UP

    private var car: Any? = null
    private var manager: Any? = null
    private var handler: Any? = null
    /**
     * Reset to null after a successful start, so the same failure is logged again if it comes back
     * after a working period.
     */
    private var lastError: String? = null

    fun active(): Boolean = handler != null

    /** Слушает кнопку, пока включены голос и voice_knob. */
    @Synchronized
    fun sync(ctx: Context) {
        if (QoPrefs.voice(ctx) && QoPrefs.get(ctx).getBoolean("voice_knob", false)) start(ctx) else stop()
    }

    private fun start(ctx: Context) {
        if (handler != null) return
        val app = ctx.applicationContext
        try {
            // Car.createCar waits seconds for a car service that a non-car build never has.
            if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
                throw IllegalStateException("not a car build (${PackageManager.FEATURE_AUTOMOTIVE})")
            }
            val carClass = Class.forName("android.car.Car")
            val c = carClass.getMethod("createCar", Context::class.java).invoke(null, app)
                ?: throw IllegalStateException("the car service is absent")
            val m = carClass.getMethod("getCarManager", String::class.java).invoke(c, "projection")
                ?: throw IllegalStateException("the projection service is absent")
            val type = Class.forName("android.car.CarProjectionManager\$ProjectionKeyEventHandler")
            // The proxy handles onKeyEvent only for the short-press key-up and returns null as the
            // void result. equals and hashCode use identity, so the service can find this exact
            // handler on removal. Every other method, such as toString, returns the name string.
            val h = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "onKeyEvent" -> {
                        if (args[0] == VOICE_SEARCH_SHORT_PRESS_KEY_UP) QoVoiceService.listen(app)
                        null
                    }
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> "QoVoiceKnob"
                }
            }
            // Subscribes only to the short-press key-up code. The fields are stored after this
            // call, so a throw here leaves active() false.
            m.javaClass.getMethod("addKeyEventHandler", Set::class.java, type)
                .invoke(m, setOf(VOICE_SEARCH_SHORT_PRESS_KEY_UP), h)
            car = c
            manager = m
            handler = h
            lastError = null
            QoDebugLog.ok("Voice: steering wheel key is listened to")
        } catch (t: Throwable) {
            // Reflective calls wrap the real error in an InvocationTargetException; the unwrapped
            // cause supplies the class and message that are logged.
            val cause = (t as? InvocationTargetException)?.targetException ?: t
            val message = "${cause.javaClass.simpleName}: ${cause.message}"
            // applyAll syncs on every tick, so the same failure is logged once.
            if (message != lastError) QoDebugLog.fail("Voice: steering wheel key is unavailable — $message")
            lastError = message
        }
    }

    @Synchronized
    fun stop() {
        val m = manager
        val h = handler
        if (m != null && h != null) {
            // A proxy class implements exactly the interfaces it was created with, so
            // interfaces[0] is the handler interface. Failures in removal and in disconnect are
            // ignored, and the fields are cleared anyway.
            runCatching { m.javaClass.getMethod("removeKeyEventHandler", h.javaClass.interfaces[0]).invoke(m, h) }
        }
        car?.let { c -> runCatching { c.javaClass.getMethod("disconnect").invoke(c) } }
        car = null
        manager = null
        handler = null
    }
}
