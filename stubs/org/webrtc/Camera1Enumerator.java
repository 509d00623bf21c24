/* Stand-in for the WebRTC native library: one back and one front camera that do not exist. */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    static final String BACK = "Camera 0, Facing back";
    static final String FRONT = "Camera 1, Facing front";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        // Always these two names; WebRTC's enumerator lists the device's cameras through the
        // Android camera API.
        return new String[] {BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }
}
