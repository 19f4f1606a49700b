package az.qiyuan.os;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Плотность дисплея через скрытый IWindowManager (рефлексия): чтение, установка, сброс
 * и пробное применение с автоматическим откатом, если его не подтвердили.
 */
public final class QoDisplayDensity {
    private QoDisplayDensity() {}

    /**
     * STEP is not used in this class; MIN and MAX bound every value passed to set.
     */
    public static final int MIN = 120, MAX = 640, STEP = 20;

    /** Получает IWindowManager через скрытый ServiceManager. */
    private static Object getWindowManager() throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "window");
        return Class.forName("android.view.IWindowManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /** @noinspection SameParameterValue*/
    private static int invokeWindowManagerMethod(String methodName, Object... args) throws Exception {
        Object windowManager = getWindowManager();
        for (Method method : windowManager.getClass().getMethods())
            if (method.getName().equals(methodName)
                    && method.getParameterTypes().length == args.length) {
                Object value = method.invoke(windowManager, args);
                return value instanceof Integer ? (Integer) value : 0;
            }
        throw new NoSuchMethodException(methodName);
    }

    /** Текущая базовая плотность; при ошибке — плотность из ресурсов. */
    public static int current(Context context) {
        try {
            // The argument 0 selects the default display.
            return invokeWindowManagerMethod("getBaseDisplayDensity", 0);
        } catch (Throwable t) {
            return context.getResources().getDisplayMetrics().densityDpi;
        }
    }

    /** Исходная плотность дисплея; при ошибке — текущая. */
    public static int initial(Context context) {
        try {
            return invokeWindowManagerMethod("getInitialDisplayDensity", 0);
        } catch (Throwable t) {
            return current(context);
        }
    }

    /** Применяет плотность, зажатую в пределы {@link #MIN}..{@link #MAX}; возвращает {@code true}, если команду удалось выполнить. */
    public static boolean set(Context context, int dpi) {
        int density = Math.max(MIN, Math.min(MAX, dpi));
        try {
            Object windowManager = getWindowManager();
            for (Method method : windowManager.getClass().getMethods())
                if (method.getName().equals("setForcedDisplayDensityForUser")
                        && method.getParameterTypes().length == 3) {
                    // Arguments are display 0, the clamped density and a user value taken from the
                    // hash code of the current user handle.
                    method.invoke(windowManager, 0, density,
                            android.os.Process.myUserHandle().hashCode());
                    QoDebugLog.INSTANCE.add("dpi: " + density);
                    return true;
                }
        } catch (Throwable e) {
            QoDebugLog.INSTANCE.add("dpi: failed " + e);
        }
        return false;
    }

    /** Возвращает с фиксированной плотности по юзеру на системную по умолчанию. */
    public static boolean reset(Context context) {
        try {
            Object windowManager = getWindowManager();
            for (Method method : windowManager.getClass().getMethods())
                if (method.getName().equals("clearForcedDisplayDensityForUser")
                        && method.getParameterTypes().length == 2) {
                    method.invoke(windowManager, 0, android.os.Process.myUserHandle().hashCode());
                    QoDebugLog.INSTANCE.add("dpi: reset");
                    return true;
                }
        } catch (Throwable e) {
            QoDebugLog.INSTANCE.add("dpi: reset failed " + e);
        }
        return false;
    }

    /** Время на то чтобы успеть принять решение. */
    public static final long CONFIRM_MS = 12_000L;

    /** Плотность, к которой вернёмся. < 0 — подтверждения не ждём. */
    private static volatile int pendingRevertTo = -1;

    private static volatile long pendingUntil;
    private static Runnable revert;

    private static final android.os.Handler main =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /** Пробно применяет плотность; без {@link #confirm()} через {@link #CONFIRM_MS} вернёт прежнюю. */
    public static boolean trial(Context context, int dpi) {
        // While a trial is still pending, the original density is kept, so repeated trials revert
        // to the density before the first one and not to a previous trial.
        int previous = pendingRevertTo >= 0 ? pendingRevertTo : current(context);
        // Nothing changes if applying fails, so an earlier pending revert stays scheduled.
        if (!set(context, dpi)) return false;
        pendingRevertTo = previous;
        pendingUntil = android.os.SystemClock.elapsedRealtime() + CONFIRM_MS;
        // Only one revert is ever scheduled; a new trial cancels the older one and restarts the
        // countdown.
        if (revert != null) main.removeCallbacks(revert);
        Context app = context.getApplicationContext();
        revert = () -> {
            // Clearing the pending value before setting means a confirm after this point has no
            // effect.
            if (pendingRevertTo >= 0) {
                int back = pendingRevertTo;
                pendingRevertTo = -1;
                QoDebugLog.INSTANCE.add("dpi: not confirmed, back to " + back);
                set(app, back);
            }
        };
        main.postDelayed(revert, CONFIRM_MS);
        return true;
    }

    /** {@code true} пока пробная плотность не подтверждена и время ещё не вышло. */
    public static boolean pending() {
        // Once the time is up this returns false even if the revert has not run yet.
        return pendingRevertTo >= 0
                && android.os.SystemClock.elapsedRealtime() < pendingUntil;
    }

    /** Сколько осталось на подтверждение. */
    public static long pendingLeftMs() {
        return Math.max(0L, pendingUntil - android.os.SystemClock.elapsedRealtime());
    }

    /** Фиксирует пробную раскладку — обратный возврат больше не сработает. */
    public static void confirm() {
        // Clearing the pending value also makes a revert that is already running do nothing.
        pendingRevertTo = -1;
        if (revert != null) main.removeCallbacks(revert);
    }
}
