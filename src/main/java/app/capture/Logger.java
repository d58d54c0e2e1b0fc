package app.capture;

import android.util.Log;

public class Logger {
    /**
     * Read once when the class loads. Later changes to the debug preference do not affect logging.
     */
    private static final boolean enabled = UserXPrefs.isDebug();

    /**
     * Logs an error message with the tag UserX.
     *
     * @param msg Message
     */
    public static void logError(String msg) {
        // Logged whether or not debug is enabled.
        Log.e("UserX", msg);
    }

    /**
     * Logs an informational debug message.
     *
     * @param tag Tag
     * @param msg Message
     */
    public static void logDebugInfo(String tag, String msg) {
        if (enabled) {
            // Conditional methods prefix the tag with "UserX:". The *Always methods use the
            // caller's tag unchanged.
            Log.i("UserX:" + tag, msg);
        }
    }

    /**
     * Logs an error message with the specified tag.
     *
     * @param tag Tag
     * @param msg Message
     * @param t   Throwable
     */
    public static void logErrorTrace(String tag, String msg, Throwable t) {
        if (enabled) {
            Log.e("UserX:" + tag, msg, t);
        }
    }

    /**
     * Logs an exception with the specified tag.
     *
     * @param tag Tag
     * @param t   Throwable
     */
    public static void logException(String tag, Throwable t) {
        if (enabled) {
            Log.e("UserX:" + tag, "", t);
        }
    }

    /**
     * Logs an informational message with the tag UserX always.
     *
     * @param msg Message
     */
    public static void logInfoAlways(String msg) {
        // Logged whether or not debug is enabled.
        Log.i("UserX", msg);
    }

    /**
     * Logs an error message with the specified tag.
     *
     * @param tag Tag
     * @param msg Message
     */
    public static void logErrorDebug(String tag, String msg) {
        if (enabled) {
            Log.e("UserX:" + tag, msg);
        }
    }


    /**
     * Logs an error message with the specified tag.
     *
     * @param tag Tag
     * @param msg Message
     * @param t   Throwable
     */
    public static void logErrorAlways(String tag, String msg, Throwable t) {
        // Ignores the debug flag and uses the tag without the "UserX:" prefix.
        Log.e(tag, msg, t);
    }

    /**
     * Logs an error message without condition.
     *
     * @param tag Tag
     * @param msg Message
     */
    public static void logErrorAlwaysTag(String tag, String msg) {
        Log.e(tag, msg);
    }


    /**
     * Logs an informational message.
     *
     * @param tag Tag
     * @param msg Message
     */
    public static void logTaggedInfo(String tag, String msg) {
        if (enabled) {
            Log.i("UserX:" + tag, msg);
        }

    }

    /**
     * Logs a warning message.
     *
     * @param tag Tag
     * @param msg Message
     */
    public static void logWarning(String tag, String msg) {
        if (enabled) {
            Log.w("UserX:" + tag, msg);
        }
    }


}
