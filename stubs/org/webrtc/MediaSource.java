/* Stand-in for the WebRTC native library: a media source that produces nothing. */
package org.webrtc;

public class MediaSource {
    MediaSource() {}
    public void dispose() {}
}
