// Stand-in for the native WebRTC engine's Camera2Enumerator: the same two cameras as the
// Camera1Enumerator stand-in.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }
}
