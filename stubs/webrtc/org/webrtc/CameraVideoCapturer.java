// Stand-in for the native WebRTC engine's CameraVideoCapturer: a front or back camera that can be
// switched while it captures.
package org.webrtc;

public class CameraVideoCapturer extends VideoCapturer {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private boolean frontFacing;

    CameraVideoCapturer(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    public void switchCamera(CameraSwitchHandler switchHandler) {
        if (!isCapturing()) {
            switchHandler.onCameraSwitchError("Camera is not running");
            return;
        }
        frontFacing = !frontFacing;
        switchHandler.onCameraSwitchDone(frontFacing);
    }
}
