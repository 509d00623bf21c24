/*
 * Door-call callbacks: peer media events plus a hang-up with client id, code and message.
 */
package app.signal.door;

import app.signal.rtc.PeerCallback;

public interface DoorCallListener extends PeerCallback {

    // 通话挂断
    void onHangUp(String clientId, int code, String msg);
}
