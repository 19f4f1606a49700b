/*
 * Arranges app windows on the main display. It launches apps, puts them into freeform or
 * multi-window mode at bounds from QoWindowGeometry, checks that the bounds stuck and retries, and
 * can return windows to fullscreen. openInWindow, openInZoneReorder and the split methods hold one
 * lock and start from the home screen, then hand their placements to place(), which batches
 * changes through QoWindowTransactions and checks every edge against a 12 px slack. Packages that
 * were placed are stored in Hold's preference-backed list, which openWindows reports as ours and
 * restore and restoreAll clear. Hold registers a task stack listener by reflection and raises held
 * windows that fall below home, limited by cooldowns and a burst fuse.
 */
package az.qiyuan.os

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.provider.Settings
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Multi-window arrangement and restoring.
 */
object QoWindowManager {
    /**
     * Windowing mode values compared with what QoTaskInspector.windowingMode and configuredMode
     * report. isWindowed counts only MODE_FREEFORM and MODE_MULTI_WINDOW as windowed; fullscreen
     * and every other value count as not windowed.
     */
    const val MODE_FULLSCREEN = 1
    const val MODE_FREEFORM = 5
    const val MODE_MULTI_WINDOW = 6
    const val WINDOW_MODE = 6
    private const val MAIN_DISPLAY = 0

    /**
     * Settings.Global keys used by the prerequisite getters and setters near the end of the
     * object. globalOn treats only a stored 1 as on.
     */
    private const val G_FREEFORM = "enable_freeform_support"
    private const val G_FORCE_RESIZE = "force_resizable_activities"

    /**
     * Fallback home package. homePkg returns it when the home intent does not resolve to a
     * concrete app or when the lookup throws.
     */
    private const val LAUNCHER_PKG = "com.incall.apps.sdalauncher"
    /**
     * Excluded from pair inference, and launched by openInZoneReorder. Hold keeps its own copy of
     * the same value for zoneTick.
     */
    private const val STOCK_NAVI_PKG = "com.incall.apps.navi"
    private const val PAIR_ATTEMPTS = 3

    /** Infer which pair of apps is on screen and how it is split. */
    fun inferPair(context: Context): QoWindowPairSnapshot? = runCatching {
        // Candidates are collected first. A pair is reported only when exactly two qualifying
        // windows remain, so a third window, or a single one, makes the result null.
        val windows = ArrayList<QoWindowCandidate>()
        val seen = HashSet<String>()
        val launcher = homePkg(context)

        // A task qualifies only if it is windowed, visible or of unknown visibility, has a package
        // name, and is not this app, the stock navigation app or the home app. Only the first task
        // seen for each package is kept.
        for (task in QoTaskInspector.mainDisplayTasks(context)) {
            val mode = QoTaskInspector.windowingMode(task)
            if (!isWindowed(mode) || !QoTaskInspector.isVisibleOrUnknown(task)) continue
            val pkg = QoTaskInspector.packageName(task) ?: continue
            if (pkg == context.packageName || pkg == STOCK_NAVI_PKG) continue
            if (pkg == launcher || !seen.add(pkg)) continue
            val bounds = QoTaskInspector.bounds(task) ?: continue
            // Windows narrower or shorter than 200 px are skipped, so small floating windows do
            // not take part in a pair.
            if (bounds.width() < 200 || bounds.height() < 200) continue
            windows.add(QoWindowCandidate(pkg, bounds))
        }
        if (windows.size != 2) return null

        val navigationZone = QoWindowGeometry.navigationArea(context)
        val fullSplit = QoWindowGeometry.fullSplitArea(context)
        // Both orderings of the two candidates are tried, so the caller does not need to know
        // which window is on the left.
        for (first in windows) {
            for (second in windows) {
                if (first === second) continue
                val a = first.bounds()
                val b = second.bounds()
                // first must start left of second, and the gap or overlap between first's right
                // edge and second's left edge must be at most 80 px. For example, a.right 600 and
                // b.left 640 passes; a.right 600 and b.left 700 does not.
                if (abs(a.right - b.left) > 80 || a.left >= b.left) continue
                val overlapping = min(a.bottom, b.bottom) - max(a.top, b.top)
                // Vertical overlap must be at least 70% of the shorter window's height. For
                // heights 500 and 400 the overlap must reach 280 px, so two windows that are only
                // staggered slightly still count as side by side.
                if (overlapping < min(a.height(), b.height()) * 0.7f) continue

                val top = min(a.top, b.top)
                val bottom = max(a.bottom, b.bottom)
                // The pair's combined top and bottom are compared with both zones. Whichever zone
                // is closer in summed edge distance decides the mode, and a tie goes to DASHBOARD.
                val navDistance = abs(top - navigationZone.top) + abs(bottom - navigationZone.bottom)
                val fullDistance = abs(top - fullSplit.top) + abs(bottom - fullSplit.bottom)
                val mode = if (fullDistance < navDistance) QoPairMode.FULLSCREEN else QoPairMode.DASHBOARD
                val zone = if (mode == QoPairMode.FULLSCREEN) fullSplit else navigationZone
                if (zone.width() <= 0) continue
                // The divider is the midpoint between a's right edge and b's left edge, given as a
                // percentage of the chosen zone. With a.right 600, b.left 610 and a zone at left 0
                // with width 1200, the midpoint is 605, which gives 50.4 and rounds to 50 before
                // QoPresets' clamp is applied.
                val ratio = (((a.right + b.left) / 2f - zone.left) * 100f / zone.width()).roundToInt()
                return QoWindowPairSnapshot(first.packageName(), second.packageName(), with(QoPresets) { ratio.clamp() }, mode)
            }
        }
        // Reached when neither ordering passes the adjacency and overlap tests. Any exception in
        // the whole inference also becomes null through getOrNull.
        null
    }.getOrNull()

    /** Windowed tasks on the main display, one per package. */
    fun openWindows(ctx: Context): List<QoWindowSnapshot> {
        // The held set is read once and used to mark each snapshot as ours. Unlike inferPair, this
        // list also includes windows that are not visible.
        val held = Hold.list(ctx)
        val seen = HashSet<String>()
        val result = ArrayList<QoWindowSnapshot>()
        for (task in QoTaskInspector.mainDisplayTasks(ctx)) {
            if (!isWindowed(QoTaskInspector.windowingMode(task))) continue
            val pkg = QoTaskInspector.packageName(task) ?: continue
            if (!seen.add(pkg)) continue
            // Only the first task found for each package becomes a snapshot. Its bounds may be
            // null when QoTaskInspector cannot read them.
            result.add(QoWindowSnapshot(task.taskId, pkg, label(ctx, pkg), QoTaskInspector.bounds(task), held.contains(pkg)))
        }
        return result
    }

    /** Whether every given package has a visible window. */
    fun windowsVisible(ctx: Context, pkgs: Collection<String>): Boolean {
        // An empty request is false rather than vacuously true, so callers cannot treat "nothing
        // to check" as success.
        if (pkgs.isEmpty()) return false
        val visible = QoTaskInspector.mainDisplayTasks(ctx)
            .filter { isWindowed(QoTaskInspector.windowingMode(it)) && QoTaskInspector.isVisibleOrUnknown(it) }
            .mapNotNull { QoTaskInspector.packageName(it) }
            .toSet()
        return pkgs.all { it in visible }
    }

    /**
     * If the package is not installed or the label cannot be loaded, the package name itself is
     * returned.
     */
    private fun label(context: Context, pkg: String): String = runCatching {
        val packageManager = context.packageManager
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /** Human-readable state report. */
    fun report(ctx: Context): String = buildString {
        // The left and right rectangles use the stored window ratio, so the report shows what a
        // dashboard split would produce right now.
        append("screen=").append(QoWindowGeometry.screenBounds(ctx).toShortString())
            .append(" zone=").append(QoWindowGeometry.navigationArea(ctx).toShortString())
            .append(" left=").append(QoWindowGeometry.forLayout(ctx, QoWindowLayout.LEFT, QoPrefs.winRatio(ctx)).toShortString())
            .append(" right=").append(QoWindowGeometry.forLayout(ctx, QoWindowLayout.RIGHT, QoPrefs.winRatio(ctx)).toShortString())
            .append('\n')
            .append("main on top=").append(homeOnTop(ctx))
            .append(" launcher=").append(homePkg(ctx))
            .append(" held=").append(Hold.list(ctx).joinToString(",").ifEmpty { "—" }).append('\n')
        // Lists tasks on every display, not just the main one, and skips any task whose package
        // cannot be read.
        for (task in QoTaskInspector.allTasks(ctx)) {
            val pkg = QoTaskInspector.packageName(task) ?: continue
            append("  #").append(task.taskId)
                .append(" ").append(pkg)
                .append(" display=").append(QoTaskInspector.displayId(task))
                .append(" mode=").append(QoTaskInspector.windowingMode(task))
                .append(" visible=").append(QoTaskInspector.isVisible(task))
                .append(" bounds=").append(QoTaskInspector.bounds(task)?.toShortString() ?: "—")
                .append('\n')
        }
    }.trimEnd()

    /** Sets the windowing mode and optional bounds of a task. */
    fun applyMode(task: Any?, mode: Int, rect: Rect?, raise: Boolean): Boolean =
        QoWindowTransactions.applyMode(task, mode, rect, raise)

    /** Applies several placements in one batch; packages without a task are skipped. */
    private fun applyBatch(
        context: Context,
        placements: List<QoWindowPlacement>,
        raise: Boolean,
        includeMode: Boolean,
    ): Int {
        // Each placement is resolved to the package's current main task. Packages with no task are
        // dropped silently, so the batch can be shorter than the list passed in.
        val changes = ArrayList<QoWindowTransactions.Change>(placements.size)
        for (placement in placements) {
            val task = QoTaskInspector.findMainTask(context, placement.packageName()) ?: continue
            changes.add(QoWindowTransactions.Change(task, placement.packageName(), placement.mode(), placement.bounds()))
        }
        // Returns what QoWindowTransactions.applyBatch reports. place and resizePair treat 0 as
        // "nothing took".
        return QoWindowTransactions.applyBatch(changes, raise, includeMode)
    }

    /**
     * Places windows, re-applies bounds that did not stick and returns how many
     * ended up where they were requested.
     */
    private fun place(context: Context, placements: List<QoWindowPlacement>): Int {
        // Raising every target before the first batch means their tasks are in front when the mode
        // and bounds change arrives. The 200 ms pause lets those moves settle.
        for (placement in placements) {
            QoTaskInspector.findMainTask(context, placement.packageName())?.let { moveTaskToFront(context, it.taskId) }
        }
        sleep(200)
        // Bounds are applied once with raise and mode. A result of 0 means no placement took,
        // and the method gives up before any settling or retries.
        var placed = applyBatch(context, placements, raise = true, includeMode = true)
        if (placed == 0) return 0
        sleep(BOUNDS_SETTLE_MS)
        // A second pass without raise or mode repeats the same bounds after the 350 ms pause.
        applyBatch(context, placements, raise = false, includeMode = false)

        // Up to BOUNDS_TRIES rounds. Each waits 350 ms, keeps only the placements still off
        // target, and re-sends bounds for just those. The loop stops early once all of them match.
        for (attempt in 0 until BOUNDS_TRIES) {
            sleep(BOUNDS_SETTLE_MS)
            val bad = placements.filter { isOffTarget(context, it) }
            if (bad.isEmpty()) break
            applyBatch(context, bad, raise = false, includeMode = false)
        }
        // Raise each window in turn.
        wake(context, placements)
        sleep(350)

        // After the windows are raised, at most two more passes with raise and mode run. Each is
        // followed by 750 ms.
        for (attempt in 0 until 2) {
            val bad = placements.filter { isOffTarget(context, it) }
            if (bad.isEmpty()) break
            applyBatch(context, bad, raise = true, includeMode = true)
            sleep(750)
        }

        // Anything still off target after all passes is logged with the requested and the actual
        // rectangle.
        val final = placements.filter { isOffTarget(context, it) }
        for (bad in final) {
            val name = label(context, bad.packageName())
            QoDebugLog.fail("Window $name: requested ${bad.bounds()?.toShortString()}, system has ${QoTaskInspector.bounds(QoTaskInspector.findMainTask(context, bad.packageName()))?.toShortString()}")
        }
        // The result is the first batch's count minus the windows left off target. For example, 2
        // accepted and 1 still wrong gives 1. max keeps it from going below zero when more windows
        // are wrong than were counted as accepted.
        placed -= final.size
        return max(placed, 0)
    }

    /** Raises each placed window in turn, pausing between them. */
    private fun wake(context: Context, placements: List<QoWindowPlacement>) {
        // Each window is raised in list order with a 600 ms gap, then there is a 400 ms settle, so
        // two windows take about 1.6 s. The last window in the list ends up in front.
        for (placement in placements) {
            QoTaskInspector.findMainTask(context, placement.packageName())
                ?.let { moveTaskToFront(context, it.taskId) }
            sleep(RAISE_GAP_MS)
        }
        sleep(WAKE_SETTLE_MS)
    }

    private fun isOffTarget(context: Context, placement: QoWindowPlacement): Boolean {
        // A placement without target bounds, or a task whose bounds cannot be read, counts as on
        // target. Callers that need more than bounds, such as openInZoneReorder, also check the
        // mode.
        val target = placement.bounds() ?: return false
        val actual = QoTaskInspector.bounds(QoTaskInspector.findMainTask(context, placement.packageName()))
            ?: return false
        // Each edge may differ by up to BOUNDS_SLACK (12 px). A left edge of 10 against a target
        // of 0 passes, while 13 is off target.
        return abs(actual.left - target.left) > BOUNDS_SLACK ||
            abs(actual.top - target.top) > BOUNDS_SLACK ||
            abs(actual.right - target.right) > BOUNDS_SLACK ||
            abs(actual.bottom - target.bottom) > BOUNDS_SLACK
    }

    /**
     * Any failure from ActivityManager.moveTaskToFront, such as a missing permission, is logged
     * and turned into false instead of being thrown.
     */
    fun moveTaskToFront(ctx: Context, taskId: Int): Boolean = runCatching {
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.moveTaskToFront(taskId, 0)
        true
    }.onFailure { QoAppLog.warn("Windows", "moveTaskToFront($taskId) failed", it) }.getOrDefault(false)

    /**
     * False when the package has no main task on the main display.
     */
    fun front(ctx: Context, pkg: String): Boolean =
        QoTaskInspector.findMainTask(ctx, pkg)?.let { moveTaskToFront(ctx, it.taskId) } ?: false

    /**
     * Works on the package's main task and returns false without a call when there is none.
     */
    fun setHidden(ctx: Context, pkg: String, hidden: Boolean): Boolean {
        val task = QoTaskInspector.findMainTask(ctx, pkg) ?: return false
        return QoWindowTransactions.setHidden(task, pkg, hidden)
    }

    /** Shrink the window by one pixel, then restore its bounds. */
    fun jiggle(ctx: Context, pkg: String): Boolean {
        // The first pass sets bounds 1 px smaller on the right and bottom. After 250 ms the second
        // pass restores the original rectangle. Both passes leave out raising and the mode change.
        val task = QoTaskInspector.findMainTask(ctx, pkg) ?: return false
        val bounds = QoTaskInspector.bounds(task) ?: return false
        applyBatch(ctx, listOf(QoWindowPlacement(pkg, MODE_MULTI_WINDOW, Rect(bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1))), raise = false, includeMode = false)
        sleep(250)
        applyBatch(ctx, listOf(QoWindowPlacement(pkg, MODE_MULTI_WINDOW, Rect(bounds))), raise = false, includeMode = false)
        // Returns true once a task with readable bounds was found, even if neither batch changed
        // anything.
        return true
    }

    fun reorderTop(ctx: Context, pkg: String): Boolean {
        val task = QoTaskInspector.findMainTask(ctx, pkg) ?: return false
        return QoWindowTransactions.reorder(task, pkg)
    }

    /** Package of the current home app, or the stock launcher. */
    fun homePkg(ctx: Context): String {
        // Resolves the activity that handles the home intent. A result of "android", which is the
        // system chooser when no default home is set, falls back to the stock launcher package, as
        // does a null result or an exception.
        return runCatching {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val packageName = ctx.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName
            if (packageName != null && packageName != "android") packageName else LAUNCHER_PKG
        }.getOrDefault(LAUNCHER_PKG)
    }

    /** Package of the topmost visible task on the main screen. */
    fun topPkg(context: Context): String? = runCatching {
        // Uses the order of QoTaskInspector.mainDisplayTasks and returns the first task that is
        // visible or of unknown visibility and has a package. Returns null if there is none or if
        // anything throws.
        QoTaskInspector.mainDisplayTasks(context).firstNotNullOfOrNull { task ->
            if (QoTaskInspector.isVisibleOrUnknown(task)) QoTaskInspector.packageName(task) else null
        }
    }.getOrNull()

    /** Package of the focused root task, via ActivityTaskManager. */
    fun focusedPkg(): String? = runCatching {
        // Reaches ActivityTaskManager's service and getFocusedRootTaskInfo by reflection. Any
        // failure, or a result that is not a RunningTaskInfo, gives null.
        val klass = Class.forName("android.app.ActivityTaskManager")
        val service = klass.getMethod("getService").invoke(null)
        val info = service!!.javaClass.getMethod("getFocusedRootTaskInfo").invoke(service)
        (info as? ActivityManager.RunningTaskInfo)?.let(QoTaskInspector::packageName)
    }.getOrNull()

    /**
     * Whether the home screen is the top visible fullscreen task on the main display.
     * Without such a task the focused task decides.
     */
    fun homeOnTop(ctx: Context): Boolean {
        // The first check looks for the first fullscreen, visible task in list order that is not
        // our own running-apps panel, and compares its package with the home package.
        val launcher = homePkg(ctx)
        val tasks = QoTaskInspector.mainDisplayTasks(ctx)
        return tasks.firstOrNull {
            QoTaskInspector.windowingMode(it) == MODE_FULLSCREEN && QoTaskInspector.isVisible(it) && !isPanel(ctx, it)
        }?.let { QoTaskInspector.packageName(it) == launcher }
            ?: run {
                // If no fullscreen task qualifies and the focus cannot be read, home is assumed
                // not to be on top.
                val focused = focusedPkg() ?: return false
                // When some other app has focus, home is on top only if that app is the launcher.
                if (focused != ctx.packageName) return focused == launcher
                // When our own app has focus, home counts as on top as long as any launcher task
                // is visible, so our panel over the home screen does not hide it.
                tasks.any { QoTaskInspector.packageName(it) == launcher && QoTaskInspector.isVisible(it) }
            }
    }

    /**
     * A task counts as our panel only when its top activity is QoRunningAppsActivity from this
     * package and the task has at most one activity. If the count cannot be read, it counts as a
     * panel.
     */
    private fun isPanel(context: Context, info: ActivityManager.RunningTaskInfo): Boolean =
        info.topActivity?.packageName == context.packageName &&
            info.topActivity?.className == QoRunningAppsActivity::class.java.name &&
            runCatching { info.numActivities <= 1 }.getOrDefault(true)

    private fun awaitHome(context: Context, timeoutMs: Long) {
        // If home is already on top, this returns at once with no settle pause. The 700 ms settle
        // happens only after home had to be waited for.
        if (homeOnTop(context)) return
        val start = SystemClock.elapsedRealtime()
        // Polls every 120 ms until the timeout. For example, 2500 ms gives about 20 checks.
        while (SystemClock.elapsedRealtime() - start < timeoutMs) {
            if (homeOnTop(context)) {
                sleep(HOME_SETTLE_MS)
                return
            }
            sleep(120)
        }
        // On timeout the arrangement continues anyway. The logged seconds use integer division, so
        // 2500 ms prints as 2.
        QoDebugLog.add(QoLocalization.t("windows_the_home_screen_did_not_come_to_front_within") + timeoutMs / 1000 + QoLocalization.t("s_arranging_as_is"))
    }

    /** Return the task or launch the app and wait for its process to start. */
    private fun ensureRunning(context: Context, pkg: String): ActivityManager.RunningTaskInfo? {
        // An existing main task is returned as is, without a relaunch or any pause.
        QoTaskInspector.findMainTask(context, pkg)?.let { return it }
        // Fails at once when QoInstaller.launch reports the app cannot be launched.
        if (!QoInstaller.launch(context, pkg)) {
            QoDebugLog.fail(QoLocalization.t("window_okno_u") + pkg + QoLocalization.t("has_no_launch_screen"))
            return null
        }
        // Polls up to 40 times with 200 ms pauses, about 8 s of sleeping. At step 14, about 2.8 s
        // in, the launch is sent once more in case the first start was lost.
        repeat(40) { step ->
            if (QoTaskInspector.findMainTask(context, pkg) != null) {
                sleep(500)
                // After the task appears, a 500 ms pause lets it finish starting. The task is then
                // looked up again, so null is returned if it went away in the meantime.
                return QoTaskInspector.findMainTask(context, pkg)
            }
            if (step == 14) QoInstaller.launch(context, pkg)
            sleep(WAIT_STEP_MS)
        }
        QoDebugLog.fail(QoLocalization.t("window_okno") + pkg + QoLocalization.t("did_not_start_in_8_s"))
        return null
    }

    /** Restart an app so window state is rebuilt from a clean process. */
    private fun restartFor(context: Context, pkg: String): ActivityManager.RunningTaskInfo? {
        // The app is stopped only if it has a task. The 500 ms pause gives the stop time to
        // complete before ensureRunning launches it again.
        if (QoTaskInspector.findMainTask(context, pkg) != null) {
            QoDebugLog.add(QoLocalization.t("windows_restarting") + label(context, pkg) + QoLocalization.t("otherwise_the_window_lands_in_the_wrong_place"))
            QoTasks.stopApp(context, pkg)
            sleep(500)
        }
        return ensureRunning(context, pkg)
    }

    private fun sleep(ms: Long) {
        // An interrupt only cuts the current pause short. The caller's sequence then carries on
        // with its next step.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { }
    }

    private const val HOME_SETTLE_MS = 700L
    private const val BOUNDS_TRIES = 3
    /**
     * Pixel tolerance per edge used by isOffTarget.
     */
    private const val BOUNDS_SLACK = 12
    private const val WAIT_STEPS = 25
    private const val WAIT_STEP_MS = 200L
    private const val SETTLE_MS = 500L
    /** Pause after a bounds change. */
    private const val BOUNDS_SETTLE_MS = 350L
    /** Pause after raising windows. */
    private const val WAKE_SETTLE_MS = 400L
    /**
     * Pause between raising one window and the next in wake and resizePair.
     */
    private const val RAISE_GAP_MS = 600L
    /**
     * openInWindow, openInZoneReorder, splitDashboard and splitFullscreen synchronize on this
     * object. JVM monitors are reentrant, so openInWindow reaching splitDashboard through pairWith
     * does not block itself.
     */
    private val LOCK = Any()

    /**
     * Other open windows that are in the hold list. The package being placed is excluded.
     */
    private fun neighbours(context: Context, pkg: String): List<QoWindowSnapshot> =
        openWindows(context).filter { it.ours && it.pkg != pkg }

    /** Pair the app with an already open window of ours, if there is one. */
    private fun pairWith(context: Context, pkg: String, layout: QoWindowLayout, percent: Int): Boolean {
        // Pairing only makes sense for a left or right half. FULL and any other layout fall
        // through to single-window placement.
        if (layout != QoWindowLayout.LEFT && layout != QoWindowLayout.RIGHT) return false
        val neighbours = neighbours(context, pkg)
        // Uses the first held neighbour as partner. The restore calls below also remove the other
        // neighbours from the hold and zone lists.
        val partner = neighbours.firstOrNull() ?: return false
        // Keep only one neighbour; the others go back to fullscreen.
        neighbours.drop(1).forEach { restore(context, it.pkg) }
        // The new app takes the side its layout asks for, and the partner takes the opposite side.
        val left = if (layout == QoWindowLayout.LEFT) pkg else partner.pkg
        val right = if (layout == QoWindowLayout.LEFT) partner.pkg else pkg
        // Runs as a dashboard split in multi-window mode without restarting either app. Any placed
        // window counts as success.
        return splitDashboard(context, left, right, percent, MODE_MULTI_WINDOW, restart = false) > 0
    }

    /** Open one app in a window. */
    fun openInWindow(ctx: Context, pkg: String, layout: QoWindowLayout, percent: Int): Boolean =
        synchronized(LOCK) { openInWindowLocked(ctx, pkg, layout, percent) }

    /**
     * The app is launched, or its task found, first, so that both pairWith and place have a task
     * to work on.
     */
    private fun openInWindowLocked(ctx: Context, pkg: String, layout: QoWindowLayout, percent: Int): Boolean {
        if (ensureRunning(ctx, pkg) == null) return false
        // If we already have a neighbor in a window, place the new one beside it.
        if (pairWith(ctx, pkg, layout, percent)) return true

        // A full-zone window stands alone, so the other windows go back to fullscreen first.
        if (layout == QoWindowLayout.FULL) neighbours(ctx, pkg).forEach { restore(ctx, it.pkg) }

        // Bounds are computed before going home, so they use the percent the caller passed in.
        val bounds = QoWindowGeometry.forLayout(ctx, layout, percent)
        // Going home first and waiting up to 2.5 s gives the window a clean home screen to land
        // on.
        QoTasks.home(ctx)
        awaitHome(ctx, 2500)
        // The single window is placed as freeform. Only a placement that place() counts as
        // successful is stored in the hold list.
        val placed = place(ctx, listOf(QoWindowPlacement(pkg, MODE_FREEFORM, bounds))) > 0
        if (placed) {
            Hold.remember(ctx, pkg)
            QoDebugLog.ok(QoLocalization.t("window_okno") + label(ctx, pkg) + " \u2192 " + layout.title + " " + bounds.toShortString())
        }
        return placed
    }

    /** The task with the given id, or the package's main task when the id is negative. */
    private fun findTaskForZoneReorder(taskId: Int, context: Context, pkg: String): ActivityManager.RunningTaskInfo? {
        // A negative id means the caller has no specific task, so the package's main task is used.
        // A given id that is no longer on the main display gives null.
        if (taskId < 0) return QoTaskInspector.findMainTask(context, pkg)
        return QoTaskInspector.mainDisplayTasks(context).firstOrNull { it.taskId == taskId }
    }

    /** Put an app into the full zone as a freeform window and launch the stock navigation app. */
    fun openInZoneReorder(ctx: Context, pkg: String, taskId: Int, ratio: Int): Boolean {
        synchronized(LOCK) {
            // Fails only if the task cannot be found and the app cannot be started either.
            if (findTaskForZoneReorder(taskId, ctx, pkg) == null && ensureRunning(ctx, pkg) == null) return false
            // All other held windows go back to fullscreen, which also removes them from the hold
            // and zone lists.
            neighbours(ctx, pkg).forEach { restore(ctx, it.pkg) }
            val bounds = QoWindowGeometry.forLayout(ctx, QoWindowLayout.FULL, ratio)
            // The task is looked up again before each applyMode, because going home and launching
            // navigation can change the task list.
            sleep(SETTLE_MS)

            // Mode and bounds are applied before home and the navigation app are brought up, then
            // applied twice more after them.
            applyMode(findTaskForZoneReorder(taskId, ctx, pkg), MODE_FREEFORM, bounds, raise = true)
            QoTasks.home(ctx)
            launchStockNavi(ctx)
            sleep(BOUNDS_SETTLE_MS)
            // Re-apply after home and the stock navigation app have come up.
            applyMode(findTaskForZoneReorder(taskId, ctx, pkg), MODE_FREEFORM, bounds, raise = true)
            sleep(WAKE_SETTLE_MS)
            applyMode(findTaskForZoneReorder(taskId, ctx, pkg), MODE_FREEFORM, bounds, raise = true)

            val placement = QoWindowPlacement(pkg, MODE_FREEFORM, bounds)

            // Up to four checks; re-apply while the window is not freeform at the requested bounds.
            var holding = false
            // Each check waits 750 ms. The check after the fourth re-apply is never made, so the
            // result rests on the last check that passed.
            for (attempt in 1..4) {
                sleep(750)
                // If the given task id is gone, the check falls back to the package's main task
                // and, as a last resort, starts the app again.
                var task = findTaskForZoneReorder(taskId, ctx, pkg)
                if (task == null) {
                    task = QoTaskInspector.findMainTask(ctx, pkg) ?: ensureRunning(ctx, pkg)
                }
                // The mode check is needed because isOffTarget passes when bounds cannot be read.
                // A window that kept its place but left freeform still counts as outside.
                val outside = task == null || isOffTarget(ctx, placement) ||
                    QoTaskInspector.windowingMode(task) != MODE_FREEFORM
                if (!outside) {
                    holding = true
                    break
                }
                QoDebugLog.add(QoLocalization.t("window_reorder_not_holding_retry") + attempt + "/4")
                applyMode(task, MODE_FREEFORM, bounds, raise = true)
            }
            // Success means a check saw the window freeform in place; an accepted applyMode alone
            // does not count.
            if (holding) {
                QoDebugLog.ok(QoLocalization.t("window_reorder") + label(ctx, pkg) + QoLocalization.t("zone_zona") + bounds.toShortString())
            } else {
                QoDebugLog.fail(QoLocalization.t("window_reorder") + label(ctx, pkg) + QoLocalization.t("did_not_fit_ne_vstalo"))
            }
            return holding
        }
    }

    /** Launch the stock navigation app. Best effort. */
    private fun launchStockNavi(context: Context) {
        runCatching {
            // If the stock navigation app has no launch intent, nothing happens. Any failure while
            // starting it is swallowed.
            val intent = context.packageManager.getLaunchIntentForPackage(STOCK_NAVI_PKG) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    /** Dashboard split in multi-window mode. */
    fun split(ctx: Context, leftPkg: String, rightPkg: String, percent: Int): Int =
        splitDashboard(ctx, leftPkg, rightPkg, percent, MODE_MULTI_WINDOW, restart = false)

    /** Dashboard split using the given windowing mode. */
    fun splitDashboard(ctx: Context, leftPkg: String, rightPkg: String, percent: Int, mode: Int, restart: Boolean): Int =
        synchronized(LOCK) { arrangePair(ctx, leftPkg, rightPkg, percent, QoPairMode.DASHBOARD, mode, restart) }

    /** Split across the full-screen area. */
    fun splitFullscreen(ctx: Context, leftPkg: String, rightPkg: String, percent: Int, restart: Boolean): Int =
        synchronized(LOCK) { arrangePair(ctx, leftPkg, rightPkg, percent, QoPairMode.FULLSCREEN, MODE_FREEFORM, restart) }

    /** Open both apps, arrange them side by side and remember them in the hold list. */
    private fun arrangePair(
        context: Context,
        leftPkg: String,
        rightPkg: String,
        percent: Int,
        pairMode: QoPairMode,
        mode: Int,
        restart: Boolean,
    ): Int {
        // FULLSCREEN pairs have a fixed path. The mode parameter is used only on the dashboard
        // path.
        val fullscreen = pairMode == QoPairMode.FULLSCREEN
        val title = QoLocalization.t(if (fullscreen) "full_screen_split" else "split_on_home")
        val failure = QoLocalization.t(
            if (fullscreen) "full_screen_split_windows_were_not_arranged" else "split_on_home_windows_were_not_arranged",
        )
        // With restart, each app is stopped and relaunched first. Otherwise an existing task is
        // reused.
        val leftTask = if (restart) restartFor(context, leftPkg) else ensureRunning(context, leftPkg)
        val rightTask = if (restart) restartFor(context, rightPkg) else ensureRunning(context, rightPkg)
        // The arrangement continues when only one app has a task. The missing one is skipped by
        // applyBatch, and the method gives up only if both are missing.
        if (leftTask == null && rightTask == null) return 0

        // Both rectangles are computed before going home, from the same percent.
        val bounds = pairBounds(context, pairMode, percent)
        val left = bounds.left()
        val right = bounds.right()
        // Start from the home screen.
        QoTasks.home(context)
        awaitHome(context, 2500)

        val placed = if (fullscreen) {
            // Raising both tasks before the first attempt puts the right-hand app in front, since
            // it is raised last.
            leftTask?.let { moveTaskToFront(context, it.taskId) }
            rightTask?.let { moveTaskToFront(context, it.taskId) }
            sleep(200)
            // Try multi-window first, then check which tasks accepted it.
            var placed = place(context, listOf(QoWindowPlacement(leftPkg, MODE_MULTI_WINDOW, left), QoWindowPlacement(rightPkg, MODE_MULTI_WINDOW, right)))
            // The configured mode, not the bounds, decides whether multi-window took. It is logged
            // for each package, with -1 when no task exists.
            val multiwindowCount = listOf(leftPkg, rightPkg).count { pkg ->
                val task = QoTaskInspector.findMainTask(context, pkg)
                val mode = if (task == null) -1 else QoTaskInspector.configuredMode(task)
                QoDebugLog.add("full screen split: $pkg mode=$mode" + (if (task == null) "" else " " + QoTaskInspector.bounds(task)))
                task != null && mode == MODE_MULTI_WINDOW
            }
            // Unless both tasks took multi-window, fall back to freeform.
            if (multiwindowCount < 2) {
                QoDebugLog.add("full screen split: multi-window accepted $multiwindowCount of 2, using freeform")
                val fixed = listOf(QoWindowPlacement(leftPkg, MODE_FREEFORM, left), QoWindowPlacement(rightPkg, MODE_FREEFORM, right))
                placed = place(context, fixed)
                // Keep checking the freeform windows for a while.
                settleFreeform(context, fixed, "fullscreen")
            }
            placed
        } else {
            place(context, listOf(QoWindowPlacement(leftPkg, mode, left), QoWindowPlacement(rightPkg, mode, right)))
        }

        // Both packages are remembered on any success, including when only one window was placed.
        if (placed > 0) {
            Hold.remember(context, leftPkg)
            Hold.remember(context, rightPkg)
            QoDebugLog.ok("$title$percent%): ${label(context, leftPkg)} ${left.toShortString()} | ${label(context, rightPkg)} ${right.toShortString()}")
        } else {
            QoDebugLog.fail(failure)
        }
        return placed
    }

    private fun settleFreeform(context: Context, placements: List<QoWindowPlacement>, tag: String) {
        // quiet counts consecutive rounds in which every window was correct. Two of them in a row
        // end the watch early.
        var quiet = 0
        // Up to 10 rounds, 1.2 s apart, which is about 12 s of sleeping at most. A window that
        // drifts or disappears is re-applied in the same round.
        repeat(10) { round ->
            sleep(1200)
            val retry = ArrayList<QoWindowPlacement>()
            val snap = StringBuilder()
            for (placement in placements) {
                val task = QoTaskInspector.findMainTask(context, placement.packageName())
                val bounds = task?.let { QoTaskInspector.bounds(it) }
                val visible = task != null && QoTaskInspector.isVisibleOrUnknown(task)
                snap.append(' ').append(placement.packageName()).append('[')
                    .append(if (task == null) "-" else "m" + QoTaskInspector.windowingMode(task))
                    .append(' ').append(bounds?.toShortString() ?: "?")
                    .append(if (visible) "" else " hidden").append(']')
                // A placement needs a retry if its task is missing, not visible, has unreadable
                // bounds or is more than 12 px off. Here unreadable bounds count as a failure,
                // unlike in isOffTarget alone.
                if (task == null || !visible || bounds == null || isOffTarget(context, placement)
                ) retry.add(placement)
            }
            QoDebugLog.add("$tag${QoLocalization.t("result_round")}${round + 1}:$snap")
            if (retry.isEmpty()) {
                // One clean round is not enough, because a window can still move after the system
                // settles.
                if (++quiet >= 2) return
            } else {
                quiet = 0
                // A missing app is started again before its bounds are re-applied, so applyBatch
                // has a task to work on.
                retry.forEach { if (QoTaskInspector.findMainTask(context, it.packageName()) == null) ensureRunning(context, it.packageName()) }
                applyBatch(context, retry, raise = true, includeMode = true)
            }
        }
    }

    /** Left and right bounds for a split at [percent] percent. */
    fun pairBounds(ctx: Context, mode: QoPairMode, percent: Int): QoWindowBoundsPair {
        // Full-screen pairs split fullSplitArea directly. Dashboard pairs take their halves from
        // QoWindowGeometry.forLayout.
        if (mode == QoPairMode.FULLSCREEN) {
            val area = QoWindowGeometry.fullSplitArea(ctx)
            // The divider is at area.left plus the rounded share of the width. With left 0, width
            // 1920 and 40 percent it is 768, giving [0,768] and [768,1920]. The two rectangles
            // share that edge.
            val x = area.left + (area.width() * (percent / 100f)).roundToInt()
            return QoWindowBoundsPair(Rect(area.left, area.top, x, area.bottom), Rect(x, area.top, area.right, area.bottom))
        }
        return QoWindowBoundsPair(QoWindowGeometry.forLayout(ctx, QoWindowLayout.LEFT, percent), QoWindowGeometry.forLayout(ctx, QoWindowLayout.RIGHT, percent))
    }

    /**
     * Reposition existing split windows without restarting them.
     * Falls back to a full split when a task is missing or a restart is asked for.
     */
    fun resizePair(ctx: Context, leftPkg: String, rightPkg: String, percent: Int, mode: QoPairMode, restart: Boolean): Int {
        // When a full rearrange is needed, the same restart flag is passed on. A missing task
        // always takes the full split path, which launches the app.
        if (restart || QoTaskInspector.findMainTask(ctx, leftPkg) == null || QoTaskInspector.findMainTask(ctx, rightPkg) == null) {
            return if (mode == QoPairMode.FULLSCREEN) splitFullscreen(ctx, leftPkg, rightPkg, percent, restart)
            else splitDashboard(ctx, leftPkg, rightPkg, percent, MODE_MULTI_WINDOW, restart)
        }

        val bounds = pairBounds(ctx, mode, percent)
        val left = bounds.left()
        val right = bounds.right()
        // Full-screen pairs are resized as freeform and dashboard pairs as multi-window. This
        // matches the mode each split normally ends in, except for a full-screen split where
        // multi-window took.
        val windowMode = if (mode == QoPairMode.FULLSCREEN) MODE_FREEFORM else MODE_MULTI_WINDOW
        val placements = listOf(QoWindowPlacement(leftPkg, windowMode, left), QoWindowPlacement(rightPkg, windowMode, right))

        // Bounds only, without raising.
        if (applyBatch(ctx, placements, raise = false, includeMode = false) == 0) return 0
        // Same verify loop as in place(): up to three rounds, 350 ms apart, re-sending bounds only
        // for the windows that are off.
        for (attempt in 0 until BOUNDS_TRIES) {
            sleep(BOUNDS_SETTLE_MS)
            val bad = placements.filter { isOffTarget(ctx, it) }
            if (bad.isEmpty()) break
            applyBatch(ctx, bad, raise = false, includeMode = false)
        }
        // Raise each window in turn, as in wake().
        sleep(BOUNDS_SETTLE_MS)
        // Both windows are raised in order with 600 ms gaps, so the right-hand one ends on top.
        for (placement in placements) {
            QoTaskInspector.findMainTask(ctx, placement.packageName())?.let { moveTaskToFront(ctx, it.taskId) }
            sleep(RAISE_GAP_MS)
        }
        sleep(WAKE_SETTLE_MS)
        // Windows whose bounds cannot be read count as fitting here, as in isOffTarget.
        val stuck = placements.count { isOffTarget(ctx, it) }
        // The result is the number of placements that fit, out of two, even if a task vanished
        // after the first batch.
        val placed = placements.size - stuck
        if (stuck == 0) QoDebugLog.ok("${QoLocalization.t("windows_the_divider_moved_by")}$percent% \u2014 ${label(ctx, leftPkg)} | ${label(ctx, rightPkg)}")
        else QoDebugLog.fail("${QoLocalization.t("windows_divider")}$percent${QoLocalization.t("percent_accepted_halfway_windows_that_did_not_fit")}$stuck")
        return placed
    }

    /** Return an app to fullscreen and drop it from the hold and zone lists. */
    fun restore(ctx: Context, pkg: String): Boolean {
        // Both lists are cleared before the mode change, so the package stays forgotten even when
        // the change fails.
        Hold.forget(ctx, pkg)
        Hold.forgetZone(ctx, pkg)
        val task = QoTaskInspector.findMainTask(ctx, pkg)
        // Bounds are passed as null, so the task goes back to fullscreen without a size. What
        // applyMode does with a null task depends on QoWindowTransactions.
        return applyMode(task, MODE_FULLSCREEN, null, raise = false).also {
            if (it) {
                // Bring it to the front.
                task?.let { t -> moveTaskToFront(ctx, t.taskId) }
                QoDebugLog.ok("${QoLocalization.t("window_okno")}${label(ctx, pkg)}${QoLocalization.t("full_screen_na_ves_ekran")}")
            }
        }
    }

    /** Return one task, found by taskId, to fullscreen without raising it. */
    fun unwindowTask(ctx: Context, taskId: Int, pkg: String): Boolean {
        // The lists are cleared even when the task id is not found.
        Hold.forget(ctx, pkg)
        Hold.forgetZone(ctx, pkg)
        val task = QoTaskInspector.mainDisplayTasks(ctx).firstOrNull { it.taskId == taskId } ?: return false
        // A task already in fullscreen returns false, so callers can tell that nothing changed.
        if (QoTaskInspector.windowingMode(task) == MODE_FULLSCREEN) return false
        return applyMode(task, MODE_FULLSCREEN, null, raise = false)
    }

    /** Return all of our windows to fullscreen and clear the hold and zone lists. */
    fun restoreAll(ctx: Context): Int {
        // Our windows are gathered before the hold list is cleared. openWindows marks "ours" from
        // that list, so clearing it first would leave nothing to restore.
        val snaps = openWindows(ctx).filter { it.ours }
        Hold.forgetAll(ctx)
        Hold.forgetAllZone(ctx)
        var count = 0
        snaps.forEach { s -> if (applyMode(QoTaskInspector.findMainTask(ctx, s.pkg), MODE_FULLSCREEN, null, raise = false)) count++ }
        if (count > 0) QoDebugLog.ok("${QoLocalization.t("windows_returned_to_full_screen")}$count")
        return count
    }

    /** Move an already open window to the given layout without restarting it. */
    fun move(ctx: Context, pkg: String, layout: QoWindowLayout, percent: Int): Boolean {
        // Tries pairing first, like openInWindow. Unlike openInWindow, it does not launch the app,
        // go home or take LOCK.
        if (pairWith(ctx, pkg, layout, percent)) return true

        val bounds = QoWindowGeometry.forLayout(ctx, layout, percent)
        // With a FULL layout, neighbours are not sent back to fullscreen here, unlike in
        // openInWindow.
        val placed = place(ctx, listOf(QoWindowPlacement(pkg, MODE_FREEFORM, bounds))) > 0
        if (placed) {
            Hold.remember(ctx, pkg)
            QoDebugLog.ok(QoLocalization.t("window_okno") + label(ctx, pkg) + " \u2192 " + layout.title + " " + bounds.toShortString())
        }
        return placed
    }

    // ── Prerequisites ─────────────────────────────────────────────────────

    private fun globalOn(context: Context, name: String): Boolean = runCatching {
        // A missing setting reads as 0. A read that throws counts as off.
        Settings.Global.getInt(context.contentResolver, name, 0) == 1
    }.getOrDefault(false)

    private fun setGlobal(context: Context, name: String, value: Boolean): Boolean = runCatching {
        // Writing global settings can throw without the needed permission. That is logged and
        // returned as false.
        Settings.Global.putInt(context.contentResolver, name, if (value) 1 else 0)
    }.onFailure { QoAppLog.warn("Windows", "put $name failed", it) }.getOrDefault(false)

    fun freeformSupported(ctx: Context) = globalOn(ctx, G_FREEFORM)
    fun setFreeformSupported(ctx: Context, on: Boolean) = setGlobal(ctx, G_FREEFORM, on)
    fun forceResizable(ctx: Context) = globalOn(ctx, G_FORCE_RESIZE)
    fun setForceResizable(ctx: Context, on: Boolean) = setGlobal(ctx, G_FORCE_RESIZE, on)

    // ── Apps that can go in a window ──────────────────────────────────────────

    fun availableApps(context: Context): List<QoAppTarget> {
        // Only activities that answer the launcher intent are listed. A query that throws gives an
        // empty list.
        val packageManager = context.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val infos = runCatching { packageManager.queryIntentActivities(query, 0) }
            .onFailure { QoAppLog.warn("Windows", "Could not query launcher activities", it) }
            .getOrDefault(emptyList())
        val seen = HashSet<String>()
        val apps = ArrayList<QoAppTarget>()
        for (info in infos) {
            val pkg = info.activityInfo?.packageName ?: continue
            // This app is excluded, and each package appears once even if it has several launcher
            // activities.
            if (pkg == context.packageName || !seen.add(pkg)) continue
            val label = runCatching { info.loadLabel(packageManager).toString() }.getOrDefault(pkg)
            apps.add(QoAppTarget(pkg, label))
        }
        // Sorted by lowercase label using Locale.ROOT, so the order does not change with the
        // device language.
        return apps.sortedBy { it.label.lowercase(Locale.ROOT) }
    }

    /** Launcher apps that are neither system apps nor updated system apps. */
    fun userInstalledApps(context: Context): List<QoAppTarget> {
        val packageManager = context.packageManager
        return availableApps(context).filter { app ->
            runCatching {
                val info = packageManager.getApplicationInfo(app.pkg, 0)
                // Apps flagged as system apps or as updated system apps are left out. A package
                // whose info cannot be read is left out too.
                info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
            }.getOrDefault(false)
        }
    }

    /**
     * Fullscreen and every mode other than freeform and multi-window count as not windowed.
     */
    fun isWindowed(mode: Int) = mode == MODE_FREEFORM || mode == MODE_MULTI_WINDOW

    // ── Keep held windows from being covered ────────────

    /**
     * Listens to task stack changes and raises remembered windows that ended up
     * below home or invisible while the home screen is on top.
     */
    object Hold {
        /**
         * Grace period after remember(). While it runs, tick may raise windows even on repeated
         * home-on-top ticks.
         */
        private const val PENDING_MS = 15_000L
        /**
         * Delay after rememberZone before zoneTick may act, so a window that was just placed is
         * not re-applied at once.
         */
        private const val ZONE_GRACE_MS = 3_000L
        /**
         * Minimum gap between two zone re-applies for the same package. It shares the lastRaise
         * map with tick.
         */
        private const val ZONE_COOLDOWN_MS = 1_200L
        /**
         * Never counted as a foreign window by zoneTick.
         */
        private const val STOCK_NAVI_PKG = "com.incall.apps.navi"
        /** Window raise cooldown. */
        private const val RAISE_COOLDOWN_MS = 3_000L
        /** Circuit breaker against endless restoring. */
        private const val BURST_LIMIT = 12
        /**
         * The span in which raises are counted toward BURST_LIMIT.
         */
        private const val BURST_WINDOW_MS = 4_000L
        /** Debounce delay after a task stack change. */
        private const val SETTLE_HOLD_MS = 450L

        /**
         * This map is written from the worker thread and cleared by stop() on the caller's thread,
         * so it is a concurrent map.
         */
        private val lastRaise = ConcurrentHashMap<String, Long>()

        /**
         * Time until which tick acts on every home-on-top tick. remember() sets it, a successful
         * raise clears it, and the cooldown retry extends it.
         */
        @Volatile private var pendingUntil = 0L
        /**
         * Whether the previous tick saw home on top. Only the first tick of a home-on-top run
         * acts, unless pendingUntil is still in the future.
         */
        @Volatile private var wasHome = false
        /**
         * Set when a tick found home not on top and scheduled one recheck. schedule() clears it.
         */
        @Volatile private var recheck = false
        /**
         * burstStart and burstCount feed fuse(). They are reset when the listener starts.
         */
        @Volatile private var burstStart = 0L
        @Volatile private var burstCount = 0
        /**
         * Set by rememberZone. zoneTick does nothing until this time has passed.
         */
        @Volatile private var zonePendingUntil = 0L

        /**
         * The listener proxy that was passed to registerTaskStackListener. It is kept because the
         * same object must be passed to unregister.
         */
        private var registered: Any? = null
        /**
         * Keeps a reference to the Binder that receives the callbacks for as long as it is
         * registered.
         */
        private var listener: Binder? = null
        /**
         * The worker thread and its handler run every tick and zoneTick. The binder callback only
         * posts to them.
         */
        private var worker: HandlerThread? = null
        private var handler: Handler? = null

        /**
         * Stored in preferences as one comma-joined string. Blank entries are dropped and
         * duplicates fold into one set entry.
         */
        private fun held(context: Context): Set<String> =
            (QoPrefs.getString(context, "win_held_pkgs") ?: "").split(',').filter { it.isNotBlank() }.toSet()

        private fun save(context: Context, set: Set<String>) =
            QoPrefs.setString(context, "win_held_pkgs", set.joinToString(","))

        /** Remember a package as held and open a grace period for the hold check. */
        fun remember(ctx: Context, pkg: String) {
            // Saving only when the package is new keeps preferences unchanged on repeats. The
            // grace period is renewed either way.
            val set = held(ctx)
            if (pkg !in set) save(ctx, set + pkg)
            pendingUntil = SystemClock.elapsedRealtime() + PENDING_MS
        }

        /** Drop a package from the held list. */
        fun forget(ctx: Context, pkg: String) {
            val set = held(ctx)
            if (pkg in set) save(ctx, set - pkg)
        }

        /** Clear the held list. */
        fun forgetAll(ctx: Context) {
            // Clears the preference key itself instead of saving an empty set.
            QoPrefs.clear(ctx, "win_held_pkgs")
        }

        fun list(ctx: Context): Set<String> = held(ctx)

        fun count(ctx: Context): Int = held(ctx).size

        private fun zoneSet(context: Context): Set<String> =
            (QoPrefs.getString(context, "win_zone_pkgs") ?: "").split(',').filter { it.isNotBlank() }.toSet()

        private fun zoneSave(context: Context, set: Set<String>) =
            QoPrefs.setString(context, "win_zone_pkgs", set.joinToString(","))

        /** Remember a package as a zone window, then sync the listener. */
        fun rememberZone(ctx: Context, pkg: String) {
            // Same comma-joined storage as the hold list, under its own key.
            val set = zoneSet(ctx)
            if (pkg !in set) zoneSave(ctx, set + pkg)
            // The grace period starts before sync(), so a listener started here will not re-apply
            // the zone window during the first 3 s.
            zonePendingUntil = SystemClock.elapsedRealtime() + ZONE_GRACE_MS
            sync(ctx)
        }

        /** Drop a package from the zone list. */
        fun forgetZone(ctx: Context, pkg: String) {
            val set = zoneSet(ctx)
            if (pkg in set) zoneSave(ctx, set - pkg)
        }

        /** Clear the zone list. */
        fun forgetAllZone(ctx: Context) {
            QoPrefs.clear(ctx, "win_zone_pkgs")
        }

        /** Whether the launcher's app list is showing. */
        private fun appListShown(context: Context): Boolean = runCatching {
            // When the launcher's app list is open, zoneTick does nothing, so zone windows are not
            // pushed above it.
            Settings.Global.getInt(context.contentResolver, "is_show_app_list", 0) == 1
        }.getOrDefault(false)

        /**
         * Re-applies the freeform zone bounds to zone windows that fell below home
         * or became invisible while home is on top.
         */
        private fun zoneTick(context: Context) {
            // Checks are done in order: nonempty zone set, grace period over, app list hidden, and
            // home on top. The cheap checks come first.
            val set = zoneSet(context)
            if (set.isEmpty()) return
            if (SystemClock.elapsedRealtime() < zonePendingUntil) return
            if (appListShown(context)) return
            if (!QoWindowManager.homeOnTop(context)) return

            val tasks = QoTaskInspector.mainDisplayTasks(context)
            val home = QoWindowManager.homePkg(context)
            // Another visible window that is not ours: leave everything alone.
            val surfaced = tasks.any {
                // Any visible windowed task outside the zone set, other than the stock navigation
                // app, this app and the home app, stops the whole pass.
                QoWindowManager.isWindowed(QoTaskInspector.windowingMode(it)) &&
                    QoTaskInspector.isVisible(it) &&
                    QoTaskInspector.packageName(it)?.let { p -> p !in set } == true &&
                    QoTaskInspector.packageName(it) != STOCK_NAVI_PKG &&
                    QoTaskInspector.packageName(it) != context.packageName &&
                    QoTaskInspector.packageName(it) != home
            }
            if (surfaced) return

            // A zone window counts as covered when it sits below home in the task list or is not visible.
            val homeIndex = tasks.indexOfFirst { QoTaskInspector.packageName(it) == home }
            // Every zone window uses the same full-zone rectangle, computed from the stored ratio.
            val now = SystemClock.elapsedRealtime()
            val zone = QoWindowGeometry.forLayout(context, QoWindowLayout.FULL, QoPrefs.winRatio(context))
            for (pkg in set) {
                val index = tasks.indexOfFirst { QoTaskInspector.packageName(it) == pkg }
                if (index < 0) continue
                val task = tasks[index]
                if (!QoWindowManager.isWindowed(QoTaskInspector.windowingMode(task))) continue
                // Below means later in the task list than home. When no home task is listed, only
                // visibility decides.
                val below = homeIndex >= 0 && index > homeIndex
                val unseen = !QoTaskInspector.isVisible(task)
                if (!below && !unseen) continue   // already above home and visible
                val last = lastRaise[pkg] ?: 0L
                // If this package was re-applied less than 1.2 s ago by either tick, it is skipped
                // this round.
                if (now - last < ZONE_COOLDOWN_MS) continue
                // The window's bounds and freeform mode are re-applied with raise, rather than
                // only moved to the front. lastRaise is updated only when this call reports
                // success.
                if (QoWindowManager.applyMode(task, MODE_FREEFORM, zone, raise = true)) {
                    lastRaise[pkg] = now
                }
            }
        }

        @Synchronized
        fun sync(ctx: Context) {
            // The listener runs while window hold is on or any preset exists. Otherwise it is
            // stopped.
            if (QoPrefs.winHold(ctx) || QoPresets.count(ctx) > 0) start(ctx) else stop()
        }

        @Synchronized
        fun start(ctx: Context) {
            // Starting twice is a no-op while a listener is registered.
            if (registered != null) return
            val app = ctx.applicationContext
            try {
                // Without the transaction number the callbacks cannot be recognised, so the method
                // stops before creating any thread.
                val txOnChanged = transactionCode() ?: run {
                    QoDebugLog.fail(QoLocalization.t("window_hold_ontaskstackchanged_transaction_number_not_found"))
                    return
                }

                // The worker thread exists before the Binder, because the first callback may call
                // schedule at once.
                val thread = HandlerThread("win-hold")
                thread.start()
                worker = thread
                handler = Handler(thread.looper)

                // attachInterface with a null owner makes the AIDL asInterface wrap this Binder in
                // a proxy. The system's calls then arrive here by transaction code.
                val binder = object : Binder() {
                    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                        // Only the stack-changed code is handled, and all it does is schedule
                        // work. Every other code goes to Binder's default handling.
                        if (code == txOnChanged) { schedule(app); return true }
                        return super.onTransact(code, data, reply, flags)
                    }
                }.also { it.attachInterface(null, DESCRIPTOR) }

                val stub = Class.forName("${DESCRIPTOR}\$Stub")
                val iface = Class.forName(DESCRIPTOR)
                // The proxy wraps the Binder above. It is both what gets registered and what
                // stop() unregisters.
                val stackListener = stub.getMethod("asInterface", IBinder::class.java).invoke(null, binder)

                val atm = Class.forName("android.app.ActivityTaskManager")
                    .getMethod("getService").invoke(null)
                // Registration goes through ActivityTaskManager's service by reflection. Any
                // failure lands in the catch below.
                atm!!.javaClass.getMethod("registerTaskStackListener", iface).invoke(atm, stackListener)

                // The fields are set only after registration succeeded, so stop() unregisters only
                // a listener that was registered.
                listener = binder
                registered = stackListener
                burstStart = 0L
                burstCount = 0
                QoDebugLog.ok(QoLocalization.t("window_hold_enabled_only_covered_windows_are_restored"))
            } catch (e: Throwable) {
                QoAppLog.warn("Windows", "hold start failed", e)
                QoDebugLog.fail(QoLocalization.t("window_hold_did_not_start") + e.javaClass.simpleName)
                stop()
            }
        }

        @Synchronized
        fun stop() {
            // registered is cleared first, so an unregister that fails is not tried again.
            val t = registered
            registered = null
            listener = null
            // Unregistering uses the same reflection path as start. A failure is logged but does
            // not stop the cleanup below.
            if (t != null) {
                runCatching {
                    val iface = Class.forName(DESCRIPTOR)
                    val atm = Class.forName("android.app.ActivityTaskManager")
                        .getMethod("getService").invoke(null)
                    atm!!.javaClass.getMethod("unregisterTaskStackListener", iface).invoke(atm, t)
                }.onFailure { QoAppLog.warn("Windows", "hold stop failed", it) }
            }
            handler = null
            // quitSafely lets messages that are already due finish, and pending ticks after that
            // are dropped.
            worker?.quitSafely()
            worker = null
            // Cooldowns, the home-on-top flag and the grace period reset. zonePendingUntil and the
            // burst counters are left as they are.
            lastRaise.clear()
            wasHome = false
            pendingUntil = 0L
        }

        /**
         * Reads the static TRANSACTION_onTaskStackChanged field from the listener's Stub class by
         * reflection. It returns null when the field is missing or cannot be read.
         */
        private fun transactionCode(): Int? = runCatching {
            Class.forName("${DESCRIPTOR}\$Stub").declaredFields
                .firstOrNull { it.name == "TRANSACTION_onTaskStackChanged" }
                ?.apply { isAccessible = true }?.getInt(null)
        }.onFailure { QoAppLog.warn("Windows", "transactionCode failed", it) }.getOrNull()

        /**
         * Interface name used to load the Stub class, to attach to the Binder and to find the
         * register and unregister methods.
         */
        private const val DESCRIPTOR = "android.app.ITaskStackListener"

        /** Debounces task stack changes into one [tick] and [zoneTick]. */
        fun schedule(ctx: Context) {
            // Callbacks that arrive after stop() cleared the handler are ignored.
            val h = handler ?: return
            // Clears every pending message on the worker, including recheck and cooldown retries.
            // A burst of stack changes within 450 ms therefore ends in a single run.
            h.removeCallbacksAndMessages(null)
            recheck = false
            // tick runs before zoneTick in the same runnable. Recheck and retry posts run tick
            // alone.
            h.postDelayed({ tick(ctx); zoneTick(ctx) }, SETTLE_HOLD_MS)
        }

        private fun tick(context: Context) {
            // Does nothing when window hold is off or no package is held.
            if (!QoPrefs.winHold(context)) return
            val set = held(context)
            if (set.isEmpty()) return

            // With two consecutive misses, the tick marks home as not shown. The next time home
            // returns, it counts as a new arrival and the tick acts.
            if (!QoWindowManager.homeOnTop(context)) {
                // Home not on top: check once more after a pause, then wait for the next change.
                if (recheck) { wasHome = false; return }
                // The recheck 900 ms later runs through the same path and, if home is still not on
                // top, stops there.
                recheck = true
                handler?.postDelayed({ tick(context) }, 900)
                return
            }

            // Act on the first tick with home on top, or while a remember is still pending.
            val armed = wasHome
            wasHome = true
            // Leaving on an armed, expired tick stops windows from being raised again and again
            // while home just stays on top.
            if (armed && SystemClock.elapsedRealtime() >= pendingUntil) return

            val tasks = QoTaskInspector.mainDisplayTasks(context)
            // Another visible window that is not held: leave everything alone.
            val foreign = tasks.firstOrNull {
                // Any visible windowed task whose package is not held and is not this app counts
                // as foreign.
                val p = QoTaskInspector.packageName(it)
                QoWindowManager.isWindowed(QoTaskInspector.windowingMode(it)) &&
                    QoTaskInspector.isVisible(it) &&
                    p != null && p !in set &&
                    p != context.packageName
            }
            // A foreign window blocks all raises for this tick, so a window the user opened is not
            // covered.
            if (foreign != null) {
                QoDebugLog.add(QoLocalization.t("window_hold_in_zone") + QoTaskInspector.packageName(foreign) + QoLocalization.t("leaving_it_ne_trogayu"))
                return
            }
            // Raise held windows that are below home or not visible.
            val home = QoWindowManager.homePkg(context)
            // When home is not in the list, homeIndex is -1 and only visibility decides whether a
            // window is covered.
            val homeIndex = tasks.indexOfFirst { QoTaskInspector.packageName(it) == home }
            val now = SystemClock.elapsedRealtime()
            var raised = 0
            var retryAfterMs = 0L
            // Every held, windowed task is checked, so two tasks of the same package can both be
            // raised in one tick.
            tasks.forEachIndexed { index, task ->
                val pkg = QoTaskInspector.packageName(task) ?: return@forEachIndexed
                if (pkg !in set || !QoWindowManager.isWindowed(QoTaskInspector.windowingMode(task))) return@forEachIndexed
                val below = homeIndex >= 0 && index > homeIndex
                val unseen = !QoTaskInspector.isVisible(task)
                if (!below && !unseen) return@forEachIndexed   // visible and above home
                // Cooldown example: a window raised 1000 ms ago waits 2000 ms more, and the retry
                // below is posted for 2100 ms.
                val last = lastRaise[pkg] ?: 0L
                val wait = now - last
                if (wait < RAISE_COOLDOWN_MS) {
                    // Still cooling down: retry once the cooldown ends.
                    retryAfterMs = maxOf(retryAfterMs, RAISE_COOLDOWN_MS - wait)
                    return@forEachIndexed
                }
                // lastRaise and the raise count change only when moveTaskToFront reports success.
                if (QoWindowManager.moveTaskToFront(context, task.taskId)) {
                    lastRaise[pkg] = now
                    raised++
                }
            }
            // Nothing raised but some windows were cooling down: check again afterwards.
            if (raised == 0 && retryAfterMs > 0) {
                // pendingUntil is extended 1 s past the cooldown, so the armed check still lets
                // the retry tick act.
                pendingUntil = maxOf(pendingUntil, now + retryAfterMs + 1_000L)
                // This retry runs tick alone. If a new stack change arrives first, schedule()
                // cancels the retry.
                handler?.postDelayed({ tick(context) }, retryAfterMs + 100L)
            }
            if (raised > 0) {
                // After a successful raise the grace period is cleared, so later repeat ticks do
                // not raise again until home arrives afresh.
                pendingUntil = 0L
                fuse(context, raised)
            }
        }

        /**
         * Counts raises in windows of 4 s. Hitting BURST_LIMIT turns window hold off and stops the
         * listener.
         */
        private fun fuse(context: Context, count: Int) {
            val now = SystemClock.elapsedRealtime()
            // When more than 4 s have passed since the window began, counting starts again from
            // the current tick.
            if (now - burstStart > BURST_WINDOW_MS) { burstStart = now; burstCount = 0 }
            burstCount += count
            // Example: three ticks raising 4 windows each within 4 s reach 12 and trip the fuse.
            // Eleven raises do not.
            if (burstCount < BURST_LIMIT) return
            burstCount = 0
            // The hold preference is set to false and the listener stopped, so holding stays off
            // until it is turned on again.
            QoPrefs.set(context, "win_hold", false)
            stop()
            QoDebugLog.fail(QoLocalization.t("window_hold_turned_off_by_the_safety_fuse_12_restores_within_4_s_something_keeps_covering_the_windows_holding_on_would_lock_up_the_head_unit"))
        }
    }
}
