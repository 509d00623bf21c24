package app.rtc.core.peer.config;

import android.util.Size;

/**
 * Settings read by PeerFactoryHelper and Peer, in the groups they are read from. Every switch is
 * off by default.
 */
public class RtcConfig {

    public static class InstanceHolder {
        /**
         * The holder class loads on the first getInstance, so the one instance is made lazily and
         * only once.
         */
        private static final RtcConfig instance = new RtcConfig();

        private InstanceHolder() {}

        public static RtcConfig getInstance() {
            return instance;
        }
    }

    public static RtcConfig getInstance() {
        return InstanceHolder.getInstance();
    }

    public static class Media {
        public boolean flexFec;
        // The payload types of this codec go first on a video call's m=video line.
        public String codec = "VP8";
        public boolean hardwareCodec;
        public int fps = 30;

        /**
         * Always 1280x720; no field changes it.
         */
        public Size getVideoSize() {
            return new Size(1280, 720);
        }
    }

    public static class Debug {
        public boolean disableAgc;
    }

    public static class Tracing {
        public boolean enabled;
    }

    public static class Video {
        // 0 means no limit.
        public int maxBitrateKbps;
    }

    public static class Audio {
        public boolean aecDumpEnabled;
    }

    public static class Switch {
        public boolean enabled;
    }

    /**
     * The groups are final, but their fields can be changed, and every reader of the one instance
     * sees the change.
     */
    public final Media media = new Media();
    public final Debug debug = new Debug();
    public final Tracing tracing = new Tracing();
    public final Video video = new Video();
    public final Audio audio = new Audio();
    /**
     * dataChannel and eventLog share the Switch type but are separate objects.
     */
    public final Switch dataChannel = new Switch();
    public final Switch eventLog = new Switch();
}
