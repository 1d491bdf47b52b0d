/*
 * Routes every log call through one level check before it reaches android.util.Log. The threshold
 * is set with setLevel and tested with isLoggable, both from the base class, and the level is
 * passed straight to Log.println as the priority. Plain and formatted variants share the private
 * print step; only the throwable form of e calls Log.e itself so the stack trace is kept.
 */
package com.draroria.sdk.util.appender;

import android.util.Log;

import com.draroria.sdk.util.Logger;

/**
 * Prints to android.util.Log the records at or above the level threshold.
 */
public class ConsoleAppender extends AbAppender {

    public void setLevel(int level) {
        setLogLevel(level);
    }

    /**
     * Records below the threshold are dropped here, so no tag or message reaches the log for them.
     */
    private void print(int level, String tag, String msg) {
        if (isLoggable(level)) {
            Log.println(level, tag, msg);
        }
    }

    @Override
    public void v(String tag, String msg) {
        print(Logger.VERBOSE, tag, msg);
    }
    @Override
    public void v(String tag, String msg, Object... args) {
        // String.format runs before the level check, so a bad format string throws even when the
        // record would have been dropped.
        print(Logger.VERBOSE, tag, String.format(msg, args));
    }

    @Override
    public void d(String tag, String msg) {
        print(Logger.DEBUG, tag, msg);
    }
    @Override
    public void d(String tag, String msg, Object... args) {
        print(Logger.DEBUG, tag, String.format(msg, args));
    }

    @Override
    public void i(String tag, String msg) {
        print(Logger.INFO, tag, msg);
    }
    @Override
    public void i(String tag, String msg, Object... args) {
        print(Logger.INFO, tag, String.format(msg, args));
    }

    @Override
    public void w(String tag, String msg) {
        print(Logger.WARN, tag, msg);
    }
    @Override
    public void w(String tag, String msg, Object... args) {
        print(Logger.WARN, tag, String.format(msg, args));
    }

    @Override
    public void e(String tag, String msg) {
        print(Logger.ERROR, tag, msg);
    }
    @Override
    public void e(String tag, String msg, Object... args) {
        print(Logger.ERROR, tag, String.format(msg, args));
    }
    /**
     * Prints the message and the stack trace of throwable.
     */
    public void e(String tag, Throwable throwable) {
        // throwable must not be null, since its message is read before logging.
        if (isLoggable(Logger.ERROR)) {
            Log.e(tag, throwable.getMessage(), throwable);
        }
    }

    /**
     * android.util.Log holds nothing to close.
     */
    public void release() {
    }
}
