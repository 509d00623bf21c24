/* Stand-in for the WebRTC native library: the software decoder factory, with no decoders. */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public SoftwareVideoDecoderFactory(boolean enableH264HighProfile) {}
}
