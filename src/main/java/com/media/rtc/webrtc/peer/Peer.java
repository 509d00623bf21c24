/*
 * Wraps one WebRTC peer connection. It builds the connection with a fixed configuration, runs the
 * offer/answer exchange, and reports descriptions, ICE candidates, connection states, remote
 * streams and stats to a PeerConnectionEvents listener. Public entry points post their work to
 * TaskExecutor's shared executor, and so do most observer callbacks, so reads and writes of
 * peerConnection and the candidate queue happen there. Remote candidates are buffered until the
 * description exchange finishes, then drained; after that they go straight to the connection. A
 * caller creates an offer and later sets the remote answer, or sets the remote offer and then
 * creates an answer, and finally calls dispose.
 */
package com.media.rtc.webrtc.peer;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import app.peer.TaskExecutor;
import app.rtc.core.peer.config.RtcConfig;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.channel.DataChannelObserver;
import com.media.rtc.webrtc.peer.channel.WebrtcDataChannel;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.media.rtc.webrtc.utils.AudioUtils;
import com.media.rtc.webrtc.utils.RtcEventLog;
import com.media.rtc.webrtc.utils.SDPUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class Peer {
    private static final String TAG = "Peer";
    /**
     * Multiplier from the configured kbps limit to the bps value that RtpParameters.Encoding
     * expects, so 800 kbps becomes 800000 bps.
     */
    private static final int BPS_IN_KBPS = 1000;

    // Internal use of the peer events
    public class PCObserver implements PeerConnection.Observer {
        /**
         * Only Peer's pcObserver field creates an instance, and that one instance is handed to
         * createPeerConnection.
         */
        private PCObserver() {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Skip loopback candidates: the address is the candidate line's fifth field.
            String address = candidate.sdp.split(" ")[4];
            // Covers the whole IPv4 loopback range and the IPv6 loopback address; such candidates
            // are never passed to the listener, so they are never signaled to the remote side.
            if (address.startsWith("127.") || address.equals("::1"))
                return;

            // The listener runs on the executor, not on the thread that invoked this observer.
            TaskExecutor.getInstance().executor.execute(() -> events.onIceCandidate(Peer.this, candidate));
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            TaskExecutor.getInstance().executor.execute(() -> events.onIceCandidatesRemoved(Peer.this, candidates));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            LoggerUtils.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only CONNECTED and DISCONNECTED reach the listener; FAILED is logged as an error,
            // and every other state, COMPLETED included, produces only the debug log.
            TaskExecutor.getInstance().executor.execute(() -> {
                LoggerUtils.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected(Peer.this);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            // Same mapping as the ICE handler, but for the combined peer connection state, which
            // also covers the DTLS transport.
            TaskExecutor.getInstance().executor.execute(() -> {
                LoggerUtils.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected(Peer.this);
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    LoggerUtils.e(TAG, "DTLS connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            LoggerUtils.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LoggerUtils.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            LoggerUtils.d(TAG, "Selected candidate pair changed because: " + event);
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            // Unlike the other callbacks, this one runs on the calling thread and fills the remote
            // track fields directly; a track is only enabled if it is already LIVE.
            if (mediaStream.videoTracks.size() > 0) {
                remoteVideoTrack = mediaStream.videoTracks.get(0);
                if (remoteVideoTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteVideoTrack.setEnabled(true);
                }
            }

            if (mediaStream.audioTracks.size() > 0) {
                // The audio track comes from the connection's transceivers rather than from this
                // stream, so it is the first receiver audio track on the connection.
                remoteAudioTrack = getRemoteAudioTrack();
                if (remoteAudioTrack.state() == MediaStreamTrack.State.LIVE) {
                    remoteAudioTrack.setEnabled(true);
                }
            }

            // Called synchronously here, not posted to the executor like the other listener
            // events.
            events.onMediaStreamCallback(mediaStream, Peer.this);
        }

        @Override
        public void onRemoveStream(final MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            LoggerUtils.d(TAG, "New Data channel " + dc.label());

            // With data channels disabled, a channel opened by the remote side is still logged but
            // gets no observer.
            if (!RtcConfig.getInstance().dataChannel.enabled)
                return;

            dc.registerObserver(new DataChannelObserver(dc));
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
        }
    }

    // Implementation detail: handle offer creation/signaling and answer setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    public class SDPObserver implements SdpObserver {
        /**
         * Holds the single description from createOffer or createAnswer; it is never cleared, so a
         * second create success is logged and dropped and the first description stays the one
         * sent.
         */
        private SessionDescription localDescription;

        private SDPObserver() {
        }

        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            if (localDescription != null) {
                LoggerUtils.e(TAG, "Multiple SDP create.");
                return;
            }

            // The rewritten description from SDPUtils, not the raw one, is what gets set locally
            // and later sent to the listener.
            localDescription = SDPUtils.getLocalSessionDescription(desc, videoCall);
            TaskExecutor.getInstance().executor.execute(() -> {
                if (peerConnection != null) {
                    // Passing sdpObserver again makes onSetSuccess fire once the local description
                    // is applied.
                    peerConnection.setLocalDescription(sdpObserver, localDescription);
                }

                // setVideoMaxBitrate posts a further task, so it runs after this one; if the
                // sender's encodings are still empty then, it logs and gives up without retrying.
                if (RtcConfig.getInstance().video.maxBitrateKbps > 0) {
                    setVideoMaxBitrate(RtcConfig.getInstance().video.maxBitrateKbps);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            TaskExecutor.getInstance().executor.execute(() -> {
                if (peerConnection == null) {
                    return;
                }
                // onSetSuccess fires for both local and remote sets, so which description is
                // present tells them apart. Initiator: the offer is set locally with no remote
                // yet, so it is sent; once the answer is set, candidates are drained. Answerer:
                // after the remote offer the local description is null, so nothing happens; after
                // the local answer it is sent.
                if (isInitiator) {
                    // For offering peer connection we first create offer and set
                    // local SDP, then after receiving answer set remote SDP.
                    if (peerConnection.getRemoteDescription() == null) {
                        // We've just set our local SDP so time to send it.
                        events.onLocalDescription(Peer.this, localDescription);
                    } else {
                        // We've just set remote description, so drain remote
                        // and send local ICE candidates.
                        drainCandidates();
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set local SDP.
                    if (peerConnection.getLocalDescription() != null) {
                        // We've just set our local SDP so time to send it, drain
                        // remote and send local ICE candidates.                     
                        events.onLocalDescription(Peer.this, localDescription);
                        // The remote description was set first on this side, so queued candidates
                        // can be applied now.
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Failures are only logged; no listener event fires, so the listener never gets
            // onLocalDescription in this case.
            LoggerUtils.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            LoggerUtils.e(TAG, "setSDP error: " + error);
        }
    }

    /**
     * Compared with MediaStreamTrack.kind() to pick the video senders.
     */
    public static final String VIDEO_TRACK_TYPE = "video";

    public String id;

    /**
     * Nulled by dispose; every posted task checks for null, so work queued before disposal does
     * nothing.
     */
    public PeerConnection peerConnection;

    /**
     * Set by createOffer or createAnswer before the SDP call, and read in onSetSuccess to choose
     * its branch.
     */
    private boolean isInitiator;

    private final PeerConnectionEvents events;
    /**
     * No code here changes it, so offers and answers always ask to receive video and SDPUtils
     * always gets true.
     */
    private boolean videoCall = true;

    /**
     * Non-null until the first drain; while non-null, remote candidates are buffered here.
     * drainCandidates sets it to null for good, after which candidates are added directly.
     */
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();

    private final WebrtcDataChannel webrtcDataChannel;

    private final PeerConnectionFactory factory;
    private final Context appContext;

    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;

    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * A single Timer; once cancelled it cannot be scheduled again, and enableStatsEvents catches
     * the resulting exception and logs it.
     */
    private final Timer statsTimer = new Timer();

    private RtcEventLog rtcEventLog;

    public Peer(Context appContext,
                String id,
                PeerConnectionFactory factory,
                PeerConnectionEvents events,
                List<PeerConnection.IceServer> iceServers) {
        this.id = id;
        this.factory = factory;
        this.events = events;
        this.appContext = appContext;

        // Create peer connection client.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Only UDP candidates are gathered; all media shares one transport and RTP and RTCP share
        // a port, and gathering keeps running after the first candidates.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        // Use RSA keys.
        rtcConfig.keyType = PeerConnection.KeyType.RSA;
        // Unified plan is why remote tracks are found through transceivers in getRemoteVideoTrack
        // and getRemoteAudioTrack.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
        webrtcDataChannel = new WebrtcDataChannel();
        webrtcDataChannel.init(peerConnection);
        // Must follow createPeerConnection, because the event log is bound to the connection held
        // in the field.
        maybeCreateAndStartRtcEventLog();

        LoggerUtils.d(TAG, "Create peer connection.");

        // Turns on WebRTC's native logging at INFO level for the whole process, not just this
        // peer.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);

        if (RtcConfig.getInstance().audio.aecDumpEnabled) {
            // dump audio
            try {
                // Writes to Download/audio.aecdump on external storage and truncates it each time;
                // detachFd hands the descriptor to the factory, and -1 sets no size limit.
                factory.startAecDump(ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Download/audio.aecdump"),
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE).detachFd(), -1);
            } catch (IOException e) {
                LoggerUtils.e(TAG, "Can not open aecdump file", e);
            }
        }

        LoggerUtils.d(TAG, "Peer connection created.");
    }

    private File createRtcEventLogOutputFile() {
        // hh is the 12-hour field and the pattern has no AM/PM marker, so a morning time and the
        // matching evening time give the same hour digits.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmm_ss", Locale.getDefault());
        Date date = new Date();
        String outputFileName = "event_log_" + dateFormat.format(date) + ".log";
        // Stored in the app's private files directory.
        return new File(appContext.getFilesDir(), outputFileName);
    }

    private void maybeCreateAndStartRtcEventLog() {
        if (peerConnection == null) {
            return;
        }
        if (!RtcConfig.getInstance().eventLog.enabled) {
            LoggerUtils.d(TAG, "RtcEventLog is disabled.");
            return;
        }

        rtcEventLog = new RtcEventLog(peerConnection);
        rtcEventLog.start(createRtcEventLogOutputFile());
    }

    private void getStats() {
        if (peerConnection == null) {
            return;
        }

        // Uses the legacy stats API with a null track, so the report covers the whole connection;
        // the listener is called on whichever thread WebRTC delivers the result, not on the
        // executor.
        boolean success = peerConnection.getStats(
                new StatsObserver() {
                    @Override
                    public void onComplete(final StatsReport[] reports) {
                        events.onPeerConnectionStatsReady(Peer.this, reports);
                    }
                },
                null);
        // False means the request was not issued, so no onPeerConnectionStatsReady follows.
        if (!success) {
            LoggerUtils.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Adds candidates in arrival order, then nulls the list so later calls do nothing and future
     * candidates skip the queue. Called from onSetSuccess and removeRemoteIceCandidates, both on
     * the executor.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            LoggerUtils.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    public EglBase getEglBase() {
        // The EGL context is shared across peers through PeerFactoryHelper, not owned by this one.
        return PeerFactoryHelper.instance().eglBase;
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                // First run at once, then every periodMs; the timer thread only posts getStats to
                // the executor. Enabling twice schedules two repeating tasks, and a periodMs of
                // zero or less throws, which is caught and logged.
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TaskExecutor.getInstance().executor.execute(() -> getStats());
                    }
                }, 0, periodMs);
            } catch (Exception e) {
                LoggerUtils.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            // Cancelling is permanent for this Peer, since the timer cannot be reused.
            statsTimer.cancel();
        }
    }

    public void setRemoteAudioEnabled(final boolean enable) {
        // The track field stays null until onAddStream sets it; a call made before then does
        // nothing and is not remembered.
        TaskExecutor.getInstance().executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enable);
            }
        });
    }

    public void setRemoteVideoEnabled(final boolean enable) {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(enable);
            }
        });
    }

    public void createOffer() {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC Create OFFER");
                // Set before the offer is requested so onSetSuccess takes the initiator branch.
                isInitiator = true;
                MediaConstraints sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    /**
     * The remote offer should already be set through setRemoteDescription; otherwise the failure
     * only reaches onCreateFailure's log.
     */
    public void createAnswer() {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                LoggerUtils.d(TAG, "PC create ANSWER");

                isInitiator = false;

                final MediaConstraints sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", Boolean.toString(videoCall)));
                peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection != null) {
                // While the queue exists the candidate waits for the description exchange; a
                // candidate arriving after dispose is dropped.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            // Drain the queued remote candidates if there is any so that
            // they are processed in the proper order.
            drainCandidates();
            peerConnection.removeIceCandidates(candidates);
        });
    }

    public void setRemoteDescription(final SessionDescription desc) {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }
            // The outcome arrives in SDPObserver.onSetSuccess or onSetFailure.
            peerConnection.setRemoteDescription(sdpObserver, desc);
        });
    }

    public VideoTrack getRemoteVideoTrack() {
        // Returns the first receiver video track across all transceivers, or null; it reads
        // peerConnection without a null check, so it expects a call before dispose.
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            final MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    public AudioTrack getRemoteAudioTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            final MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof AudioTrack) {
                return (AudioTrack) track;
            }
        }
        return null;
    }

    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        TaskExecutor.getInstance().executor.execute(() -> {
            if (peerConnection == null) {
                return;
            }

            // Every sender carrying a video track gets the same cap; with null the cap is removed,
            // otherwise 1500 kbps becomes 1500000 bps on each encoding.
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null) {
                    String trackType = sender.track().kind();

                    if (trackType.equals(VIDEO_TRACK_TYPE)) {
                        LoggerUtils.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);
                        RtpParameters parameters = sender.getParameters();

                        if (parameters.encodings.size() == 0) {
                            LoggerUtils.w(TAG, "RtpParameters are not ready.");
                            // Returns from the whole task, so video senders later in the list are
                            // not updated on this call.
                            return;
                        }

                        for (RtpParameters.Encoding encoding : parameters.encodings) {
                            // Null value means no limit.
                            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
                        }

                        if (!sender.setParameters(parameters)) {
                            LoggerUtils.e(TAG, "RtpSender.setParameters failed.");
                        }

                        // Logged even when setParameters returned false.
                        LoggerUtils.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
                    }
                }
            }
        });
    }

    public void dispose() {
        // Stops audio-to-file recording, closes the data channel before the connection, nulls
        // peerConnection so queued tasks do nothing, then stops the event log and cancels the
        // stats timer.
        AudioUtils.instance().audioToFileStop();

        LoggerUtils.d(TAG, "Closing peer connection.");

        webrtcDataChannel.dispose();

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (rtcEventLog != null) {
            rtcEventLog.stop();
            rtcEventLog = null;
        }

        statsTimer.cancel();
    }
}
