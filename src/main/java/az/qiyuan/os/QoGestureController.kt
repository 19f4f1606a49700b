package az.qiyuan.os

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.InputChannel
import android.view.InputEvent
import android.view.InputEventReceiver
import android.view.MotionEvent
import android.view.WindowManager
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * System-wide touch gestures, read through a hidden input monitor (`monitorGestureInput`).
 *
 *  - **1 finger from the left edge to the right**: back.
 *  - **1 finger from the right edge to the left**: window pairs panel.
 *  - **3 fingers up**: running apps list.
 *  - **3 fingers sideways**: switch to the previous/next app.
 *  - **4 fingers**: drag the head task onto a drop zone (cluster, projection, map zone, 2nd screen).
 *  - **5 fingers pinching in**: home screen.
 */
object QoGestureController {

    // Thresholds: the dp value or the share of the screen size, whichever is larger.
    private const val EDGE_DP = 48f
    private const val EDGE_W = 0.025f
    private const val BACK_DP = 90f
    private const val BACK_W = 0.10f
    private const val SWIPE_DP = 110f
    private const val SWIPE_H = 0.15f
    private const val SWITCH_DP = 110f     // horizontal
    private const val SWITCH_W = 0.12f
    // Distance after which a three-finger sideways move starts a switch.
    private const val INTENT_DP = 24f
    private const val INTENT_W = 0.015f
    // Fling: speed in px/ms at which a shorter three-finger sideways move still switches.
    private const val FLING_PX_PER_MS = 1.2f
    private const val FLING_MIN_DP = 60f
    private const val FLING_MIN_W = 0.05f
    private const val SPREAD_DP = 100f
    private const val SPREAD_W = 0.07f
    private const val PINCH_DP = 90f
    private const val PINCH_W = 0.05f

    // Gesture commands, also used as flash kinds.
    const val BACK = 1
    const val RECENTS = 2
    const val SWITCH_PREV = 3
    const val SWITCH_NEXT = 4
    const val HOME = 5
    const val PANEL = 6
    /** 4-finger throw of the head task onto the cluster display. */
    const val TO_CLUSTER = 8
    /** 4-finger throw of the head task into the place of the map. */
    const val TO_NAVI = 9
    /** 4-finger throw of the head task onto the projection display. */
    const val TO_PROJECTION = 7

    private val main = Handler(Looper.getMainLooper())

    private var receiver: InputEventReceiver? = null
    @Volatile private var monitor: Any? = null
    private var thread: HandlerThread? = null
    @Volatile private var starting = false
    private var appCtx: Context? = null
    private var lastError: String? = null
    /** Whether the touch has been taken from an app via pilferPointers at least once. */
    @Volatile private var pilferDone = false
    @Volatile private var pilferError: String? = null

    /** Whether the input monitor is open. */
    fun running(): Boolean = monitor != null

    /** Why the input monitor could not be opened, if so. */
    fun lastError(): String? = lastError

    /** Whether the touch has been taken from an app via pilferPointers (first success). */
    fun pilferDone(): Boolean = pilferDone

    /** The last error of taking the touch (null - none). */
    fun pilferError(): String? = pilferError

    /** Starts or stops listening depending on the gesture settings. */
    @Synchronized
    fun sync(ctx: Context) {
        if (QoPrefs.gesturesActive(ctx)) start(ctx) else stop()
    }

    /** Master switch for gestures. Turning it on while every gesture is off enables all of them. */
    fun setMaster(ctx: Context, en: Boolean) {
        QoPrefs.set(ctx, "gestures_enabled", en)
        if (en) {
            val any = listOf(
                "gest_back", "gest_recents", "gest_switch",
                "gest_home", "gest_throw"
            ).any { QoPrefs.gestureSettingEnabled(ctx, it) }
            // The gestures are turned on only when every one of them is off. Any existing choice
            // is kept as it is.
            if (!any) listOf(
                "gest_back", "gest_recents", "gest_switch",
                "gest_home", "gest_throw"
            ).forEach { QoPrefs.set(ctx, it, true) }
        }
    }

    /** Opens the input monitor on its own thread, waiting up to 2 s; stops again if it failed. */
    @Synchronized
    fun start(ctx: Context) {
        // A second call while a monitor is open or still opening does nothing, so only one gesture
        // thread exists at a time.
        if (monitor != null || starting) return
        starting = true
        appCtx = ctx.applicationContext
        lastError = null
        pilferError = null
        val t = HandlerThread("qiyuan-os-gestures").apply { start() }
        thread = t
        val done = CountDownLatch(1)
        Handler(t.looper).post { startGestureMonitoring(t, done) }
        // If the 2 s wait runs out, the check below still sees a null monitor and tears everything
        // down. A monitor that opens later is then dropped by the thread check in
        // startGestureMonitoring.
        runCatching { done.await(2, TimeUnit.SECONDS) }
        if (monitor == null) stop()
    }

    /**
     * Runs on the gesture thread. The finally block always clears starting and releases the latch,
     * so start() never waits the full 2 s after a failure.
     */
    private fun startGestureMonitoring(t: HandlerThread, done: CountDownLatch) {
        try {
            val m = openMonitor("qiyuan-os-gestures", 0)
                ?: throw IllegalStateException(lastError ?: "Input monitor was not granted")
            val channel = m.javaClass.getMethod("getInputChannel").invoke(m) as InputChannel
            // stop() may have run while the monitor was opening, which clears or replaces thread.
            // In that case the new monitor belongs to no one and is disposed here instead of being
            // stored.
            if (thread !== t) {
                // Stopped meanwhile: drop the new monitor.
                runCatching { m.javaClass.getMethod("dispose").invoke(m); null }
                return
            }
            monitor = m
            // The receiver is bound to the gesture thread's looper, so every touch is recognized
            // on that thread and not on the main thread.
            receiver = Receiver(channel, t.looper, Recognizer(appCtx!!))
            QoDebugLog.ok(QoLocalization.t("gestures_input_capture_started"))
        } catch (t: Throwable) {
            lastError = describeThrowable(t)
            QoDebugLog.fail(QoLocalization.t("gestures_input_capture_failed") + lastError)
            QoAppLog.warn("Gestures", "monitorGestureInput failed", t)
            closeQuietly()
        } finally {
            starting = false
            done.countDown()
        }
    }

    /** Stops listening; the monitor is closed on its own thread before the thread quits. */
    @Synchronized
    fun stop() {
        QoGestureWave.hide()
        val t = thread
        // With no thread there is nothing to post to, so the close runs on the calling thread.
        if (t == null) {
            closeQuietly()
            return
        }
        val done = CountDownLatch(1)
        // The receiver and monitor are closed on the looper they were created on, before the
        // thread quits. A close posted after quitSafely would never run.
        Handler(t.looper).post { finishGestureMonitoringStop(done) }
        runCatching { done.await(1, TimeUnit.SECONDS) }
        // quitSafely lets any already queued message finish, including the close posted above if
        // the 1 s wait timed out.
        t.quitSafely()
        thread = null
        starting = false
    }

    private fun finishGestureMonitoringStop(done: CountDownLatch) {
        closeQuietly()
        done.countDown()
    }

    private fun closeQuietly() {
        receiver?.let { r -> runCatching { r.dispose() } }
        receiver = null
        // The monitor is a hidden type, so dispose is called reflectively. A failure is ignored so
        // that the field is still cleared.
        monitor?.let { m -> runCatching { m.javaClass.getMethod("dispose").invoke(m) } }
        monitor = null
    }

    /**
     * Opens a gesture input monitor through the hidden `monitorGestureInput`: first via
     * InputManagerGlobal, then InputManager.getInstance(), then the "input" system service.
     * If all fail, the collected errors go to [lastError].
     */
    private fun openMonitor(tag: String, pid: Int): Any? {
        // Without an application context, none of the three routes is tried and lastError keeps
        // its previous value.
        val ctx = appCtx ?: return null
        val errors = mutableListOf<String>()
        // 1) InputManagerGlobal.getInstance().monitorGestureInput(tag, 0).
        runCatching {
            val igCls = Class.forName("android.hardware.input.InputManagerGlobal")
            val monitorGestureInput = igCls.getMethod("monitorGestureInput", String::class.java, Int::class.javaPrimitiveType)
            val global = igCls.getMethod("getInstance").invoke(null)
            monitorGestureInput.invoke(global, tag, pid)
        }.onSuccess { return it }
            .onFailure { errors += "InputManagerGlobal: ${describeThrowable(it)}" }
        // 2) InputManager.getInstance().
        runCatching {
            val imCls = Class.forName("android.hardware.input.InputManager")
            val monitorGestureInput = imCls.getMethod("monitorGestureInput", String::class.java, Int::class.javaPrimitiveType)
            val im = imCls.getMethod("getInstance").invoke(null)
            monitorGestureInput.invoke(im, tag, pid)
        }.onSuccess { return it }
            .onFailure { errors += "InputManager.getInstance: ${describeThrowable(it)}" }
        // 3) The "input" system service.
        runCatching {
            val im = ctx.getSystemService("input")!!
            im.javaClass.getMethod("monitorGestureInput", String::class.java, Int::class.javaPrimitiveType)
                .invoke(im, tag, pid)
        }.onSuccess { return it }
            .onFailure { errors += "INPUT_SERVICE: ${describeThrowable(it)}" }
        lastError = errors.joinToString("; ")
        return null
    }

    /**
     * Takes the current touch away from the app below via the monitor's pilferPointers().
     * The first success and each new error are logged once.
     */
    fun pilfer() {
        val m = monitor ?: return
        runCatching { m.javaClass.getMethod("pilferPointers").invoke(m) }
            .onSuccess {
                // Only the first success is logged. Each success also clears the stored error, so
                // a later failure with the same message is logged again.
                if (!pilferDone) QoDebugLog.ok(QoLocalization.t("gestures_touch_is_taken_from_the_app"))
                pilferDone = true; pilferError = null
            }
            .onFailure { t ->
                val msg = describeThrowable(t)
                // Logged once per distinct error.
                if (pilferError != msg) {
                    pilferError = msg
                    QoDebugLog.fail(QoLocalization.t("gestures_could_not_take_the_touch") + msg)
                    QoAppLog.warn("Gestures", "pilferPointers failed", t)
                }
            }
    }

    /**
     * Full screen size in px for the gesture thresholds: the maximum window bounds,
     * falling back to the display metrics.
     */
    fun screenSize(ctx: Context): Point {
        var w = ctx.resources.displayMetrics.widthPixels
        var h = ctx.resources.displayMetrics.heightPixels
        runCatching {
            val b = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .maximumWindowMetrics.bounds
            // Empty bounds are ignored, and any failure, for example on an older platform without
            // maximumWindowMetrics, keeps the display metrics.
            if (b.width() > 0 && b.height() > 0) { w = b.width(); h = b.height() }
        }
        return Point(w, h)
    }

    /** Class and message of the underlying error (the invocation target, else the cause). */
    private fun describeThrowable(error: Throwable): String {
        // Reflective calls wrap the real error in InvocationTargetException, so its target is
        // reported, else the cause, else the error itself.
        val unwrapped = (error as? InvocationTargetException)?.targetException
            ?: error.cause
            ?: error
        return "${unwrapped.javaClass.simpleName}: ${unwrapped.message ?: "No message"}"
    }

    // ── Touch recognition ───────────────────────────────────────────────

    private class Receiver(channel: InputChannel, looper: Looper, private val rec: Recognizer) :
        InputEventReceiver(channel, looper) {
        override fun onInputEvent(event: InputEvent) {
            runCatching {
                if (event is MotionEvent) rec.onMotion(event)
            }.onFailure { e ->
                QoAppLog.warn("Gestures", "Gesture recognition failed", e)
            }.also {
                // Every event is finished, also when recognition failed.
                finishInputEvent(event, false)
            }
        }
    }

    /** Recognizes the gestures from the finger count and movement of each touch. */
    private class Recognizer(private val ctx: Context) {
        private val density = ctx.resources.displayMetrics.density
        private val size = screenSize(ctx)
        /**
         * Each threshold is the larger of the dp value and the share of the screen. Example:
         * density 2 and width 1920 give edge = max(96, 48) = 96 px and backDist = max(180, 192) =
         * 192 px.
         */
        private val edge = dp(EDGE_DP).coerceAtLeast(size.x * EDGE_W).toFloat()
        private val backDist = dp(BACK_DP).coerceAtLeast(size.x * BACK_W)
        private val swipeDist = dp(SWIPE_DP).coerceAtLeast(size.y * SWIPE_H)
        private val switchDist = dp(SWITCH_DP).coerceAtLeast(size.x * SWITCH_W)
        private val intentDist = dp(INTENT_DP).coerceAtLeast(size.x * INTENT_W)
        private val flingMin = dp(FLING_MIN_DP).coerceAtLeast(size.x * FLING_MIN_W)
        private val spreadMin = dp(SPREAD_DP).coerceAtLeast(size.x * SPREAD_W)
        private val pinchMin = dp(PINCH_DP).coerceAtLeast(size.x * PINCH_W)

        /** dp → px. */
        private fun dp(v: Float) = v * density

        private var startX = HashMap<Int, Float>()
        private var startY = HashMap<Int, Float>()
        private var maxPointers = 0
        private var startSpread = 0f
        private var leftEdgeStart = false
        private var rightEdgeStart = false
        private var fired = false
        private var firedBack = false     // the back gesture fired
        private var waving = false     // edge rubber band for the back gesture is shown
        private var lastDx = 0f
        private var lastDy = 0f
        private var lastSpread = 0f
        private var switching = false    // 3-finger sideways switch in progress
        private var switchDx = 0f
        private var switchStartMs = 0L   // for the fling speed
        /** 4-finger drag of the head task onto a drop zone. */
        private var grabbing = false
        private var grabTask = -1
        private var grabPkg: String? = null
        private var grabX = 0f
        private var grabY = 0f

        fun onMotion(e: MotionEvent) {
            // Gestures are ignored while a full-screen ad is showing.
            if (QoFullscreenAd.isShowing()) {
                // While an ad is showing, every touch clears all gesture state, so nothing carries
                // over once the ad is gone.
                endWave(false); endSwitch(false); reset()
                return
            }
            when (e.actionMasked) {
                // A new touch clears fired and the finger count before the start points are taken,
                // so a gesture from the previous touch cannot block this one.
                MotionEvent.ACTION_DOWN -> { fired = false; maxPointers = 0; rebase(e); startWave(e) }
                // A new finger moves all start points to where the fingers are now, so
                // displacement is counted from the moment the last finger landed.
                MotionEvent.ACTION_POINTER_DOWN -> { rebase(e); endWave(false) } // finger count changed
                MotionEvent.ACTION_MOVE -> {
                    // The edge rubber band follows the finger until release.
                    if (waving) QoGestureWave.edgeMove(e.x - (startX[e.getPointerId(0)] ?: e.x), e.y)
                    if (!fired) evaluate(e)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    traceMiss() // why the gesture didn't work (if it didn't work)
                    // Only a real UP can commit the switch. A CANCEL always ends the preview
                    // without switching.
                    if (switching) endSwitch(e.actionMasked == MotionEvent.ACTION_UP && commitSwitch())
                    // A grab is committed only on UP. It is always cleared, so the drop zones are
                    // hidden on CANCEL too.
                    if (grabbing) { if (e.actionMasked == MotionEvent.ACTION_UP) commitGrab(); endGrab() }
                    endWave(firedBack); reset()
                }
            }
        }

        /**
         * Logs why a touch with 3+ fingers, or a one-finger move from an edge, did not fire
         * a gesture, together with the thresholds.
         */
        private fun traceMiss() {
            if (fired) return
            if (maxPointers >= 3) {
                QoDebugLog.add(QoLocalization.t("touch_fingers") +
                    "$maxPointers" + QoLocalization.t("move") +
                    "${lastDx.toInt()},${lastDy.toInt()}) pinch=${(startSpread - lastSpread).toInt()}" +
                    " \u2014 not recognized; thresholds: up ${swipeDist.toInt()}" +
                    ", sideways ${switchDist.toInt()}" +
                    ", pinch ${pinchMin.toInt()}" +
                    ", fling ${intentDist.toInt()}")
            } else if (maxPointers == 1 && (leftEdgeStart || rightEdgeStart) && kotlin.math.abs(lastDx) > 20f) {
                QoDebugLog.add(QoLocalization.t("touch_from_the") +
                    (if (leftEdgeStart) QoLocalization.t("left_levogo") else QoLocalization.t("right")) +
                    QoLocalization.t("edge_move") + "${lastDx.toInt()},${lastDy.toInt()}" +
                    ") \u2014 not recognized; threshold ${backDist.toInt()}" +
                    " (edge \u2264 ${edge.toInt()}" + " of " +
                    "${size.x}" + ")")
            }
        }

        /** Remembers where the touch began; a touch at the left edge shows the back rubber band. */
        private fun startWave(e: MotionEvent) {
            leftEdgeStart = e.x <= edge
            rightEdgeStart = e.x >= size.x - edge
            lastDx = 0f; lastDy = 0f; lastSpread = 0f
            firedBack = false
            if (QoPrefs.gestBack(ctx) && e.x <= edge) {
                waving = true
                // Rubber band length = back threshold.
                QoGestureWave.edgeStart(ctx, e.y, backDist)
            } else waving = false
        }

        /** Hides the edge rubber band. */
        private fun endWave(didBack: Boolean) {
            if (waving) { waving = false; QoGestureWave.edgeEnd(didBack) }
        }

        /** Ends the 3-finger switch preview. */
        private fun endSwitch(didSwitch: Boolean) {
            if (switching) { switching = false; QoGestureWave.switchEnd(didSwitch) }
        }

        /**
         * On release of the 4-finger drag, sends the head task to the drop zone under the fingers:
         * the 2nd screen, the place of the map, the cluster (TO_CLUSTER) or the projection display (TO_PROJECTION).
         */
        private fun commitGrab() {
            val zone = QoDropZones.INSTANCE.zoneAt(ctx, grabX, grabY)
            QoClusterMap.trace(ctx, QoLocalization.t("4_finger_gesture_released_x") +
                "${grabX.toInt()} y=${grabY.toInt()}" + QoLocalization.t("zone") +
                "$zone task=$grabTask pkg=$grabPkg")
            val pkg = grabPkg
            // Zones 0 and 4 send nothing. A negative task or a missing package also cancels the
            // drop.
            if (grabTask >= 0 && pkg != null && zone != QoDropZones.NONE && zone != QoDropZones.CANCEL) {
                if (zone == QoDropZones.SECOND) {
                    // 2nd screen.
                    QoGestureWave.flash(ctx, 10)
                    val app = ctx.applicationContext
                    val task = grabTask
                    // Launching on the 2nd screen runs on its own thread, so the gesture thread is
                    // not held up. Copies of the context and task are taken because endGrab clears
                    // the fields right after this call.
                    Thread {
                        val ok = QoSecondScreen.launch(app, pkg)
                        QoDebugLog.add(QoLocalization.t("gesture") + pkg + QoLocalization.t("to_the_2nd_screen") +
                            (if (ok) "" else QoLocalization.t("failed_ne_udalos")) + " (task $task)")
                    }.start()
                } else if (zone == QoDropZones.NAVI) {
                    // In place of the map.
                    QoGestureWave.flash(ctx, TO_NAVI)
                    val app = ctx.applicationContext
                    val task = grabTask
                    Thread { placeGrabbedAppInMapZone(app, pkg, task) }.start()
                } else {
                    val toCluster = zone == QoDropZones.CLUSTER
                    val targetId = if (toCluster) QoVehicleDisplays.clusterDisplayId(ctx)
                        else QoVehicleDisplays.projectionDisplayId(ctx)
                    // If the target display is missing, the drop stops before any flash is shown.
                    if (targetId < 0) {
                        QoClusterMap.trace(ctx, QoLocalization.t("throw_cancelled_no_such_screen")); return
                    }
                    QoGestureWave.flash(ctx, if (toCluster) TO_CLUSTER else TO_PROJECTION)
                    // The launch runs on the main thread.
                    val taskId = grabTask
                    main.post {
                        launchGrabbedAppOnDisplay(this, pkg, targetId, taskId)
                    }
                }
            }
        }

        private fun endGrab() { if (grabbing) { grabbing = false; grabTask = -1; grabPkg = null; QoDropZones.INSTANCE.hide() } }

        companion object {
            private fun launchGrabbedAppOnDisplay(
                recognizer: Recognizer,
                pkg: String,
                targetDisplayId: Int,
                taskId: Int
            ) {
                QoClusterMap.throwTo(recognizer.ctx, pkg, targetDisplayId, taskId)
            }

            /** Opens the grabbed app in the zone of the map and clears the live preset. */
            private fun placeGrabbedAppInMapZone(ctx: Context, pkg: String, task: Int) {
                val ok = QoWindowManager.openInZoneReorder(
                    ctx, pkg, task, QoPrefs.winRatio(ctx)
                )
                QoPresets.clearLive(ctx)
                QoDebugLog.add(QoLocalization.t("gesture") + pkg +
                    QoLocalization.t("in_place_of_the_map") +
                    (if (ok) "" else QoLocalization.t("did_not_fit")))
            }

            fun handleRecognizedGesture(recognizer: Recognizer, command: Int) {
                perform(recognizer.ctx, command)
            }
        }

        private fun reset() {
            // endGrab and endSwitch hide their overlays before the state is cleared, so no overlay
            // stays on screen after a touch.
            endGrab(); startX.clear(); startY.clear(); maxPointers = 0; startSpread = 0f
            firedBack = false; endSwitch(false); switchDx = 0f; switchStartMs = 0L
        }

        /** Commits the 3-finger sideways switch if it went far enough or was a fling. */
        private fun commitSwitch(): Boolean {
            val dist = kotlin.math.abs(switchDx)
            // The duration is at least 1 ms, which keeps the speed finite. Example: a 200 px move
            // in 100 ms gives 2 px/ms, a fling if 200 ≥ flingMin.
            val durationMs = (SystemClock.uptimeMillis() - switchStartMs).coerceAtLeast(1)
            val speed = dist / durationMs
            val quick = dist >= flingMin && speed >= FLING_PX_PER_MS
            if (dist < switchDist && !quick) return false
            // The touch was already taken when the switch started.
            fire(if (switchDx > 0) SWITCH_PREV else SWITCH_NEXT, interruptive = false, flash = false)
            return true
        }

        private fun rebase(e: MotionEvent) {
            startX.clear(); startY.clear()
            for (i in 0 until e.pointerCount) {
                startX[e.getPointerId(i)] = e.getX(i); startY[e.getPointerId(i)] = e.getY(i)
            }
            if (e.pointerCount > maxPointers) maxPointers = e.pointerCount
            startSpread = spread(e)
        }

        /** Mean distance of the fingers from their center. */
        private fun spread(e: MotionEvent): Float {
            if (e.pointerCount < 2) return 0f
            val cx = (0 until e.pointerCount).sumOf { e.getX(it).toDouble() }.toFloat() / e.pointerCount
            val cy = (0 until e.pointerCount).sumOf { e.getY(it).toDouble() }.toFloat() / e.pointerCount
            var dist = 0f
            for (i in 0 until e.pointerCount) dist += Math.hypot((e.getX(i) - cx).toDouble(), (e.getY(i) - cy).toDouble()).toFloat()
            return dist / e.pointerCount
        }

        private fun evaluate(e: MotionEvent) {
            // Once any finger lifts, pointerCount falls below maxPointers and nothing more is
            // recognized in this touch.
            if (e.pointerCount != maxPointers) return // only while all fingers of the gesture are down
            // Average displacement of the fingers from their own start points.
            var dx = 0f; var dy = 0f; var n = 0
            for (i in 0 until e.pointerCount) {
                val id = e.getPointerId(i)
                // Fingers without a recorded start point are left out of the average, and n counts
                // only the fingers that were used.
                val sx = startX[id] ?: continue; val sy = startY[id] ?: continue
                dx += e.getX(i) - sx; dy += e.getY(i) - sy; n++
            }
            if (n == 0) return
            dx /= n; dy /= n
            lastDx = dx; lastDy = dy; lastSpread = spread(e)

            when (maxPointers) {
                1 -> {
                    val sx = startX[e.getPointerId(0)] ?: return
                    // From the left edge to the right: back.
                    if (QoPrefs.gestBack(ctx) && sx <= edge && dx >= backDist &&
                        dx > kotlin.math.abs(dy) * 1.5f) {
                        fire(BACK); return
                    }
                    // From the right edge to the left: window pairs panel.
                    if (QoPrefs.winPanel(ctx) && sx >= size.x - edge && -dx >= backDist &&
                        -dx > kotlin.math.abs(dy) * 1.5f) {
                        fire(PANEL, interruptive = true, flash = false); return
                    }
                }
                3 -> {
                    // A mostly vertical move can only open the running apps list, and only when it
                    // goes upward, since dy is negative toward the top.
                    if (kotlin.math.abs(dy) > kotlin.math.abs(dx)) {
                        if (QoPrefs.gestRecents(ctx) && dy <= -swipeDist) fire(RECENTS)
                    } else if (QoPrefs.gestSwitch(ctx)) {
                        // 3 fingers sideways: live switch preview, committed on release.
                        switchDx = dx
                        if (switching) QoGestureWave.switchMove(dx)
                        else if (kotlin.math.abs(dx) >= intentDist) {
                            switching = true
                            // eventTime uses the same uptime clock as SystemClock.uptimeMillis in
                            // commitSwitch, so the two can be subtracted.
                            switchStartMs = e.eventTime
                            if (QoPrefs.gestPilfer(ctx)) pilfer()
                            QoGestureWave.switchStart(ctx, dx, switchDist)
                        }
                    }
                }
                4 -> {
                    if (!QoPrefs.gestThrow(ctx)) return
                    // 4 fingers: grab the head task and drag it to a drop zone.
                    if (switching) endSwitch(false)
                    val n = e.pointerCount.coerceAtLeast(1)
                    grabX = (0 until e.pointerCount).sumOf { e.getX(it).toDouble() }.toFloat() / n
                    grabY = (0 until e.pointerCount).sumOf { e.getY(it).toDouble() }.toFloat() / n
                    // Once grabbing, the fingers' center only moves the drop zone highlight. The
                    // head task is chosen only once per touch.
                    if (grabbing) { QoDropZones.INSTANCE.move(ctx, grabX, grabY); return }
                    // The drag must first move intentDist from the start. If there is no head
                    // task, it is tried again on the next move.
                    if (Math.hypot(dx.toDouble(), dy.toDouble()) < intentDist) return
                    val head = QoClusterMap.headTask(ctx)
                    if (head != null) {
                        grabbing = true
                        if (QoPrefs.gestPilfer(ctx)) pilfer()
                        grabTask = head.first; grabPkg = head.second
                        QoDropZones.INSTANCE.show(ctx, grabTask, grabX, grabY); QoDropZones.INSTANCE.move(ctx, grabX, grabY)
                    }
                }
                5 -> {
                    // 5 fingers spread apart at the start and pinching in: home screen.
                    if (QoPrefs.gestHome(ctx) && !grabbing) {
                        // The fingers must start at least spreadMin apart and then close by
                        // pinchMin. Example: spreadMin 200 and pinchMin 180 with a start of 300
                        // fire once the spread drops to 120.
                        if (startSpread >= spreadMin && startSpread - spread(e) >= pinchMin) fire(HOME)
                    }
                }
            }
        }

        /**
         * Marks the gesture as fired, flashes it (back has the rubber band instead),
         * takes the touch from the app when [interruptive] and the setting allows,
         * and runs the command on the main thread.
         */
        private fun fire(command: Int, interruptive: Boolean = true, flash: Boolean = true) {
            fired = true
            // Back shows no flash, because the rubber band shown at the edge reports it on
            // release.
            if (command == BACK) firedBack = true else if (flash) QoGestureWave.flash(ctx, command)
            if (interruptive && QoPrefs.gestPilfer(ctx)) pilfer()
            // The command runs on the main thread, so recognition on the gesture thread never
            // waits for the action.
            main.post {
                handleRecognizedGesture(this, command)
            }
        }
    }

    fun perform(ctx: Context, command: Int) {
        // No gesture actions while a full-screen ad is showing.
        if (QoFullscreenAd.isShowing()) return
        when (command) {
            BACK -> QoDebugLog.add(QoLocalization.t("gesture_back") +
                (if (QoTasks.back(ctx)) "" else QoLocalization.t("injection_failed")))
            RECENTS -> { QoDebugLog.add(QoLocalization.t("gesture_running_apps_list")); QoTasks.openRunningList(ctx) }
            SWITCH_NEXT, SWITCH_PREV -> {
                val next = command == SWITCH_NEXT
                val result = QoTasks.switchApp(ctx, next)
                QoDebugLog.add("Gesture: switched from ${if (next) "next" else "previous"} to ${result ?: "no app to switch to"}")
            }
            HOME -> { QoDebugLog.add(QoLocalization.t("gesture_to_the_home_screen")); QoTasks.home(ctx) }
            PANEL -> { QoDebugLog.add(QoLocalization.t("gesture_window_pairs_panel")); QoWindowPanel.toggle(ctx) }
        }
    }
}
