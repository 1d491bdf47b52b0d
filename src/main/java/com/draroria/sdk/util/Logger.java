/*
 * Static logging front end that sends each call to a console appender and, when the config turns
 * it on, a file appender, while keeping a bounded in-memory history of recent lines. initialize
 * must run first: before it both appenders are null, so v, d and i reach only the history list and
 * w and e do nothing. Level filtering happens inside the appenders, but the history records every
 * v, d and i call whatever its level. release closes the appenders, and a later initialize with
 * file logging on reopens the file writer.
 */
package com.draroria.sdk.util;

import com.draroria.sdk.Config;
import com.draroria.sdk.util.appender.ConsoleAppender;
import com.draroria.sdk.util.appender.FileAppender;

import java.util.ArrayList;

public class Logger {

    /**
     * These numbers match the android.util.Log priorities, and an appender passes a level when it
     * is at or above its threshold.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private static final int MAX_LOG_LINES = 1000;

    /**
     * Only v, d and i calls are added here. w and e calls are not. Adding is synchronized on the
     * list, which keeps only the last MAX_LOG_LINES lines.
     */
    public static ArrayList<String> sLogArrList = new ArrayList<String>() {
        @Override
        public synchronized boolean add(String line) {
            // remove(0) shifts the whole list, so each add made at the cap moves about 1000
            // elements.
            if (size() >= MAX_LOG_LINES) {
                remove(0);
            }
            return super.add(line);
        }
    };

    private static ConsoleAppender consoleAppender;

    private static FileAppender fileAppender;

    private static boolean useFileLog = false;

    /**
     * Safe to call again: the console appender is created once and only its level is refreshed.
     * The file appender is created the first time file logging is on, and gets the config
     * (folder, level, rolling) each time file logging is on, so it writes again after release.
     */
    public static void initialize(Config config) {
        if(consoleAppender == null) {
            consoleAppender = new ConsoleAppender();
        }
        // This is set on every call, so a later initialize with file logging off stops file output
        // without closing the open writer.
        useFileLog = config.isUseFileLog();
        consoleAppender.setLevel(config.getLogLevel());

        if(config.isUseFileLog()) {
            if(fileAppender == null) {
                fileAppender = new FileAppender();
            }
            fileAppender.setLogSetting(config);
        }
    }

    public static void v(String tag, String msg) {
        if (consoleAppender != null) {
            consoleAppender.v(tag, msg);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.v(tag, msg);
        }
        // History lines take the form tag + " : " + msg; for example tag "Call" and msg "start"
        // give "Call : start".
        sLogArrList.add(tag + " : " + msg);
    }
    public static void v(String tag, String msg, Object... args) {
        if (consoleAppender != null) {
            consoleAppender.v(tag, msg, args);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.v(tag, msg, args);
        }
        // The history keeps the raw format string, because args go only to the appenders.
        sLogArrList.add(tag + " : " + msg);
    }

    public static void d(String tag, String msg) {
        if (consoleAppender != null) {
            consoleAppender.d(tag, msg);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.d(tag, msg);
        }
        sLogArrList.add(tag + " : " + msg);
    }
    public static void d(String tag, String msg, Object... args) {
        if (consoleAppender != null) {
            consoleAppender.d(tag, msg, args);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.d(tag, msg, args);
        }
        sLogArrList.add(tag + " : " + msg);
    }

    public static void i(String tag, String msg) {
        if (consoleAppender != null) {
            consoleAppender.i(tag, msg);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.i(tag, msg);
        }
        sLogArrList.add(tag + " : " + msg);
    }
    public static void i(String tag, String msg, Object... args) {
        if (consoleAppender != null) {
            consoleAppender.i(tag, msg, args);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.i(tag, msg, args);
        }
        sLogArrList.add(tag + " : " + msg);
    }

    public static void w(String tag, String msg) {
        if (consoleAppender != null) {
            consoleAppender.w(tag, msg);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.w(tag, msg);
        }
    }
    public static void w(String tag, String msg, Object... args) {
        if (consoleAppender != null) {
            consoleAppender.w(tag, msg, args);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.w(tag, msg, args);
        }
    }

    public static void e(String tag, String msg) {
        if (consoleAppender != null) {
            consoleAppender.e(tag, msg);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.e(tag, msg);
        }
    }
    /**
     * throwable must be non-null when file logging is on, since getMessage is called on it. The
     * file appender then writes throwable.toString() instead of a stack trace.
     */
    public static void e(String tag, Throwable throwable) {
        if (consoleAppender != null) {
            consoleAppender.e(tag, throwable);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.e(tag, throwable.getMessage(), throwable);
        }
    }
    public static void e(String tag, String msg, Object... args) {
        if (consoleAppender != null) {
            consoleAppender.e(tag, msg, args);
        }
        if(useFileLog && fileAppender != null) {
            fileAppender.e(tag, msg, args);
        }
    }

    public static void s(String msg) {
    }

    /**
     * Both appenders stay referenced after release, and the file appender drops lines until
     * setLogSetting opens a new writer.
     */
    public static void release() {
        if(fileAppender != null) {
            fileAppender.release();
        }
        if(consoleAppender != null) {
            consoleAppender.release();
        }
    }

}
