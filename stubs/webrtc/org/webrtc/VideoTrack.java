// Stand-in for the native WebRTC engine's VideoTrack: while enabled it counts the frames it gets
// for the stats and hands them to its renderers and to the linked peer's remote tracks.
package org.webrtc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    /** The remote tracks of a linked peer that this local track's frames reach. */
    final CopyOnWriteArrayList<VideoTrack> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;
    /** Arrival times, in nanoseconds, of the frames of the last second. */
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private int frameWidth;
    private int frameHeight;
    private long packets;
    private long bytes;

    /** A remote track has no source: its frames come from the linked peer. */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        synchronized (this) {
            frameWidth = frame.width;
            frameHeight = frame.height;
            // Encoded at about 0.08 bits per pixel and sent in packets of up to 1200 bytes.
            int frameBytes = frame.width * frame.height / 100;
            bytes += frameBytes;
            packets += (frameBytes + 1199) / 1200;
            frameTimes.add(System.nanoTime());
        }
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
        for (VideoTrack sink : sinks) {
            sink.onFrame(frame);
        }
    }

    synchronized int frameWidth() {
        return frameWidth;
    }

    synchronized int frameHeight() {
        return frameHeight;
    }

    /** The number of frames in the last second. */
    synchronized int frameRate() {
        while (!frameTimes.isEmpty() && System.nanoTime() - frameTimes.peek() > 1000000000L) {
            frameTimes.poll();
        }
        return frameTimes.size();
    }

    synchronized long packets() {
        return packets;
    }

    synchronized long bytes() {
        return bytes;
    }

    /** Bits per second of the frames of the last second. */
    int bitrate() {
        return frameRate() * frameWidth() * frameHeight() / 100 * 8;
    }

    public void dispose() {
        renderers.clear();
        sinks.clear();
        if (source != null) {
            source.removeTrack(this);
        }
    }
}
