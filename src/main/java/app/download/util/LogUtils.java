/*
 * Wrappers over android.util.Log that print only when the package-private debugEnabled flag is
 * true; it defaults to false.
 */
package app.download.util;

import android.util.Log;

public class LogUtils {
    static boolean debugEnabled;

    public static void logDebug(String tag, String s) {
        if (!debugEnabled) {
            return;
        }
        Log.d(tag, s);
    }

    public static void logInfo(String tag, String s) {
        if (!debugEnabled) {
            return;
        }
        Log.i(tag, s);
    }
}
