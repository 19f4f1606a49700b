package az.qiyuan.os

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Task actions of the gestures, the voice commands and the window manager: back, home, the running
 * apps list, switching and stopping apps, task snapshots.
 */
object QoTasks {

    /** Presses Back by injecting the key; false when the platform refuses the injection. */
    fun back(ctx: Context): Boolean {
        // Down and up both use this one time as downTime and eventTime, so the pair reads as one
        // short press.
        val now = SystemClock.uptimeMillis()
        // The up is sent only after the down went in, so a refused press leaves no key held.
        return inject(ctx, backKey(now, KeyEvent.ACTION_DOWN)) && inject(ctx, backKey(now, KeyEvent.ACTION_UP))
    }

    private fun backKey(time: Long, action: Int) = KeyEvent(
        time, time, action, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
        KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_VIRTUAL_HARD_KEY, InputDevice.SOURCE_KEYBOARD,
    )

    /** The hidden InputManager.injectInputEvent, asynchronous (mode 0); needs INJECT_EVENTS. */
    private fun inject(ctx: Context, event: InputEvent): Boolean = runCatching {
        // The method is hidden, so it is found by reflection; a missing service or method, or a
        // refused injection, ends as false.
        val im = ctx.getSystemService(Context.INPUT_SERVICE)!!
        im.javaClass.getMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
            .invoke(im, event, 0) as Boolean
    }.onFailure { QoAppLog.warn("Tasks", "injectInputEvent failed", it) }.getOrDefault(false)

    /** Starts the home screen. */
    fun home(ctx: Context) {
        ctx.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Opens the running apps list, which runs as its own task. */
    fun openRunningList(ctx: Context) {
        ctx.startActivity(Intent(ctx, QoRunningAppsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Brings another task of the main display to the front: the previous one (the most recent
     * below the head task), or with [next] the oldest one, so repeated switches cycle through all.
     * Returns its label, or null when there is no other task.
     */
    fun switchApp(ctx: Context, next: Boolean): String? {
        // The list is taken as most recent first; drop(1) skips the head task, the one in front
        // now, and tasks without a package name can't be labelled.
        val others = QoTaskInspector.mainDisplayTasks(ctx).drop(1)
            .filter { QoTaskInspector.packageName(it) != null }
        // With next the oldest goes to the front and becomes the head, so the next call takes the
        // new oldest: A,B,C gives C,A,B, then B,C,A.
        val task = (if (next) others.lastOrNull() else others.firstOrNull()) ?: return null
        QoWindowManager.moveTaskToFront(ctx, task.taskId)
        return label(ctx, QoTaskInspector.packageName(task)!!)
    }

    /** Force-stops the app (hidden forceStopPackage), which removes its tasks; false when refused. */
    fun stopApp(ctx: Context, pkg: String): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A refusal arrives wrapped in an InvocationTargetException and is caught here as false.
        ActivityManager::class.java.getMethod("forceStopPackage", String::class.java).invoke(am, pkg)
        true
    }.onFailure { QoAppLog.warn("Tasks", "forceStopPackage($pkg) failed", it) }.getOrDefault(false)

    /**
     * The task's last snapshot scaled to fit w×h, or null when there is none. Reads the hidden
     * ActivityTaskManager snapshot, so it is called off the main thread.
     */
    fun thumbnail(ctx: Context, taskId: Int, w: Int, h: Int): Bitmap? = runCatching {
        val service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null)!!
        val get = service.javaClass.methods.first { it.name == "getTaskSnapshot" }
        // (taskId, isLowResolution) or, on some releases, also takeSnapshotIfNeeded: never take a
        // new one, only the kept snapshot is read.
        val snapshot = get.invoke(service, *arrayOf<Any?>(taskId, false, false).copyOf(get.parameterTypes.size))
            ?: return null
        val buffer = snapshot.javaClass.getMethod("getHardwareBuffer").invoke(snapshot) as HardwareBuffer
        val space = snapshot.javaClass.getMethod("getColorSpace").invoke(snapshot) as ColorSpace?
        // A hardware bitmap can't be scaled directly, so it is copied to memory first.
        val full = Bitmap.wrapHardwareBuffer(buffer, space)?.copy(Bitmap.Config.ARGB_8888, false)
        // Closed before the null check, so a failed wrap or copy still releases the buffer.
        buffer.close()
        full ?: return null
        // The smaller ratio fits both sides and keeps the aspect: 1080×2400 into 200×200 gives
        // 0.083, so 90×200.
        val scale = minOf(w.toFloat() / full.width, h.toFloat() / full.height)
        // At least 1 px, because createScaledBitmap throws on a zero side that a very thin
        // snapshot would round to.
        Bitmap.createScaledBitmap(
            full, (full.width * scale).toInt().coerceAtLeast(1), (full.height * scale).toInt().coerceAtLeast(1), true
        )
    }.onFailure { QoAppLog.warn("Tasks", "Task snapshot $taskId failed", it) }.getOrNull()

    /**
     * Falls back to the package name when its app info can't be read.
     */
    private fun label(ctx: Context, pkg: String): String = runCatching {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
}
