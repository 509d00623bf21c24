/* Stand-in for the WebRTC native library: told how SDP creation and setting went. */
package org.webrtc;

public interface SdpObserver {
    default void onCreateSuccess(SessionDescription sdp) {}
    default void onSetSuccess() {}
    default void onCreateFailure(String error) {}
    default void onSetFailure(String error) {}
}
