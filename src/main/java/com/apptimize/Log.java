package com.apptimize;

/** The SDK's logging class (also named Logger and SdkLog); android.util.Log underneath. */
public class Log {
    public static boolean debug, debugEnabled, enabled, flag, toggle, toggleFlag, toggled, debugMode;

    static void log(int priority, String tag, String msg, Throwable t) {
        android.util.Log.println(priority, tag, t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
    }

    public static void verbose(String tag, String msg) { log(android.util.Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable t) { log(android.util.Log.VERBOSE, tag, msg, t); }
    public static void fine(String tag, String msg) { verbose(tag, msg); }
    public static void trace(String tag, String msg) { verbose(tag, msg); }
    public static void trace(String tag, String msg, Throwable t) { verbose(tag, msg, t); }
    public static void debug(String tag, String msg) { log(android.util.Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { log(android.util.Log.DEBUG, tag, msg, t); }
    public static void info(String tag, String msg) { log(android.util.Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { log(android.util.Log.INFO, tag, msg, t); }
    public static void logInfo(String tag, String msg) { info(tag, msg); }
    public static void notice(String tag, String msg) { info(tag, msg); }
    public static void warn(String tag, String msg) { log(android.util.Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { log(android.util.Log.WARN, tag, msg, t); }
    public static void warning(String tag, String msg) { warn(tag, msg); }
    public static void logWarning(String tag, String msg) { warn(tag, msg); }
    public static void caution(String tag, String msg) { warn(tag, msg); }
    public static void alert(String tag, String msg) { warn(tag, msg); }
    public static void error(String tag, String msg) { log(android.util.Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { log(android.util.Log.ERROR, tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void logException(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void logError(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void failure(String tag, String msg) { error(tag, msg); }
    public static void failure(String tag, String msg, Throwable t) { error(tag, msg, t); }
    public static void unexpected(String tag, String msg) { error(tag, msg); }
    public static void severe(String tag, String msg) { error(tag, msg); }
    public static void critical(String tag, String msg) { log(android.util.Log.ASSERT, tag, msg, null); }
    public static void critical(String tag, String msg, Throwable t) { log(android.util.Log.ASSERT, tag, msg, t); }
    public static void fatal(String tag, String msg) { critical(tag, msg); }
    public static void fatal(String tag, String msg, Throwable t) { critical(tag, msg, t); }
}
