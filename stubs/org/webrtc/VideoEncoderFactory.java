/* Stand-in for the WebRTC native library: marks a video encoder factory (there are no codecs). */
package org.webrtc;

public interface VideoEncoderFactory {}
