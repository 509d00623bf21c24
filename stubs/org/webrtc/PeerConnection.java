/* Stand-in for the WebRTC native library: a peer connection that trades its own SDP text and sends no media. */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum KeyType { RSA, ECDSA }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        private IceServer() {}

        /**
         * The uri is ignored; the library keeps it for ICE.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {}

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The servers are dropped; the library's configuration keeps them as iceServers.
         */
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        default void onSignalingChange(SignalingState newState) {}
        default void onIceConnectionChange(IceConnectionState newState) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onIceConnectionReceivingChange(boolean receiving) {}
        default void onIceGatheringChange(IceGatheringState newState) {}
        default void onIceCandidate(IceCandidate candidate) {}
        default void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        default void onAddStream(MediaStream stream) {}
        default void onRemoveStream(MediaStream stream) {}
        default void onDataChannel(DataChannel dataChannel) {}
        default void onRenegotiationNeeded() {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    // One m= section of an SDP text, reduced to what this stand-in writes and reads.
    private static final class Section {
        final String mLine;
        final String kind;
        String mid;
        final List<String> rtpmaps = new ArrayList<>();
        final List<String[]> msids = new ArrayList<>();

        Section(String mLine, String mid, String... rtpmaps) {
            this.mLine = mLine;
            this.kind = mLine.substring(2).split(" ")[0];
            this.mid = mid;
            this.rtpmaps.addAll(List.of(rtpmaps));
        }
    }

    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1L << 62);
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Set<String> announcedStreamIds = new HashSet<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean rtcEventLogging;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds == null ? List.of() : List.copyOf(streamIds));
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /**
     * Constraints are ignored, and onCreateSuccess runs on the caller's thread before this
     * returns, where the library answers later on its own thread. Each kind with a local sender
     * gets one fixed section and codec list; for example, audio plus video senders give mids 0 and
     * 1.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            List<Section> sections = new ArrayList<>();
            if (!sendersOf(MediaStreamTrack.AUDIO_TRACK_KIND).isEmpty()) {
                sections.add(new Section("m=audio 9 UDP/TLS/RTP/SAVPF 111", "0", "a=rtpmap:111 opus/48000/2"));
            }
            if (!sendersOf(MediaStreamTrack.VIDEO_TRACK_KIND).isEmpty()) {
                sections.add(new Section("m=video 9 UDP/TLS/RTP/SAVPF 96 102", String.valueOf(sections.size()),
                        "a=rtpmap:96 VP8/90000", "a=rtpmap:102 H264/90000"));
            }
            sdp = write(sections);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /**
     * The answer echoes the offer's sections, but direction and msid lines come from local
     * senders.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        synchronized (this) {
            if (remoteDescription != null && remoteDescription.type == SessionDescription.Type.OFFER) {
                sdp = write(parse(remoteDescription.description));
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateAnswer failed: no remote offer is set.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    /**
     * Only stores the description and reports success at once; the library checks it, changes
     * signaling state and starts ICE gathering.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            localDescription = sdp;
        }
        sdpObserver.onSetSuccess();
    }

    /**
     * Only onAddStream is called, synchronously, and never onAddTrack or onSignalingChange as in
     * the library. A stream id is announced once per connection, so a track that later joins a
     * known stream is not reported; msid "-" and unknown kinds are skipped.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        synchronized (this) {
            remoteDescription = sdp;
            for (Section section : parse(sdp.description)) {
                for (String[] msid : section.msids) {
                    MediaStreamTrack track = remoteTrack(section.kind, msid[1]);
                    if (track == null || msid[0].equals("-") || announcedStreamIds.contains(msid[0])) {
                        continue;
                    }
                    MediaStream stream = streams.computeIfAbsent(msid[0], MediaStream::new);
                    if (track instanceof AudioTrack && !stream.audioTracks.contains(track)) {
                        stream.audioTracks.add((AudioTrack) track);
                    } else if (track instanceof VideoTrack && !stream.videoTracks.contains(track)) {
                        stream.videoTracks.add((VideoTrack) track);
                    }
                }
            }
            announcedStreamIds.addAll(streams.keySet());
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Always true and ignores the candidate; the library reports whether it was added.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return true;
    }

    /**
     * Ignores the track argument and gives only empty "track" reports, one per sender and
     * receiver.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        synchronized (this) {
            for (RtpSender sender : senders) {
                reports.add(new StatsReport(sender.track().id(), "track", now));
            }
            for (RtpTransceiver transceiver : transceivers) {
                reports.add(new StatsReport(transceiver.getReceiver().track().id(), "track", now));
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /**
     * Ignores init and never ties the channel to the connection or triggers renegotiation.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(label);
    }

    /**
     * Only sets a flag; no log is written to the descriptor.
     */
    public synchronized boolean startRtcEventLog(int fileDescriptor, int maxSizeBytes) {
        rtcEventLogging = true;
        return true;
    }

    public synchronized void stopRtcEventLog() {
        rtcEventLogging = false;
    }

    public synchronized boolean isRtcEventLogging() {
        return rtcEventLogging;
    }

    /**
     * Only ends the tracks; the library's dispose also closes the connection and frees native
     * objects.
     */
    public synchronized void dispose() {
        rtcEventLogging = false;
        for (RtpSender sender : senders) {
            sender.track().dispose();
        }
        for (RtpTransceiver transceiver : transceivers) {
            transceiver.getReceiver().track().dispose();
        }
    }

    private List<RtpSender> sendersOf(String kind) {
        List<RtpSender> result = new ArrayList<>();
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                result.add(sender);
            }
        }
        return result;
    }

    // Finds the receiver track with this id, or makes one (with its transceiver) for a known kind.
    private MediaStreamTrack remoteTrack(String kind, String id) {
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track.id().equals(id) && track.kind().equals(kind)) {
                return track;
            }
        }
        MediaStreamTrack track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? new AudioTrack(id)
                : MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack(id) : null;
        if (track != null) {
            transceivers.add(new RtpTransceiver(new RtpReceiver(track)));
        }
        return track;
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section section : sections) {
            List<RtpSender> sending = sendersOf(section.kind);
            sdp.append(section.mLine).append("\r\n");
            sdp.append("a=mid:").append(section.mid).append("\r\n");
            sdp.append(sending.isEmpty() ? "a=recvonly" : "a=sendrecv").append("\r\n");
            for (RtpSender sender : sending) {
                List<String> streamIds = sender.streamIds.isEmpty() ? List.of("-") : sender.streamIds;
                for (String streamId : streamIds) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(sender.track().id()).append("\r\n");
                }
            }
            for (String rtpmap : section.rtpmaps) {
                sdp.append(rtpmap).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section(line, String.valueOf(sections.size()));
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.startsWith("a=rtpmap:")) {
                current.rtpmaps.add(line);
            } else if (line.startsWith("a=msid:")) {
                String[] msid = line.substring(7).trim().split(" ");
                if (msid.length >= 2) {
                    current.msids.add(msid);
                }
            }
        }
        return sections;
    }
}
