package hev.htproxy;

/**
 * Binding of the native hev-socks5-tunnel, which moves the TUN's packets to the SOCKS5 proxy.
 */
public class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    /** Starts the tunnel with the config file at configPath on the TUN descriptor fd. */
    public static native void TProxyStartService(String configPath, int fd);

    public static native void TProxyStopService();

    /** Returns up packets, up bytes, down packets, down bytes. */
    public static native long[] TProxyGetStats();
}
