/*
 * Tests Logger's static, process-wide state through initialize and release. Lines at or above the
 * configured level go both to the Android log, seen through Robolectric's ShadowLog, and to a file
 * named for the day in the configured folder. The shared in-memory line list stays bounded. A
 * FileAppender test checks that files past the rolling day count are deleted.
 */
package com.draroria.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draroria.sdk.Config;
import com.draroria.sdk.util.appender.FileAppender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Builds the yyyyMMdd name stem of the log file for today minus daysAgo. For example, 0 gives
     * today's file, and 4 gives a file the rolling test expects to be deleted.
     */
    private static String day(int daysAgo) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(GregorianCalendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(calendar.getTime());
    }

    /**
     * Turns file logging on in the folder, with the given minimum level and a rolling window of
     * three days.
     */
    private static Config config(File folder, int level) {
        Config config = new Config();
        config.setUseFileLog(true);
        config.setLogFilePath(folder.getPath());
        config.setLogLevel(level);
        config.setRolling(3);
        return config;
    }

    /**
     * Returns the messages ShadowLog recorded for the tag, in the order they were written.
     */
    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void linesAtOrAboveTheLevelReachConsoleAndTodaysFileInANewFolder() throws Exception {
        // A nested folder that doesn't exist yet, so logging has to create it before today's file
        // can be read.
        File folder = new File(temporaryFolder.getRoot(), "new/logs");
        Logger.initialize(config(folder, Logger.INFO));
        Logger.d("LoggerTest", "debug line");
        Logger.i("LoggerTest", "info %d", 4);
        Logger.e("LoggerTest", new IllegalStateException("broken"));
        Logger.release();

        // The debug line is below INFO, which leaves two console entries: the info line and the
        // error carrying its throwable.
        assertEquals(2, messages("LoggerTest").size());
        assertEquals("info 4", messages("LoggerTest").get(0));
        assertEquals("broken", ShadowLog.getLogsForTag("LoggerTest").get(1).throwable.getMessage());
        String text = new String(Files.readAllBytes(new File(folder, day(0) + ".log").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("[INFO] [LoggerTest] info 4\n"));
        // An exception is written to the file as its class name and its message.
        assertTrue(text.contains("[ERROR] [LoggerTest] java.lang.IllegalStateException: broken\n"));
        assertFalse(text.contains("debug line"));
    }

    @Test
    public void fileLoggingStartsAgainAfterRelease() throws Exception {
        File folder = temporaryFolder.newFolder("logs");
        Logger.initialize(config(folder, Logger.INFO));
        Logger.release();
        Logger.initialize(config(folder, Logger.INFO));
        Logger.i("LoggerTest", "after release");
        Logger.release();

        String text = new String(Files.readAllBytes(new File(folder, day(0) + ".log").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("[INFO] [LoggerTest] after release\n"));
    }

    @Test
    public void theLineListKeepsTheLastThousandLinesOfThreadsLoggingTogether() throws Exception {
        // Four threads each write 1000 lines at once, 4000 in all, and the list must still end at
        // exactly its 1000-entry cap.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 1000; i++) {
                    Logger.v("LoggerTest", "line");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1000, Logger.sLogArrList.size());
    }

    @Test
    public void filesOlderThanRollingDaysAreDeleted() throws Exception {
        File folder = temporaryFolder.newFolder("logs");
        // With rolling set to 3, the file from 3 days ago stays, while those from 4 and 30 days
        // ago are gone after one write and release.
        for (int daysAgo : new int[] {3, 4, 30}) {
            assertTrue(new File(folder, day(daysAgo) + ".log").createNewFile());
        }
        FileAppender appender = new FileAppender();
        appender.setLogSetting(config(folder, Logger.DEBUG));
        appender.d("LoggerTest", "kept");
        appender.release();

        assertTrue(new File(folder, day(3) + ".log").exists());
        assertFalse(new File(folder, day(4) + ".log").exists());
        assertFalse(new File(folder, day(30) + ".log").exists());
        assertTrue(new File(folder, day(0) + ".log").length() > 0);
    }
}
