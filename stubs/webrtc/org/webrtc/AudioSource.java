// Stand-in for the native WebRTC engine's AudioSource: there is no microphone here, so it holds
// nothing to release.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
