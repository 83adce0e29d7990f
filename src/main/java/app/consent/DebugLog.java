/*
 * Thin wrappers over android.util.Log that write only when isEnabled allows, plus a helper that
 * builds a caller tag from the current stack.
 */
package app.consent;

import android.os.Looper;
import android.util.Log;

public class DebugLog {
    public static void error(String tag, String msg) {
        if (isEnabled()) {
            Log.e(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (isEnabled()) {
            Log.w(tag, msg);
        }
    }

    /**
     * Looks for a stack frame named getTag and uses the frame after it to build a file:line tag,
     * marked MAIN or OTHER by the current thread's looper. Returns an empty string when no such
     * frame exists.
     */
    public static String callerTag() {
        String caller = "";
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        for (int i = 0; i < els.length; i++) {
            if (els[i].getMethodName().equals("getTag")) {
                caller = "[" + els[i + 1].getFileName() + ":" + els[i + 1].getLineNumber() + "]" + (Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]");
            }
        }
        return caller;
    }

    /**
     * Returns false, so every log method here stays silent.
     */
    private static boolean isEnabled() {
        return false;
    }

    public static void logWarningMsg(String tag, String msg) {
        if (isEnabled()) {
            Log.w(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void logWarningText(String tag, String message) {
        if (isEnabled()) {
            Log.w(tag, message);
        }
    }
}
