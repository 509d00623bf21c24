/* Stand-in for the WebRTC native library: an audio source that produces nothing. */
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {}
}
