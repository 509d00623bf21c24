package com.media.rtc.webrtc.utils;

import android.os.ParcelFileDescriptor;

import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;

import org.webrtc.PeerConnection;

/**
 * Writes a connection's RTC event log to a file, at most OUTPUT_FILE_MAX_BYTES long.
 */
public class RtcEventLog {
    private static final String TAG = "RtcEventLog";
    /**
     * Passed to startRtcEventLog as the cap on the log's size: 10,000,000 bytes, about 10 MB.
     */
    private static final int OUTPUT_FILE_MAX_BYTES = 10_000_000;

    private final PeerConnection peerConnection;

    public RtcEventLog(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void start(File outputFile) {
        try {
            // MODE_TRUNCATE empties an existing file, so each start overwrites the previous log.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(outputFile,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
            // detachFd hands the descriptor to the log, which closes it when it stops.
            if (!peerConnection.startRtcEventLog(fileDescriptor.detachFd(), OUTPUT_FILE_MAX_BYTES)) {
                // The failure is only logged; start returns nothing, so the caller is not told.
                LoggerUtils.e(TAG, "Failed to start RTC event log.");
            }
        } catch (IOException e) {
            // The file could not be opened: no log is started and the exception is not rethrown.
            LoggerUtils.e(TAG, "Failed to create a new file", e);
        }
    }

    public void stop() {
        peerConnection.stopRtcEventLog();
    }
}
