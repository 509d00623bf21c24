/* Stand-in for the WebRTC native library: the software encoder factory, with no encoders. */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    public SoftwareVideoEncoderFactory(boolean enableH264HighProfile) {}
}
