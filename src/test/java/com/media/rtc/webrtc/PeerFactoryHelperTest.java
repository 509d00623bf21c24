/*
 * Checks under Robolectric that PeerFactoryHelper's controls act on the media of a
 * DoorCallSession, and that SDPUtils reorders codecs. setUp runs Calls.server and then builds a
 * session whose listener adds each peer from the local and remote callbacks to peers. Each test
 * waits on that list before it looks at the helper or the peer. Control calls are followed by
 * drainExecutor before their effects are asserted. The tests cover, in order, the local camera,
 * microphone, speaker and release; the remote tracks of a peer made from a consume result; and the
 * codec order in an offer.
 */
package com.media.rtc.webrtc;

import static app.testing.Calls.LOCAL;
import static app.testing.Calls.OFFER;
import static app.testing.Calls.drainExecutor;
import static app.testing.Calls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import app.rtc.core.peer.config.RtcConfig;
import app.signal.door.DoorCallListener;
import app.signal.door.DoorCallSession;
import app.testing.Calls;

import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.utils.SDPUtils;
import com.web.socket.message.MessageConstant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera1Capturer;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class PeerFactoryHelperTest {
    /**
     * A copy-on-write list lets waitFor poll its size while the session's callbacks add peers to
     * it.
     */
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private DoorCallSession session;

    @Before
    public void setUp() throws Exception {
        Calls.server();
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "m-call", LOCAL, new String[0],
                new DoorCallListener() {
                    @Override
                    public void onHangUp(String clientId, int code, String msg) {
                    }

                    @Override
                    public void onLocalCallback(Peer peer, PeerFactoryHelper helper) {
                        // Both callbacks add to the same list, so peers.size() counts local and
                        // remote peers alike, and each test waits for exactly one.
                        peers.add(peer);
                    }

                    @Override
                    public void onRemoteCallback(Peer peer, MediaStream stream) {
                        peers.add(peer);
                    }
                });
    }

    @After
    public void tearDown() {
        // The session is null when a test has already released it itself, as the first test does,
        // so release does not run twice.
        if (session != null) {
            session.release();
        }
    }

    @Test
    public void localMediaFollowsTheControls() throws Exception {
        session.startLocalCall(true);
        waitFor(() -> peers.size() == 1);
        PeerFactoryHelper helper = PeerFactoryHelper.instance();
        LocalMedia media = helper.localMedia;
        // The cast relies on the helper building a Camera1Capturer, and the 1280 width checks the
        // size its first startCapture asked for.
        Camera1Capturer capturer = (Camera1Capturer) media.videoCapturer;
        assertTrue(capturer.isCapturing());
        assertEquals(1280, capturer.getWidth());
        String firstCamera = capturer.getDeviceName();

        // These effects are only asserted after drainExecutor, so each control call may take
        // effect on the executor rather than at once.
        helper.microphoneMute(false);
        helper.videoEnabled(false);
        helper.speakerphone(true);
        helper.stopVideoSource();
        // The camera is switched while capture is stopped, and the device name must still change
        // from the first camera.
        helper.switchCamera();
        drainExecutor();
        assertFalse(helper.isMicrophoneMute());
        assertFalse(helper.isVideoEnabled());
        assertTrue(helper.isSpeakerphone());
        // The speakerphone flag must also reach the AudioManager of the Robolectric application,
        // not only the helper's own state.
        assertTrue(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertFalse(capturer.isCapturing());
        assertFalse(firstCamera.equals(capturer.getDeviceName()));

        helper.microphoneMute(true);
        helper.videoEnabled(true);
        helper.startVideoSource();
        drainExecutor();
        assertTrue(media.localAudioTrack.enabled());
        assertTrue(media.localVideoTrack.enabled());
        assertTrue(capturer.isCapturing());

        // Releasing the session must clear the helper's local media and end the video track taken
        // before release. Setting session to null then keeps tearDown from releasing it again.
        session.release();
        session = null;
        assertNull(helper.localMedia);
        assertEquals(MediaStreamTrack.State.ENDED, media.localVideoTrack.state());
    }

    @Test
    public void remoteTracksFollowTheirControls() throws Exception {
        DoorModel offer = new DoorModel();
        offer.code = MessageConstant.RETURN_CPDE_SUCCESS;
        offer.clientId = "bob";
        offer.data = OFFER;
        // A successful consume result from client bob that carries the OFFER SDP is expected to
        // make exactly one peer through the listener.
        session.onConsumeResult(offer);
        waitFor(() -> peers.size() == 1);
        Peer peer = peers.get(0);
        // Remote peers share the helper's single EglBase rather than making their own.
        assertSame(PeerFactoryHelper.instance().eglBase, peer.getEglBase());
        // Each remote switch must change only its own track. Audio off leaves video on, and later
        // video off with audio back on leaves each as set.
        peer.setRemoteAudioEnabled(false);
        drainExecutor();
        assertFalse(peer.getRemoteAudioTrack().enabled());
        assertTrue(peer.getRemoteVideoTrack().enabled());
        peer.setRemoteVideoEnabled(false);
        peer.setRemoteAudioEnabled(true);
        drainExecutor();
        assertFalse(peer.getRemoteVideoTrack().enabled());
        assertTrue(peer.getRemoteAudioTrack().enabled());
    }

    @Test
    public void configuredCodecGoesFirstOnVideoCallsOnly() {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, OFFER);
        // RtcConfig is a shared instance, so the codec set here is put back to VP8 in finally,
        // even if an assert fails, before later tests run.
        RtcConfig.getInstance().media.codec = "H264";
        try {
            String video = SDPUtils.getLocalSessionDescription(offer, true).description;
            // With video, the m=video payload list 96 102 becomes 102 96 and nothing else in the
            // SDP changes. With false, the offer comes back exactly as given.
            assertTrue(video.contains("m=video 9 UDP/TLS/RTP/SAVPF 102 96\r\n"));
            assertEquals(OFFER.replace("SAVPF 96 102", "SAVPF 102 96"), video);
            assertEquals(OFFER, SDPUtils.getLocalSessionDescription(offer, false).description);
        } finally {
            RtcConfig.getInstance().media.codec = "VP8";
        }
    }
}
