// Stand-in for the native WebRTC engine's VideoCapturer: instead of a device it makes frames of
// the requested size at the requested rate on a daemon thread and hands them to its VideoSource.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoCapturer {
    private VideoSource source;
    private ScheduledExecutorService timer;

    /** Set by PeerConnectionFactory.createVideoSource. */
    void setSource(VideoSource source) {
        this.source = source;
    }

    synchronized boolean isCapturing() {
        return timer != null;
    }

    /** A capture already running is replaced by the new one. */
    public synchronized void startCapture(final int width, final int height, int framerate) {
        if (timer != null) {
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VideoCapturer");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(() -> source.onFrame(new VideoRenderer.I420Frame(width, height, 0)),
                0, 1000000 / framerate, TimeUnit.MICROSECONDS);
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        startCapture(width, height, framerate);
    }

    /** Returns once the frame being delivered, if any, is done. */
    public synchronized void stopCapture() throws InterruptedException {
        if (timer != null) {
            timer.shutdown();
            timer.awaitTermination(1, TimeUnit.SECONDS);
            timer = null;
        }
    }

    public synchronized void dispose() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
