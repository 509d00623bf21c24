/* Stand-in for the WebRTC native library: receives stats reports. */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
