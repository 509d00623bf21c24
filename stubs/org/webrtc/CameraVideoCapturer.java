/* Stand-in for the WebRTC native library: a capturer that can switch cameras. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    /**
     * This is empty here, while the library's handler declares callbacks for camera events.
     */
    interface CameraEventsHandler {}
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
