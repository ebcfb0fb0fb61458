package libXray;

import go.Seq;

/**
 * Native bindings to Xray-core.
 */
public abstract class LibXray {
    /**
     * Builds a matcher cache from a geosite file.
     */
    public static native String buildMphCache(String geositePath);

    /**
     * Takes share links as base64 text; convertXrayJsonToShareLinks does the reverse conversion.
     */
    public static native String convertShareLinksToXrayJson(String base64Text);

    public static native String convertXrayJsonToShareLinks(String xrayJson);

    /**
     * Counts the entries of the given geo data file.
     */
    public static native String countGeoData(String datPath);

    /**
     * Gets the given number of free ports.
     */
    public static native String getFreePorts(long count);

    /**
     * check Xray is running or not
     */
    public static native boolean getXrayState();

    /**
     * Initializes global DNS settings.
     */
    public static native void initDns(DialerController controller, String json);

    /**
     * Returns a Go-created engine wrapped as a BlackoutEngine handle.
     */
    public static native BlackoutEngine newBlackoutEngine();

    /**
     * Creates a run request from a JSON config.
     */
    public static native String newXrayRunFromJSONRequest(String datDir, String mphCachePath, String configJSON) throws Exception;

    /**
     * Creates a run request from a config path.
     */
    public static native String newXrayRunRequest(String datDir, String mphCachePath, String configPath) throws Exception;

    /**
     * Pings a proxy.
     */
    public static native String ping(String pingParamsJSON);

    /**
     * Queries Xray stats.
     */
    public static native String queryStats(String queryStatsParamsJSON);

    /**
     * Reads geo files.
     */
    public static native String readGeoFiles(String geoPkg);

    /**
     * register a callback to protect sockets from VPN service connection leakage.
     */
    public static native void registerDialerController(DialerController dialerController);

    /**
     * register a controller to configure local binds
     */
    public static native void registerListenerController(DialerController listenerController);

    /**
     * reset DNS results' cache
     */
    public static native void resetDns();

    /**
     * Runs Xray with the given config.
     */
    public static native String runXray(String xrayConfigJSON);

    /**
     * Runs Xray with the given base64 encoded JSON config.
     */
    public static native String runXrayFromJSON(String xrayConfigBase64JSON);

    /**
     * Registers a callback that receives engine log lines.
     */
    public static native void setBlackoutLogCallback(BlackoutLogCallback cb);

    /**
     * Stores the TUN file descriptor for Xray's tun inbound.
     */
    public static native void setTunFd(int fd);

    /**
     * StopXray stops the Xray-core instance
     */
    public static native String stopXray();

    /**
     * Tests an Xray-core config.
     */
    public static native String testXray(String xrayConfigJSON);

    /**
     * Has an empty body on purpose. Calling it only triggers this class's static block, which
     * other bound classes rely on.
     */
    public static void touch() {}

    /**
     * xray's version
     */
    public static native String xrayVersion();

    /**
     * Not meant to be instantiated; all entry points are static.
     */
    private LibXray() {}

    /**
     * Called exactly once, from the static block below.
     */
    private static native void _init();

    /**
     * Go-side implementation of DialerController. Java only holds its refnum.
     */
    private static final class proxyDialerController implements Seq.Proxy, DialerController {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Tracking the refnum keeps the Go object alive until this proxy is collected.
         */
        proxyDialerController(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        /**
         * The descriptor is passed as a long here, while setTunFd takes an int.
         */
        @Override public native boolean protectFd(long fd);

    }

    /**
     * Go-side implementation of BlackoutLogCallback.
     */
    private static final class proxyBlackoutLogCallback implements Seq.Proxy, BlackoutLogCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyBlackoutLogCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onLog(String line);

    }
    static {
        // Seq must be initialized before _init, because _init is itself native and cannot be
        // linked until then.
        Seq.touch();
        _init();
    }
}
