/* Stand-in for the WebRTC native library: the audio device module contract. */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
