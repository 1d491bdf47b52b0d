/*
 * Appends formatted log lines to a per-day file inside the configured folder. setLogSetting stores
 * the config and level, deletes files older than the rolling window, then opens an append writer
 * for the current day's file. Each level method checks isLoggable, builds a timestamped line and
 * hands it to writeLogging, which writes and flushes under the object lock. release closes the
 * writer, and log lines are dropped until setLogSetting opens another one.
 */
package com.draroria.sdk.util.appender;

import android.text.TextUtils;

import com.draroria.sdk.Config;
import com.draroria.sdk.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FileAppender extends AbAppender {
    private FileWriter fw = null;
    private Config config = null;
    /**
     * The date taken at setLogSetting fixes the file name, so the writer keeps using that day's
     * file until setLogSetting runs again.
     */
    private Date toDay = null;

    public void setLogSetting(Config config) {
        // config must be assigned before initLogFolder runs, because initLogFolder reads the
        // rolling count from it.
        this.config = config;
        this.logLevel = config.getLogLevel();
        this.toDay = new Date();
        String logPath = config.getLogFilePath();

        // When the folder check fails, no new writer is opened and any writer already open is
        // kept.
        if(!initLogFolder(logPath)) {
            return;
        }

        String logFile = getLogFileName(logPath);
        if(logFile != null) {
            // Any earlier writer is closed before it is replaced, so a repeated setLogSetting does
            // not leave a file handle open.
            release();
            try {
                // Append mode keeps lines already written to the same day's file.
                fw = new FileWriter(logFile, true);
            } catch (IOException e) {
                e.printStackTrace();
                fw = null;
            }
        }
    }

    public void release() {
        if(fw != null) {
            try {
                // Locking here matches writeLogging, so a close cannot run in the middle of a
                // write.
                synchronized (this) {
                    fw.close();
                    fw = null;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns false for a null or empty path, or for a folder that cannot be listed. In either case
     * setLogSetting opens no writer.
     */
    private boolean initLogFolder(String path) {
        if(path == null || path.isEmpty()) {
            return false;
        }

        File rootFile = new File(path);

        if(!rootFile.exists()) {
            rootFile.mkdirs();
        }

        File[] files = rootFile.listFiles();

        if(files == null) {
            return false;
        }

        int size = files.length;

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        GregorianCalendar calendar = new GregorianCalendar();
        // base is the yyyyMMdd string for rolling days before now; for example, with rolling 7 it
        // names the date seven days back.
        calendar.add(GregorianCalendar.DATE, config.getRolling() * -1);

        String base = format.format(calendar.getTime());

        for(int i = 0; i < size; i++) {

            File file = files[i];

            String name = file.getName().replace(".log", "");

            // Date names of equal length sort as strings in the same order as the dates, so older
            // days fall below base. Any entry whose name, after removing ".log", sorts below base
            // is deleted, whatever its extension.
            if(name.compareTo(base) < 0) {
                file.delete();
            }
        }

        return true;
    }

    private String getLogFileName(String path) {
        File f = new File(path);

        String resultPath = null;

        // Returns null when the folder does not exist, in which case setLogSetting leaves the
        // writer untouched.
        if(path != null && f.exists()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            resultPath = path + File.separator + format.format(this.toDay) + ".log";
        }

        return resultPath;
    }

    @Override
    public void v(String tag, String msg) {
        if (isLoggable(Logger.VERBOSE)) {
            writeLogging(getLoggingMessage("VERBOSE", tag, new Date(), msg));
        }
    }
    @Override
    public void v(String tag, String msg, Object... args) {
        if (isLoggable(Logger.VERBOSE)) {
            writeLogging(getLoggingMessage("VERBOSE", tag, new Date(), String.format(msg, args)));
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (isLoggable(Logger.DEBUG)) {
            writeLogging(getLoggingMessage("DEBUG", tag, new Date(), msg));
        }
    }
    @Override
    public void d(String tag, String msg, Object... args) {
        if (isLoggable(Logger.DEBUG)) {
            writeLogging(getLoggingMessage("DEBUG", tag, new Date(), String.format(msg, args)));
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (isLoggable(Logger.INFO)) {
            writeLogging(getLoggingMessage("INFO", tag, new Date(), msg));
        }
    }
    @Override
    public void i(String tag, String msg, Object... args) {
        if (isLoggable(Logger.INFO)) {
            writeLogging(getLoggingMessage("INFO", tag, new Date(), String.format(msg, args)));
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (isLoggable(Logger.WARN)) {
            writeLogging(getLoggingMessage("WARN", tag, new Date(), msg));
        }
    }
    @Override
    public void w(String tag, String msg, Object... args) {
        if (isLoggable(Logger.WARN)) {
            writeLogging(getLoggingMessage("WARN", tag, new Date(), String.format(msg, args)));
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (isLoggable(Logger.ERROR)) {
            writeLogging(getLoggingMessage("ERROR", tag, new Date(), msg));
        }
    }
    @Override
    public void e(String tag, String msg, Object... args) {
        if (isLoggable(Logger.ERROR)) {
            writeLogging(getLoggingMessage("ERROR", tag, new Date(), String.format(msg, args)));
        }
    }
    /**
     * msg is not used: only throwable.toString(), the class name and message, is written, with no
     * stack trace.
     */
    public void e(String tag, String msg, Throwable throwable) {
        if (isLoggable(Logger.ERROR)) {
            writeLogging(getLoggingMessage("ERROR", tag, new Date(), throwable.toString()));
        }
    }

    private String getLoggingMessage(String logMode, String tag, Date date, String msg) {
        String dateTime = getDateTime(date, "yyyy-MM-dd HH:mm:ss.SSS");
        // Lines look like "2020-01-01 12:00:00.000 [INFO] [Tag] text" and end with a newline.
        return String.format("%s [%s] [%s] %s\n", dateTime, logMode, tag, msg);
    }

    private boolean writeLogging(String log) {
        // A quick check without the lock, then a second check inside it, because release may close
        // and null the writer in between.
        if(fw == null) {
            return false;
        }

        synchronized (this) {
            try {
                if(fw != null) {
                    fw.write(log);
                    // Flushing after every line puts each entry on disk right away, at the cost of
                    // one flush per call.
                    fw.flush();
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return false;
    }

    private String getDateTime(Date date, String dateTimeFormat) {
        // An empty or null pattern falls back to "yyyyMMdd".
        String format = (TextUtils.isEmpty(dateTimeFormat) ? "yyyyMMdd" : dateTimeFormat);
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.KOREA);
        return df.format(date);
    }
}
