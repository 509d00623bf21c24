/*
 * Holds the local capture pipeline: audio source and track, video capturer, source, surface helper
 * and track, and the stream labels used when adding tracks. destroy tears them down in this order:
 * audio source, then capture stop and capturer, then video source, then both tracks, then the
 * surface helper.
 */
package com.media.rtc.webrtc;

import com.web.socket.utils.LoggerUtils;

import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class LocalMedia {
    private final String TAG = LocalMedia.class.getSimpleName();

    public AudioSource audioSource;
    public AudioTrack localAudioTrack;
    public VideoCapturer videoCapturer;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    public VideoTrack localVideoTrack;
    public List<String> mediaStreamLabels;

    /**
     * Null fields are skipped, so a holder filled only for audio (no capturer, video source or
     * helper) tears down without error.
     */
    public void destroy(){
        LoggerUtils.d(TAG, "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        LoggerUtils.d(TAG, "Stopping capture.");
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupt while stopping capture is rethrown unchecked, which skips every
                // disposal after this point.
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        LoggerUtils.d(TAG, "Closing video source.");

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        // The track and helper disposals are each wrapped separately, so one failure is logged and
        // the rest still run.
        try {
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
            }
        }catch (Exception e){
            LoggerUtils.e(TAG,e.getMessage(),e);
        }
        try {
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
            }
        }catch (Exception e){
            LoggerUtils.e(TAG,e.getMessage(),e);
        }
        try {
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        }catch (Exception e){
            LoggerUtils.e(TAG,e.getMessage(),e);
        }
    }
}
