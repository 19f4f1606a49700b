/*
 * Reads the system's running-task list and pulls fields out of each task record, reaching
 * non-public TaskInfo members through reflection. allTasks fetches up to 64 tasks and returns an
 * empty list on any failure, and mainDisplayTasks and findMainTask filter that list. The remaining
 * helpers each read one property and return a sentinel (-1, null or a chosen default) when the
 * member is missing or the call throws. No state is kept, so each call queries the ActivityManager
 * again.
 */
package az.qiyuan.os;

import android.app.ActivityManager;
import android.app.TaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class QoTaskInspector {
    private static final int MAIN_DISPLAY_ID = 0;
    /**
     * Cap passed to getRunningTasks; tasks beyond the newest 64 are never seen by any filter here.
     */
    private static final int TASK_QUERY_LIMIT = 64;

    private QoTaskInspector() {
    }

    static List<ActivityManager.RunningTaskInfo> allTasks(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return Collections.emptyList();
        }
        // Any Throwable is logged and turned into an empty list, so callers can iterate the result
        // without null or error checks.
        try {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(TASK_QUERY_LIMIT);
            return tasks;
        } catch (Throwable error) {
            QoAppLog.warn("TaskInspector", "Could not read recent tasks", error);
            return Collections.emptyList();
        }
    }

    static List<ActivityManager.RunningTaskInfo> mainDisplayTasks(Context context) {
        List<ActivityManager.RunningTaskInfo> input = allTasks(context);
        ArrayList<ActivityManager.RunningTaskInfo> output = new ArrayList<>(input.size());
        for (ActivityManager.RunningTaskInfo task : input) {
            // displayId returns -1 when the field cannot be read, which the check below keeps.
            int displayId = displayId(task);
            // Tasks with an unknown display id are treated as being on the main display.
            if (displayId == MAIN_DISPLAY_ID || displayId < 0) {
                output.add(task);
            }
        }
        return output;
    }

    /**
     * Returns the first main-display task whose package matches, in the order getRunningTasks
     * reports (most recent first); because of Objects.equals, a null packageName matches a task
     * whose package cannot be resolved.
     */
    static ActivityManager.RunningTaskInfo findMainTask(Context context, String packageName) {
        for (ActivityManager.RunningTaskInfo task : mainDisplayTasks(context)) {
            if (Objects.equals(packageName(task), packageName)) {
                return task;
            }
        }
        return null;
    }

    static String packageName(ActivityManager.RunningTaskInfo task) {
        if (task == null) {
            return null;
        }
        // Prefers the top activity's package and falls back to the base activity's, returning null
        // when neither is set.
        ComponentName top = task.topActivity;
        if (top != null && top.getPackageName() != null) {
            return top.getPackageName();
        }
        return task.baseActivity == null ? null : task.baseActivity.getPackageName();
    }

    /**
     * Calls getWindowingMode reflectively through TaskInfo; any failure, including an argument
     * that is not a TaskInfo, gives -1.
     */
    static int windowingMode(Object taskInfo) {
        if (taskInfo == null) {
            return -1;
        }
        try {
            Method method = TaskInfo.class.getMethod("getWindowingMode");
            return (Integer) method.invoke(taskInfo);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Walks configuration, then windowConfiguration, then getWindowingMode by reflection. If any
     * step throws, such as a NullPointerException from a null configuration, it falls back to
     * windowingMode, so -1 still means unknown.
     */
    static int configuredMode(Object taskInfo) {
        if (taskInfo == null) {
            return -1;
        }
        try {
            Field configuration = TaskInfo.class.getField("configuration");
            Object config = configuration.get(taskInfo);
            Field windowConfig = config.getClass().getField("windowConfiguration");
            Object windowConfiguration = windowConfig.get(config);
            Method getter = windowConfiguration.getClass().getMethod("getWindowingMode");
            return (Integer) getter.invoke(windowConfiguration);
        } catch (Throwable ignored) {
            return windowingMode(taskInfo);
        }
    }

    /**
     * The -1 result is the unknown marker that mainDisplayTasks counts as the main display.
     */
    static int displayId(Object taskInfo) {
        if (taskInfo == null) {
            return -1;
        }
        try {
            Field field = TaskInfo.class.getField("displayId");
            return field.getInt(taskInfo);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static boolean isVisible(Object taskInfo) {
        return visibility(taskInfo, false);
    }

    static boolean isVisibleOrUnknown(Object taskInfo) {
        return visibility(taskInfo, true);
    }

    /**
     * Returns a copy of the window configuration's bounds, or null when they are missing, empty or
     * unreadable, so callers never receive an empty Rect.
     */
    static Rect bounds(Object taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        try {
            Field configuration = TaskInfo.class.getField("configuration");
            Object config = configuration.get(taskInfo);
            Field windowConfig = config.getClass().getField("windowConfiguration");
            Object windowConfiguration = windowConfig.get(config);
            Method getter = windowConfiguration.getClass().getMethod("getBounds");
            Rect bounds = (Rect) getter.invoke(windowConfiguration);
            return bounds == null || bounds.isEmpty() ? null : new Rect(bounds);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries an isVisible field first, then an isVisible() method, and returns unknownDefault only
     * when both fail; a null task is always false, even through isVisibleOrUnknown.
     */
    private static boolean visibility(Object taskInfo, boolean unknownDefault) {
        if (taskInfo == null) {
            return false;
        }
        try {
            return TaskInfo.class.getField("isVisible").getBoolean(taskInfo);
        } catch (Throwable ignored) {
        }
        try {
            return (Boolean) TaskInfo.class.getMethod("isVisible").invoke(taskInfo);
        } catch (Throwable ignored) {
            return unknownDefault;
        }
    }
}
