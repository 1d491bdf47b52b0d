/*
 * Receives frames rendered by a WebRTC EglRenderer, passes each one to the RemonContext as the
 * local capture, and lets another thread block in waitForBitmap until a frame has arrived. Both
 * methods synchronize on the listener, so the notify in onFrame wakes a thread waiting there.
 */
package com.draroria.sdk.util;

import android.graphics.Bitmap;

import com.draroria.sdk.RemonContext;

import java.util.ArrayList;

import org.webrtc.EglRenderer;

public class FrameCaptureListener implements EglRenderer.FrameListener {
  boolean bitmapReceived;
  RemonContext rctx = null;
  private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

  public FrameCaptureListener(RemonContext rctx)
  {
    this.rctx = rctx;
  }

  @Override
  public synchronized void onFrame(Bitmap frame) {
    if (bitmapReceived) {
      System.out.println("Unexpected bitmap was received.");
    }

    bitmapReceived = true;

    if(rctx != null)
    {
      rctx.setLocalCapture(frame);
    }

    notify();
  }

  /**
   * bitmapReceived is only ever set to true, so after the first frame every call returns true at
   * once; false means the timeout ran out before any frame came.
   */
  public synchronized boolean waitForBitmap(int timeoutMs) throws InterruptedException {
    long endTime = System.currentTimeMillis() + timeoutMs;
    while (!bitmapReceived) {
      long waitDurationMs = endTime - System.currentTimeMillis();
      if (waitDurationMs <= 0) {
        return false;
      }
      wait(waitDurationMs);
    }
    return true;
  }
}
