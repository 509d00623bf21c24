/*
 * Creates a Camera1 video capturer, choosing the first front-facing camera, otherwise the first
 * listed one.
 */
package com.media.rtc.webrtc.utils;

import android.content.Context;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.VideoCapturer;

public class VideoCapturerUtils {

    /**
     * The front-facing camera first, otherwise the first camera; null when there is none.
     */
    public static VideoCapturer createVideoCapturer(Context context) {
        // true makes the enumerator capture to a texture, and createCapturer is given no events
        // handler.
        CameraEnumerator enumerator = new Camera1Enumerator(true);
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }
}
