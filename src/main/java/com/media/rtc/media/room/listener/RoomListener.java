/*
 * Callback that receives each RoomState a room call reports.
 */
package com.media.rtc.media.room.listener;

import com.media.rtc.media.room.listener.state.RoomState;

public interface RoomListener {
    void onRoomListener(RoomState state);
}
