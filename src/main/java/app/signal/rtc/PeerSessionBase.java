package app.signal.rtc;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.utils.LoggerUtils;

import java.util.HashSet;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;

/**
 * Base session; the static set tracks live sessions so that the shared factory is destroyed only
 * when the last one is released.
 */
public abstract class PeerSessionBase {
    private static final HashSet<PeerSessionBase> instances = new HashSet<>();

    /**
     * Registration happens in the constructor, so every instance must later call release or the
     * factory is never destroyed.
     */
    public PeerSessionBase() {
        LoggerUtils.e("aaaa", "------------------------1111: " + this + ":" + instances.size());
        instances.add(this);
    }

    /**
     * 本地视频准备就绪
     *
     * @param peer   Peer
     * @param helper PeerFactoryHelper
     */
    public abstract void onLocalReady(Peer peer, PeerFactoryHelper helper);

    /**
     * 远端视频准备就绪
     *
     * @param peer        Peer
     * @param mediaStream MediaStream
     */
    public abstract void onRemoteStream(Peer peer, MediaStream mediaStream);

    /**
     * 本地生成offer类型的sdp后触发
     *
     * @param peer        Peer
     * @param description sdp
     */
    public abstract void onProducerSdp(Peer peer, String description);

    /**
     * 本地生成answer类型的sdp后触发
     *
     * @param peer        Peer
     * @param description sdp
     */
    public abstract void onConsumerSdp(Peer peer, String description);

    /**
     * 获取到的candidate后触发（Trickle ICE）
     *
     * @param peer         Peer
     * @param iceCandidate IceCandidate
     */
    public void onIceCandidate(Peer peer, IceCandidate iceCandidate) {

    }


    /**
     * Removing an instance not in the set has no effect, but the size check still runs and can
     * destroy the factory when the set is empty.
     */
    public void release() {
        instances.remove(this);
        LoggerUtils.e("aaaa", "------------------------: " + this + ":" + instances.size());
        if (instances.size() == 0) {
            PeerFactoryHelper.instance().destroy();
        }
    }
}
