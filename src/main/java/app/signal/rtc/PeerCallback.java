/*
 * Receives peer media events: local tracks ready along with their factory helper, and an arriving
 * remote stream.
 */
package app.signal.rtc;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

public interface PeerCallback {
    // 本地准备就绪
    void onLocalCallback(Peer peer, PeerFactoryHelper helper);

    // 接收到远端视频流
    void onRemoteCallback(Peer peer, MediaStream stream);
}
