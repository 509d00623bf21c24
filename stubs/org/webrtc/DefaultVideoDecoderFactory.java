/* Stand-in for the WebRTC native library: the default decoder factory, with no decoders. */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext, boolean enableH264HighProfile) {}
}
