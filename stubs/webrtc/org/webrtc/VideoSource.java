// Stand-in for the native WebRTC engine's VideoSource: passes its capturer's frames to the video
// tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }
}
