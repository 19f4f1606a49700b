/*
 * Drives the navigation app's task between a freeform window over the home screen and fullscreen.
 * Each check reads the running-task list again through getRunningTasks, finding the task by its
 * top or base package. Mode changes go through QoWindowManager.applyMode, and freeform always uses
 * bounds from widgetBounds. maintainWidgetOnHome is meant to be called repeatedly and keeps
 * launcherWasVisible between calls, so its restore branch reacts only to a change seen across two
 * calls. showWidget and launch block the calling thread with sleeps.
 */
package az.qiyuan.os;

import android.app.ActivityManager;
import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class QoNavigationWindowControl {
    static final QoNavigationWindowControl INSTANCE = new QoNavigationWindowControl();

    private static final String LAUNCHER_PACKAGE = "com.incall.apps.sdalauncher";
    /**
     * Windowing-mode values compared with QoTaskInspector.windowingMode and passed to applyMode.
     */
    private static final int FREEFORM_MODE = 5;
    private static final int FULLSCREEN_MODE = 1;
    /**
     * Upper bound on the number of tasks requested from getRunningTasks on each lookup.
     */
    private static final int TASK_LIMIT = 50;
    /**
     * Set true only at the end of a maintainWidgetOnHome call that found both the navigation task
     * and a visible launcher, and false on every other path through that method.
     */
    private volatile boolean launcherWasVisible;

    private QoNavigationWindowControl() { }

    boolean isInstalled(Context ctx) {
        try { ctx.getPackageManager().getPackageInfo("ru.yandex.yandexnavi", 0); return true; }
        catch (Exception ignored) { return false; }
    }

    /**
     * For a 1920×1080 window: x1 = round(498.0) = 498, y1 = round(84.0) = 84, x2 = 1920 −
     * round(24.0) = 1896, y2 = round(936.0) = 936, giving Rect(498, 84, 1896, 936).
     */
    Rect widgetBounds(Context ctx) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        int height = ctx.getResources().getDisplayMetrics().heightPixels;
        try {                                                  // prefer the maximum window size when available
            WindowManager wm = ctx.getSystemService(WindowManager.class);
            Rect pixels = wm.getMaximumWindowMetrics().getBounds();
            if (pixels.width() > 0 && pixels.height() > 0) {
                width = pixels.width();
                height = pixels.height();
            }
        } catch (Throwable ignored) { }
        // Bounds as fractions of the window size, so the band is proportional on any screen.
        int x1 = Math.round(0.259375f * width);     // left edge
        int y1 = Math.round(0.077778f * height);    // 7.8% from the top
        int x2 = width - Math.round(width * 0.0125f);    // 1.25% gap from the right
        int y2 = Math.round(height * 0.866667f);    // 86.7% from the top
        return new Rect(x1, y1, x2, y2);
    }

    boolean isRunning(Context ctx) {
        return navigationTask(ctx) != null;
    }

    /**
     * Launches the app only if no task exists, then waits 500 ms before the first freeform apply.
     * Only that first apply decides the result; the second apply after going home is not checked.
     */
    boolean showWidget(Context ctx) {
        if (navigationTask(ctx) == null && !launch(ctx)) return false;
        pause(500);
        boolean applied = applyNavigationMode(ctx, FREEFORM_MODE, true);
        // Bounce through home, then apply the freeform mode once more.
        showHome(ctx);
        pause(400);
        applyNavigationMode(ctx, FREEFORM_MODE, true);
        return applied;
    }

    /**
     * Passes null bounds and no focus to applyMode, and does nothing when no navigation task is
     * running.
     */
    void restoreFullscreen(Context ctx) {
        if (navigationTask(ctx) != null) applyNavigationMode(ctx, FULLSCREEN_MODE, false);
    }

    /**
     * While the launcher is visible, keeps the navigation freeform window on top, or puts the
     * navigation task back into freeform mode if it left that mode while home was already showing.
     */
    void maintainWidgetOnHome(Context ctx) {
        // Checking both conditions first means a missing task or a hidden launcher clears the
        // flag, so the next visible-home call cannot take the restore branch.
        ActivityManager.RunningTaskInfo nav = navigationTask(ctx);
        if (nav == null) { launcherWasVisible = false; return; }
        if (!launcherVisible(ctx)) { launcherWasVisible = false; return; }
        boolean freeform = QoTaskInspector.windowingMode(nav) == FREEFORM_MODE;
        boolean visible = QoTaskInspector.isVisible(nav);
        // A task that is already freeform and visible, or that is not freeform on the first call
        // after home appears, is left as it is.
        if (freeform && !visible) {
            // Freeform but hidden: raise it to the top.
            QoWindowManager.INSTANCE.reorderTop(ctx, "ru.yandex.yandexnavi");
        } else if (!freeform && launcherWasVisible) {
            // No longer freeform while home stayed visible: restore the widget pose.
            applyNavigationMode(ctx, FREEFORM_MODE, true);
        }
        launcherWasVisible = true;
    }

    /**
     * Produces a one-line status such as "home=1 yMode=ff yVis=0 froot=c" for a focused package
     * "a.b.c". A mode of -1 is shown as "none", and modes other than 5 or 1 are shown as their
     * number.
     */
    String debugState(Context ctx) {
        ActivityManager.RunningTaskInfo nav = navigationTask(ctx);
        int mode = QoTaskInspector.windowingMode(nav);
        String modeName = mode == -1 ? "none"
                : mode == FREEFORM_MODE ? "ff" : mode == FULLSCREEN_MODE ? "fs" : String.valueOf(mode);
        boolean homeUp = launcherVisible(ctx);
        boolean yVis = QoTaskInspector.isVisible(nav);
        String focused = focusedPackage(ctx);
        String shortFocus = focused == null ? null : focused.substring(focused.lastIndexOf('.') + 1);
        return "home=" + (homeUp ? 1 : 0) + " yMode=" + modeName + " yVis=" + (yVis ? 1 : 0) + " froot=" + shortFocus;
    }

    /**
     * Starts the navigation activity by explicit class name. It returns true only if a matching
     * task shows up during polling, so a start that throws or a task that never appears both
     * return false.
     */
    private boolean launch(Context ctx) {
        try {
            Intent intent = new Intent();
            intent.setClassName("ru.yandex.yandexnavi", "ru.yandex.yandexnavi.core.NavigatorActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            // Wait up to 4 s for the task to appear.
            for (int i = 0; i < 20 && navigationTask(ctx) == null; i++) pause(200);
            return navigationTask(ctx) != null;
        } catch (Throwable failure) {
            QoAppLog.warn("NavigationWindowControl", "start navi failed", failure);
            return false;
        }
    }

    /**
     * Returns the first matching task in getRunningTasks order, or null if none matches, including
     * when the task list could not be read.
     */
    private ActivityManager.RunningTaskInfo navigationTask(Context ctx) {
        for (ActivityManager.RunningTaskInfo candidate : recentTasks(ctx)) {
            if (hasPackage(candidate, "ru.yandex.yandexnavi")) return candidate;
        }
        return null;
    }

    // Whether the system launcher's task is currently visible.
    private boolean launcherVisible(Context ctx) {
        for (ActivityManager.RunningTaskInfo t : recentTasks(ctx)) {
            // Only the first launcher task found is checked; any later launcher task is not
            // examined.
            if (!hasPackage(t, LAUNCHER_PACKAGE)) continue;
            return QoTaskInspector.isVisible(t);
        }
        return false;
    }

    private List<ActivityManager.RunningTaskInfo> recentTasks(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return Collections.emptyList();
        try {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(TASK_LIMIT);
            return tasks;
        } catch (Throwable failure) { QoAppLog.warn("NavigationWindowControl", "Could not inspect recent tasks", failure); return Collections.emptyList(); }
    }

    /**
     * A task counts if either its top or its base activity belongs to the package, which still
     * matches the task when another app's activity sits on top of it.
     */
    private boolean hasPackage(ActivityManager.RunningTaskInfo task, String packageName) {
        return Objects.equals(packageOf(task.topActivity), packageName)
                || Objects.equals(packageOf(task.baseActivity), packageName);
    }

    private String packageOf(ComponentName component) {
        return component == null ? null : component.getPackageName();
    }

    /**
     * Looks the task up again, so a task that has ended since the caller's check gives false
     * instead of an applyMode call.
     */
    private boolean applyNavigationMode(Context ctx, int mode, boolean focus) {
        ActivityManager.RunningTaskInfo nav = navigationTask(ctx);
        if (nav == null) return false;
        return QoWindowManager.INSTANCE.applyMode(nav, mode, mode == FREEFORM_MODE ? widgetBounds(ctx) : null, focus);
    }

    // Plain home intent.
    private void showHome(Context ctx) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(home);
        } catch (Throwable failure) { QoAppLog.warn("NavigationWindowControl", "goHome failed", failure); }
    }

    // The focused root task is read via reflection (ActivityTaskManager is hidden API); falls back to the top running task.
    private String focusedPackage(Context ctx) {
        try {
            // Any failure in the reflective chain, for example a method missing on this release,
            // is logged and falls through to the task-list fallback.
            Object service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            Object root = service.getClass().getMethod("getFocusedRootTaskInfo").invoke(service);
            if (root != null) {
                Object top = TaskInfo.class.getField("topActivity").get(root);
                if (top instanceof ComponentName) return ((ComponentName) top).getPackageName();
            }
        } catch (Throwable failure) { QoAppLog.warn("NavigationWindowControl", "getFocusedRootTaskInfo failed", failure); }
        // Falls back to the top activity of the first task in getRunningTasks order, or null when
        // that list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = recentTasks(ctx);
        return tasks.isEmpty() ? null : packageOf(tasks.get(0).topActivity);
    }

    /**
     * Blocks the calling thread; if interrupted it returns early and sets the interrupt flag again
     * so callers can still see it.
     */
    private void pause(long millis) {
        try { Thread.sleep(millis); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }
}
