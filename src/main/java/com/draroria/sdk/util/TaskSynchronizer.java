/*
 * Runs work on the Android main thread. post and postDelayed run the runnable at once when the
 * caller is already on that thread, and otherwise queue it on a Handler bound to the main looper,
 * created on first use. It also offers thread checks and a NonThreadSafe helper that remembers the
 * thread that created it.
 */
package com.draroria.sdk.util;

import android.os.Handler;
import android.os.Looper;

public class TaskSynchronizer {

  private static Handler taskHandler = null;

  public static boolean isUiThread() {
    return (Looper.getMainLooper().getThread() == Thread.currentThread());
  }

  public static String getThreadInfo() {
    return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
  }

  public static void assertIsTrue(boolean condition) {
    if (!condition) {
      throw new AssertionError("Expected condition to be true");
    }
  }

  /**
   * UI Thread 동기 (즉석실행)
   */
  public static void post(Runnable runnable) {
    if (isUiThread()) {
      runnable.run();
    } else {
      if (taskHandler == null) {
        taskHandler = createTaskHandler();
      }

      taskHandler.post(runnable);
    }
  }

  /**
   * UI Thread 동기 (지연실행)
   * @param delayMillis 지연시간
   */
  public static void postDelayed(Runnable runnable, long delayMillis) {
    // On the UI thread the delay is ignored and the runnable runs immediately and synchronously.
    if (isUiThread()) {
      runnable.run();
    } else {
      if (taskHandler == null) {
        taskHandler = createTaskHandler();
      }

      // A zero or negative delay is queued as a plain post.
      if (delayMillis <= 0) {
        taskHandler.post(runnable);
      } else {
        taskHandler.postDelayed(runnable, delayMillis);
      }
    }
  }

  private static Handler createTaskHandler() {
    return new Handler(Looper.getMainLooper());
  }

  /**
   * calledOnValidThread is true only on the thread that constructed the object.
   */
  public static class NonThreadSafe {
    private final Long threadId;

    public NonThreadSafe() {
      threadId = Thread.currentThread().getId();
    }

    public boolean calledOnValidThread() {
      return (threadId.equals(Thread.currentThread().getId()));
    }
  }
}
