/*
 * Writes messages to Android's logcat at debug, info, warning and error levels, all under one
 * fixed tag, with the caller's scope in brackets ahead of each message.
 */
package az.qiyuan.os;

import android.util.Log;

final class QoAppLog {
    private static final String TAG = "QiyuanOS";

    private QoAppLog() {
    }

    static void debug(String scope, String message) {
        Log.d(TAG, format(scope, message));
    }

    static void info(String scope, String message) {
        Log.i(TAG, format(scope, message));
    }

    static void warn(String scope, String message) {
        Log.w(TAG, format(scope, message));
    }

    static void warn(String scope, String message, Throwable error) {
        Log.w(TAG, format(scope, message), error);
    }

    static void error(String scope, String message, Throwable error) {
        Log.e(TAG, format(scope, message), error);
    }

    /**
     * For example, scope "dpi" and message "start" give "[dpi] start"; a null scope or message
     * prints as "null".
     */
    private static String format(String scope, String message) {
        return "[" + scope + "] " + message;
    }
}
