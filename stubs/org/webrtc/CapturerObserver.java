/* Stand-in for the WebRTC native library: told when a capturer starts or stops. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
