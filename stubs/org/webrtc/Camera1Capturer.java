/* Stand-in for the WebRTC native library: a camera capturer that only remembers what it was told. */
package org.webrtc;

import android.content.Context;

public class Camera1Capturer implements CameraVideoCapturer {
    private String deviceName;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.deviceName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context,
            CapturerObserver capturerObserver) {}

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.capturing = true;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        // Switches at once, even while not capturing; WebRTC's capturer switches on its camera
        // thread and reports an error when the camera is not running.
        boolean front;
        synchronized (this) {
            front = !Camera1Enumerator.FRONT.equals(deviceName);
            deviceName = front ? Camera1Enumerator.FRONT : Camera1Enumerator.BACK;
        }
        if (handler != null) {
            handler.onCameraSwitchDone(front);
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public synchronized boolean isCapturing() {
        return capturing;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized int getFramerate() {
        return framerate;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }
}
