/*
 * Logging helpers: only logError reaches the Android log; verbose and warning calls are dropped
 * and return 0.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.util.Log;

public abstract class LogUtil {

    static int logVerbose(String message) {
        return 0;
    }

    static int logWarning(String tag, String message) {
        return 0;
    }

    static int logError(String tag, String message) {
        return Log.e(tag, message);
    }

}
