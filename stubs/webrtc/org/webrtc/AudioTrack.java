// Stand-in for the native WebRTC engine's AudioTrack: no sound is played here; the track keeps
// the volume it is given.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
