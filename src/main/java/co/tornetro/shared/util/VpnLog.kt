package co.tornetro.shared.util

import android.util.Log

/**
 * Verbose logging of the VPN side. Callers check [ENABLED] before they build a message.
 */
object VpnLog {
    private const val TAG = "LoopVpn"

    const val ENABLED = true

    fun d(tag: String, msg: String) {
        if (ENABLED) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (ENABLED) Log.i(tag, msg)
    }

    fun v(msg: String) {
        if (ENABLED) Log.v(TAG, msg)
    }
}
