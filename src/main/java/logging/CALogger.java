/*
 * Minimal logger singleton: each message goes to logcat at debug level whatever level and target
 * are passed, since each enum has a single constant.
 */
package logging;

import android.util.Log;

public class CALogger {

    public enum LogLevel {
        DEBUG
    }

    public enum LogTarget {
        ALL
    }

    private static final CALogger instance = new CALogger();

    public static CALogger getInstance() {
        return instance;
    }

    // Every target goes to logcat.
    public void log(String tag, String message, LogLevel level, LogTarget target) {
        Log.d(tag, message);
    }
}
