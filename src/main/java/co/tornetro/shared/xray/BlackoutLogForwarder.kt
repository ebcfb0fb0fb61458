package co.tornetro.shared.xray

import co.tornetro.shared.util.VpnLog
import libXray.BlackoutLogCallback

/**
 * Hands the carrier engine's log lines to the log.
 */
class BlackoutLogForwarder : BlackoutLogCallback {
    override fun onLog(line: String) {
        VpnLog.i("BlackoutEngine", line)
    }
}
