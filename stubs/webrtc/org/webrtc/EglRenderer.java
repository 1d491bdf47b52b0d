// Stand-in for the native WebRTC engine's EglRenderer: only its frame listener interface.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
