package app.rtc.core.media.room;

import app.signal.rtc.PeerCallback;

/**
 * Adds the end of the local client's stay in the room to the peer callbacks.
 */
public interface RoomCallback extends PeerCallback {

    // 离开房间
    void onLeave(String clientId, int code, String data);
}
