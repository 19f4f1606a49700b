/*
 * Builds window container transactions through reflection and submits them to change a task's
 * windowing mode, bounds, visibility or z-order. Each entry point resolves the token and
 * transaction classes by name, reads the token from a TaskInfo and records calls on a new
 * transaction. It then passes the transaction to submit, which constructs a window organizer and
 * calls applyTransaction. Failures are caught and logged through QoAppLog, and every path except
 * reorder also reports to QoDebugLog, so callers only see a false or zero result. No state is kept
 * between calls.
 */
package az.qiyuan.os;

import android.app.TaskInfo;
import android.graphics.Rect;

import java.lang.reflect.Method;
import java.util.List;

final class QoWindowTransactions {
    private QoWindowTransactions() {
    }

    /**
     * Returns true once the transaction is submitted. It returns false for a null task, a missing
     * token or any reflective failure. The move to the top is only tried when reorder is set.
     */
    static boolean applyMode(Object task, int mode, Rect bounds, boolean reorder) {
        if (task == null) return false;
        try {
            Class<?> tokenType = tokenType();
            Class<?> transactionType = transactionType();
            Object token = tokenFor(task);
            if (token == null) return false;
            Object transaction = transactionType.getConstructor().newInstance();
            transactionType.getMethod("setWindowingMode", tokenType, int.class).invoke(transaction, token, mode);
            transactionType.getMethod("setBounds", tokenType, Rect.class).invoke(transaction, token, bounds);
            if (reorder) {
                try {
                    // A failure here is swallowed before submit, so the mode and bounds are still
                    // sent without the reorder.
                    transactionType.getMethod("reorder", tokenType, boolean.class).invoke(transaction, token, true);
                } catch (Throwable reorderFailure) {
                    // Reordering is best effort; mode and bounds are still applied.
                }
            }
            submit(transaction, transactionType);
            return true;
        } catch (Throwable t) {
            QoAppLog.warn("WindowTransactions", "task mode transaction failed", t);
            QoDebugLog.INSTANCE.fail(QoLocalization.t("window_transaction_was_not_applied") + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Records every usable change in one transaction and submits it once, so the changes apply
     * together. It returns how many changes were recorded: three changes with one null token give
     * 2. It returns 0 for an empty list, for no usable tokens or for any failure, and on failure
     * nothing is submitted even if some changes were recorded.
     */
    static int applyBatch(List<Change> changes, boolean reorder, boolean includeMode) {
        if (changes.isEmpty()) return 0;
        try {
            Class<?> tokenType = tokenType();
            Class<?> transactionType = transactionType();
            Object transaction = transactionType.getConstructor().newInstance();
            // Methods are looked up once before the loop, and a null means that step is skipped
            // for every change.
            Method setMode = includeMode ? transactionType.getMethod("setWindowingMode", tokenType, int.class) : null;
            Method setBounds = transactionType.getMethod("setBounds", tokenType, Rect.class);
            Method reorderMethod = reorder ? transactionType.getMethod("reorder", tokenType, boolean.class) : null;
            int count = 0;
            for (Change change : changes) {
                Object token = tokenFor(change.task);
                if (token == null) continue;
                if (setMode != null) setMode.invoke(transaction, token, change.mode);
                setBounds.invoke(transaction, token, change.bounds);
                if (reorderMethod != null) {
                    try {
                        // A reorder failure on one change is ignored, so the remaining changes are
                        // still recorded.
                        reorderMethod.invoke(transaction, token, true);
                    } catch (Throwable ignored) {
                    }
                }
                count++;
            }
            // Avoids submitting a transaction that holds no recorded calls.
            if (count == 0) return 0;
            submit(transaction, transactionType);
            return count;
        } catch (Throwable t) {
            QoAppLog.warn("WindowTransactions", "batch task transaction failed", t);
            QoDebugLog.INSTANCE.fail(QoLocalization.t("windows_the_shared_transaction_was_not_applied") + t.getClass().getSimpleName());
            return 0;
        }
    }

    /**
     * packageName is only used in the failure messages.
     */
    static boolean setHidden(Object task, String packageName, boolean hidden) {
        return applyTaskChange(task, packageName, "setHidden", boolean.class, hidden);
    }

    /**
     * A null task makes Field.get throw NullPointerException, which is caught and returns false.
     */
    static boolean reorder(Object task, String packageName) {
        try {
            Class<?> tokenType = tokenType();
            Class<?> transactionType = transactionType();
            Object token = tokenFor(task);
            if (token == null) return false;
            Object transaction = transactionType.getConstructor().newInstance();
            transactionType.getMethod("reorder", tokenType, boolean.class).invoke(transaction, token, true);
            submit(transaction, transactionType);
            return true;
        } catch (Throwable t) {
            QoAppLog.warn("WindowTransactions", "reorder task failed for " + packageName, t);
            return false;
        }
    }

    /**
     * Looks up methodName with a (token, valueType) signature, so valueType must match the
     * primitive or class parameter exactly. Reflection unboxes the value.
     */
    private static boolean applyTaskChange(Object task, String packageName, String methodName, Class<?> valueType, Object value) {
        try {
            Class<?> tokenType = tokenType();
            Class<?> transactionType = transactionType();
            Object token = tokenFor(task);
            if (token == null) return false;
            Object transaction = transactionType.getConstructor().newInstance();
            transactionType.getMethod(methodName, tokenType, valueType).invoke(transaction, token, value);
            submit(transaction, transactionType);
            return true;
        } catch (Throwable t) {
            QoAppLog.warn("WindowTransactions", methodName + " failed for " + packageName, t);
            QoDebugLog.INSTANCE.fail(QoLocalization.t("window") + packageName + QoLocalization.t("sethidden_failed") + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Reads TaskInfo's public token field, so task must be a TaskInfo; otherwise Field.get throws
     * and the caller's catch returns false or 0.
     */
    private static Object tokenFor(Object task) throws ReflectiveOperationException {
        return TaskInfo.class.getField("token").get(task);
    }

    private static Class<?> tokenType() throws ClassNotFoundException {
        return Class.forName("android.window.WindowContainerToken");
    }

    private static Class<?> transactionType() throws ClassNotFoundException {
        return Class.forName("android.window.WindowContainerTransaction");
    }

    /**
     * A new organizer is constructed for each submission.
     */
    private static void submit(Object transaction, Class<?> transactionType) throws ReflectiveOperationException {
        Class<?> organizerType = Class.forName("android.window.WindowOrganizer");
        Object organizer = organizerType.getConstructor().newInstance();
        organizerType.getMethod("applyTransaction", transactionType).invoke(organizer, transaction);
    }

    /**
     * Target mode and bounds for one task in a batch; applyBatch does not read packageName.
     */
    static final class Change {
        final Object task;
        final String packageName;
        final int mode;
        final Rect bounds;

        Change(Object task, String packageName, int mode, Rect bounds) {
            this.task = task;
            this.packageName = packageName;
            this.mode = mode;
            this.bounds = bounds;
        }
    }
}
