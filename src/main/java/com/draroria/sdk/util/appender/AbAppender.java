/*
 * Base for log appenders: it declares a plain method and a format-args method for each level, and
 * holds the threshold that isLoggable checks, which starts at DEBUG.
 */
package com.draroria.sdk.util.appender;

import android.util.Log;

import com.draroria.sdk.util.Logger;

abstract class AbAppender {
    abstract void v(String tag, String msg);
    abstract void v(String tag, String msg, Object... args);

    abstract void d(String tag, String msg);
    abstract void d(String tag, String msg, Object... args);

    abstract void i(String tag, String msg);
    abstract void i(String tag, String msg, Object... args);

    abstract void w(String tag, String msg);
    abstract void w(String tag, String msg, Object... args);

    abstract void e(String tag, String msg);
    abstract void e(String tag, String msg, Object... args);

    protected int logLevel = Logger.DEBUG;

    public void setLogLevel(int level) {
        logLevel = level;
        Log.i("Logger", "Changing log level to " + level);
    }

    /**
     * A level passes when it is at or above the threshold; for example, with logLevel INFO (4),
     * DEBUG (3) is dropped and WARN (5) is kept.
     */
    public boolean isLoggable(int level) {
        return level >= logLevel;
    }
}
