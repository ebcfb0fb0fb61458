package libXray;

/**
 * Receives the carrier engine's log lines.
 */
public interface BlackoutLogCallback {
    public void onLog(String line);
}
