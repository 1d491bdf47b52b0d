// Stand-in for the native WebRTC engine's MediaConstraints: the project passes only empty ones,
// which leave the engine's defaults.
package org.webrtc;

public class MediaConstraints {
}
