/*
 * On a video call, rewrites an SDP so that the payload types whose rtpmap names the configured
 * codec come first on the first m=video line. Every other line is left as it was.
 * getLocalSessionDescription decides whether to rewrite and keeps the description's type.
 * preferCodec scans the lines once to find the first video section and collect its matching
 * payload types, then rebuilds only that m= line.
 */
package com.media.rtc.webrtc.utils;

import app.rtc.core.peer.config.RtcConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.SessionDescription;

public class SDPUtils {

    /**
     * A new description of the same type; on a video call the m=video line lists the payload
     * types of the configured codec first.
     */
    public static SessionDescription getLocalSessionDescription(SessionDescription description, boolean videoCall) {
        String sdp = description.description;
        if (videoCall) {
            sdp = preferCodec(sdp, RtcConfig.getInstance().media.codec);
        }
        return new SessionDescription(description.type, sdp);
    }

    /**
     * Example: with codec H264, the line "m=video 9 UDP/TLS/RTP/SAVPF 96 102" and "a=rtpmap:102
     * H264/90000" in that section, the line becomes "m=video 9 UDP/TLS/RTP/SAVPF 102 96".
     */
    private static String preferCodec(String sdp, String codec) {
        String[] lines = sdp.split("\r\n");
        // Pattern.quote matches the codec name literally and case-sensitively, and the trailing
        // group needs at least one "/number", such as "/90000" or "/48000/2".
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$");
        List<String> preferred = new ArrayList<>();
        int videoLine = -1;
        boolean inVideo = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                // Only the first m=video section counts: once videoLine is set, every later m=
                // line, video or not, turns inVideo off.
                inVideo = videoLine < 0 && lines[i].startsWith("m=video ");
                if (inVideo) {
                    videoLine = i;
                }
            }
            Matcher matcher = rtpmap.matcher(lines[i]);
            if (inVideo && matcher.matches()) {
                preferred.add(matcher.group(1));
            }
        }
        // With no video section or no matching codec, the input is returned untouched, without the
        // trailing CRLF added below.
        if (videoLine < 0 || preferred.isEmpty()) {
            return sdp;
        }
        // m=video <port> <proto> <payload types...>
        String[] parts = lines[videoLine].split(" ");
        List<String> reordered = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            reordered.add(parts[i]);
        }
        reordered.addAll(preferred);
        for (int i = 3; i < parts.length; i++) {
            // The preferred types were already added, so they are skipped here; each appears once
            // and the rest keep their order.
            if (!preferred.contains(parts[i])) {
                reordered.add(parts[i]);
            }
        }
        lines[videoLine] = String.join(" ", reordered);
        // Splitting removed the CRLF endings, so they are joined back in, and the result always
        // ends with CRLF.
        return String.join("\r\n", lines) + "\r\n";
    }
}
