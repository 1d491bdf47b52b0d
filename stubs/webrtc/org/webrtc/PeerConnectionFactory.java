// Stand-in for the native WebRTC engine's PeerConnectionFactory: makes the stand-in sources,
// tracks, streams and peer connections.
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;

public class PeerConnectionFactory {
    public static class Options {
    }

    public PeerConnectionFactory(Options options) {
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.setSource(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    /**
     * Creates the dump file, as the engine does when a dump starts; the stand-in records no audio
     * into it. Returns false when the file can't be written.
     */
    public boolean startAecDump(String filePath, int fileSizeLimitBytes) {
        try {
            new FileOutputStream(filePath).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
