// Stand-in for the native WebRTC engine's Camera1Enumerator: one back and one front camera.
package org.webrtc;

/**
 * Two fixed cameras, where the real class lists the device's own cameras.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String[] DEVICE_NAMES = {"Camera 0, Facing back", "Camera 1, Facing front"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(isFrontFacing(deviceName));
    }
}
