/*
 * Writes log lines through android.util.Log.println at six levels, verbose through critical. Each
 * level has a second form that takes a Throwable, whose stack trace is added after a newline;
 * without one the message is written alone.
 */
package com.apptimize;

/** The SDK's logging class; android.util.Log underneath. */
public class Log {
    public static boolean debug, debugEnabled, enabled, flag, toggle, toggleFlag, toggled, debugMode;

    static void log(int priority, String tag, String msg, Throwable t) {
        // println takes the priority as a number, so this one method serves every level; a null
        // Throwable means the message is written with no trace.
        android.util.Log.println(priority, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
    }

    public static void verbose(String tag, String msg) { log(android.util.Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable t) { log(android.util.Log.VERBOSE, tag, msg, t); }
    public static void debug(String tag, String msg) { log(android.util.Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { log(android.util.Log.DEBUG, tag, msg, t); }
    public static void info(String tag, String msg) { log(android.util.Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { log(android.util.Log.INFO, tag, msg, t); }
    public static void warn(String tag, String msg) { log(android.util.Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { log(android.util.Log.WARN, tag, msg, t); }
    public static void error(String tag, String msg) { log(android.util.Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { log(android.util.Log.ERROR, tag, msg, t); }
    /**
     * critical uses ASSERT, the highest priority that android.util.Log has.
     */
    public static void critical(String tag, String msg) { log(android.util.Log.ASSERT, tag, msg, null); }
    public static void critical(String tag, String msg, Throwable t) { log(android.util.Log.ASSERT, tag, msg, t); }
}
