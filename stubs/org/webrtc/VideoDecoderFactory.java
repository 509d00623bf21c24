/* Stand-in for the WebRTC native library: marks a video decoder factory (there are no codecs). */
package org.webrtc;

public interface VideoDecoderFactory {}
