package libXray;

/**
 * Protects Xray's outgoing sockets from being routed back into the VPN.
 */
public interface DialerController {
    public boolean protectFd(long fd);
}
