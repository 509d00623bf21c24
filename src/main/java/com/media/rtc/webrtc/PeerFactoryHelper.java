/*
 * Lazily builds one WebRTC PeerConnectionFactory, picking field trials and codec factories from
 * RtcConfig. It creates local audio and optional video tracks once and shares them across every
 * peer connection passed to addLocalTrack. It also exposes mute, speaker, video and camera
 * controls. factory(Context) must be called first; until then addLocalTrack does nothing. The mic,
 * video and camera toggles run on TaskExecutor's executor under the instance lock, which is the
 * same lock that factory and destroy use, so they serialize with setup and teardown. After
 * destroy, factory is null again and the next factory call rebuilds everything.
 */
package com.media.rtc.webrtc;

import android.content.Context;
import android.os.Environment;

import app.peer.TaskExecutor;
import app.rtc.core.peer.config.RtcConfig;

import com.media.rtc.webrtc.utils.AudioUtils;
import com.media.rtc.webrtc.utils.VideoCapturerUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerFactoryHelper {
    private static final String TAG = "PeerFactoryHelper";

    /**
     * Compared against RtcConfig media.codec to enable H264 High profile in both the encoder and
     * decoder factories.
     */
    private static final String VIDEO_CODEC_H264_HIGH = "H264 High";

    /**
     * Field trial strings are joined by getFieldTrials; each ends in "/" so plain concatenation
     * yields a well-formed trial list.
     */
    private static final String VIDEO_FLEXFEC_FIELDTRIAL =
            "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String VIDEO_SPSPPSIDR_ISH264KEYFRAME_FIELDTRIAL =
            "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/WebRTC-RoundRobinPacing/Enabled/";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    /**
     * Appended only when RtcConfig debug.disableAgc is true.
     */
    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL =
            "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";


    /**
     * Null before the first factory call and after destroy; the null check is what makes creation
     * lazy.
     */
    private PeerConnectionFactory factory;
    /**
     * Created in factory and shared by the hardware codec factories and the capture
     * SurfaceTextureHelper.
     */
    public EglBase eglBase;
    /**
     * One holder shared by every peer connection passed to addLocalTrack until destroy.
     */
    public LocalMedia localMedia;
    private Context appContext;


    public static class InstanceHolder {
        private static final PeerFactoryHelper instance = new PeerFactoryHelper();

        private InstanceHolder() {}

        public static PeerFactoryHelper getInstance() {
            return InstanceHolder.instance;
        }
    }

    public static PeerFactoryHelper instance() {
        return InstanceHolder.getInstance();
    }


    public PeerFactoryHelper() {
    }

    /**
     * Fixed order: FlexFEC if enabled, Intel VP8 always, AGC trial if enabled, SPS/PPS plus pacing
     * always. For example, flexFec true and disableAgc false gives FLEXFEC + INTEL_VP8 +
     * SPSPPSIDR.
     */
    private String getFieldTrials() {
        String fieldTrials = "";
        if (RtcConfig.getInstance().media.flexFec) {
            fieldTrials += VIDEO_FLEXFEC_FIELDTRIAL;
            LoggerUtils.d(TAG, "Enable FlexFEC field trial.");
        }
        fieldTrials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL;
        if (RtcConfig.getInstance().debug.disableAgc) {
            fieldTrials += DISABLE_WEBRTC_AGC_FIELDTRIAL;
            LoggerUtils.d(TAG, "Disable WebRTC AGC field trial.");
        }
        fieldTrials += VIDEO_SPSPPSIDR_ISH264KEYFRAME_FIELDTRIAL;
        return fieldTrials;
    }

    private void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
        // The trace file goes to the root of external storage, and only when tracing is enabled.
        if (RtcConfig.getInstance().tracing.enabled) {
            PeerConnectionFactory.startInternalTracingCapture(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + "webrtc-trace.txt");
        }

        AudioDeviceModule adm = AudioUtils.instance().createJavaAudioDevice(appContext);

        if (options != null) {
            LoggerUtils.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
        }


        final boolean enableH264HighProfile =
                VIDEO_CODEC_H264_HIGH.equals(RtcConfig.getInstance().media.codec);

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        // The hardware factories need the EGL context, which is why factory creates eglBase before
        // calling this method; otherwise software codecs are used.
        if (RtcConfig.getInstance().media.hardwareCodec) {
            encoderFactory = new DefaultVideoEncoderFactory(
                    eglBase.getEglBaseContext(), false /* enableIntelVp8Encoder */, enableH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext(), enableH264HighProfile);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory(enableH264HighProfile);
            decoderFactory = new SoftwareVideoDecoderFactory(enableH264HighProfile);
        }

        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        LoggerUtils.d(TAG, "Peer connection factory created.");
        // The Java handle to the audio device module is released right after the factory is built.
        adm.release();
    }

    /**
     * Only a CameraVideoCapturer can switch cameras, and it does so with no completion handler.
     * Other capturers, or no local video, leave things unchanged.
     */
    private synchronized void switchCameraInternal() {
        if (localMedia == null || localMedia.videoCapturer == null) {
            return;
        }
        if (localMedia.videoCapturer instanceof CameraVideoCapturer) {
            LoggerUtils.d(TAG, "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) localMedia.videoCapturer;
            cameraVideoCapturer.switchCamera(null);
        } else {
            LoggerUtils.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * appContext is stored only on the first call; later arguments are ignored. The order matters:
     * AudioUtils init, the EGL base, global initialize with field trials, then factory build,
     * which reads eglBase and appContext set just above.
     */
    public synchronized PeerConnectionFactory factory(Context appContext) {
        if (factory == null) {
            this.appContext = appContext;
            AudioUtils.instance().init(appContext);
            eglBase = EglBase.create();
            final String fieldTrials = getFieldTrials();
            LoggerUtils.d(TAG, "Initialize WebRTC. Field trials: " + fieldTrials);

            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setFieldTrials(fieldTrials)
                            .setEnableInternalTracer(true)
                            .createInitializationOptions());

            final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            createPeerConnectionFactoryInternal(options);
        }
        return factory;
    }

    /**
     * The first call creates the audio track, plus video if videoCall is set, using id as the
     * stream label. Later calls re-add those same tracks whatever videoCall and id they pass, so
     * the first call decides whether video exists.
     */
    public void addLocalTrack(PeerConnection peerConnection, String id, boolean videoCall) {
        if (factory == null) return;
        if (localMedia == null) {
            localMedia = new LocalMedia();
            // A 32-character hex id: the 36-character UUID string with its four dashes removed.
            String trackId = UUID.randomUUID().toString().replace("-", "");
            localMedia.audioSource = factory.createAudioSource(AudioUtils.instance().getAudioConstraints());
            //启用回音消除
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
            localMedia.localAudioTrack = factory.createAudioTrack(trackId, localMedia.audioSource);
            localMedia.localAudioTrack.setEnabled(true);
            localMedia.mediaStreamLabels = Collections.singletonList(id);
            peerConnection.addTrack(localMedia.localAudioTrack, localMedia.mediaStreamLabels);
            //开启音频麦克风录音功能
            AudioUtils.instance().audioToFileStart();
            if (videoCall) {//视频
                localMedia.videoCapturer = VideoCapturerUtils.createVideoCapturer(appContext);
                String videoTrackId = UUID.randomUUID().toString().replace("-", "");
                // The capturer is initialized with the capture-thread helper and the source's
                // observer before startCapture, using the width, height and fps from RtcConfig.
                localMedia.surfaceTextureHelper = SurfaceTextureHelper.create(
                        "CaptureThread", eglBase.getEglBaseContext());
                localMedia.videoSource = factory.createVideoSource(
                        localMedia.videoCapturer.isScreencast());

                localMedia.videoCapturer.initialize(
                        localMedia.surfaceTextureHelper, appContext, localMedia.videoSource.getCapturerObserver());
                localMedia.videoCapturer.startCapture(
                        RtcConfig.getInstance().media.getVideoSize().getWidth(),
                        RtcConfig.getInstance().media.getVideoSize().getHeight(),
                        RtcConfig.getInstance().media.fps);
                localMedia.localVideoTrack = factory.createVideoTrack(videoTrackId, localMedia.videoSource);
                localMedia.localVideoTrack.setEnabled(true);
                peerConnection.addTrack(localMedia.localVideoTrack, localMedia.mediaStreamLabels);
            }
        } else {
            if (localMedia.localAudioTrack != null) {
                peerConnection.addTrack(localMedia.localAudioTrack, localMedia.mediaStreamLabels);
            }
            if (localMedia.localVideoTrack != null) {
                peerConnection.addTrack(localMedia.localVideoTrack, localMedia.mediaStreamLabels);
            }
        }
    }

    /**
     * Returns the audio track's enabled state, so true means the track is live; with no audio
     * track it returns false.
     */
    public boolean isMicrophoneMute() {
        if (localMedia == null || localMedia.localAudioTrack == null) {
            return false;
        }
        return localMedia.localAudioTrack.enabled();
    }

    /**
     * Applied asynchronously, so a check right after this call may still see the old state.
     */
    public void microphoneMute(final boolean enable) {
        TaskExecutor.getInstance().executor.execute(() -> {
            synchronized (this) {
                if (localMedia == null || localMedia.localAudioTrack == null) {
                    return;
                }
                localMedia.localAudioTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Reads synchronously, while speakerphone below applies its change on the executor.
     */
    public boolean isSpeakerphone() {
        return AudioUtils.instance().isSpeakerphoneOn();
    }

    public void speakerphone(final boolean enable) {
        TaskExecutor.getInstance().executor.execute(() -> AudioUtils.instance().speakerphone(enable));
    }

    public boolean isVideoEnabled() {
        if (localMedia == null || localMedia.localVideoTrack == null) {
            return false;
        }
        return localMedia.localVideoTrack.enabled();
    }

    public void videoEnabled(final boolean enable) {
        TaskExecutor.getInstance().executor.execute(() -> {
            synchronized (this) {
                if (localMedia == null || localMedia.localVideoTrack == null) {
                    return;
                }
                localMedia.localVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Stops capture but keeps the capturer, source and track, so startVideoSource can restart it
     * at the configured size and fps.
     */
    public void stopVideoSource() {
        TaskExecutor.getInstance().executor.execute(() -> {
            synchronized (this) {
                if (localMedia == null || localMedia.videoCapturer == null) {
                    return;
                }
                LoggerUtils.d(TAG, "Stop video source.");
                try {
                    localMedia.videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void startVideoSource() {
        TaskExecutor.getInstance().executor.execute(() -> {
            synchronized (this) {
                if (localMedia == null || localMedia.videoCapturer == null) {
                    return;
                }
                LoggerUtils.d(TAG, "Restart video source.");
                localMedia.videoCapturer.startCapture(RtcConfig.getInstance().media.getVideoSize().getWidth(),
                        RtcConfig.getInstance().media.getVideoSize().getHeight(),
                        RtcConfig.getInstance().media.fps);
            }
        });
    }

    /**
     * Queued on the executor, where it takes the instance lock through switchCameraInternal.
     */
    public void switchCamera() {
        TaskExecutor.getInstance().executor.execute(this::switchCameraInternal);
    }


    /**
     * Local media is released before the factory it came from, and the AEC dump is stopped before
     * the factory is disposed. Holding the lock, it runs before or after a queued track task, not
     * during it.
     */
    public synchronized void destroy() {
        if (localMedia != null) {
            localMedia.destroy();
            localMedia = null;
        }
        if (factory != null && RtcConfig.getInstance().audio.aecDumpEnabled) {
            factory.stopAecDump();
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // If destroy runs before any factory call, eglBase is null and the resulting exception is
        // caught and logged here.
        try {
            eglBase.release();
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }

        // Runs unconditionally, even when tracing was never started.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
