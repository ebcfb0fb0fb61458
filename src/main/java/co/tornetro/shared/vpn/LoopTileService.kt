package co.tornetro.shared.vpn

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.content.ContextCompat
import co.tornetro.shared.R

/**
 * Quick Settings tile for quick connect/disconnect of TheLoop VPN on Android.
 */
class LoopTileService : TileService() {

    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "LoopTileService"
        // Deep link that opens the app to connect.
        const val CONNECT_URI = "theloop://connect"
        // Latest known connection state, mirrored from the VPN activity broadcasts.
        @Volatile
        private var lastStatus: VPNConnectionStatus = VPNConnectionStatus.NotConnected
        // How long to wait for a reply to the status request before assuming
        // the VPN isn't running and showing the tile as off.
        private const val PING_TIMEOUT_MS = 1500L
    }

    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Fallback that marks the tile off. Any status broadcast cancels it before it runs; otherwise
     * it fires PING_TIMEOUT_MS after the request.
     */
    private val pingTimeout = Runnable {
        lastStatus = VPNConnectionStatus.NotConnected
        updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        // The receiver is registered before the request is sent, so a fast reply is not missed.
        registerStatusReceiver()
        // Actively ask for the current state instead of assuming lastStatus
        // is still accurate.
        handler.removeCallbacks(pingTimeout)
        VPNManager.sendMsgToService(this, VPNManager.MSG_REGISTER_CLIENT)
        // The timer is armed after the request and is cancelled by whichever status broadcast
        // arrives first.
        handler.postDelayed(pingTimeout, PING_TIMEOUT_MS)
        // Draws the cached lastStatus right away. The reply or the timeout corrects it later.
        updateTile()
    }

    override fun onStopListening() {
        // Cancelled so the fallback cannot touch the tile after listening stops.
        handler.removeCallbacks(pingTimeout)
        unregisterStatusReceiver()
        super.onStopListening()
    }

    override fun onDestroy() {
        handler.removeCallbacks(pingTimeout)
        unregisterStatusReceiver()
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        when (lastStatus) {
            VPNConnectionStatus.Connected, VPNConnectionStatus.Connecting -> {
                VPNManager.stopVpnServiceFromTile(this)
                // Shown as off immediately, without waiting for a broadcast to confirm the stop.
                lastStatus = VPNConnectionStatus.NotConnected
                updateTile()
            }

            VPNConnectionStatus.NotConnected -> {
                // Fast path: VPN consent is still valid and the tile connect
                // window is open, so start the service directly without
                // opening the app.
                if (
                    VpnService.prepare(this) == null &&
                    TileConnectWindow.isOpen(this) &&
                    startHeadlessConnect()
                ) {
                    // Reached only when consent is held, the window is open and the service start
                    // did not throw. && short-circuits, so the service starts only after both
                    // checks pass. If the start fails, the code falls through to opening the app.
                    lastStatus = VPNConnectionStatus.Connecting
                    updateTile()
                    return
                }
                // Opening an activity while locked requires an unlock first.
                if (isLocked) {
                    // The launch is deferred until the user unlocks.
                    unlockAndRun { launchAppToConnect() }
                } else {
                    launchAppToConnect()
                }
            }
        }
    }

    /** Starts LoopVpnService directly, without opening the app. */
    private fun startHeadlessConnect(): Boolean {
        val intent = Intent(this, LoopVpnService::class.java).also {
            it.action = LoopVpnService.ACTION_CONNECT
            it.putExtra(LoopVpnService.EXTRA_USER_INITIATED, true)
        }
        return try {
            // Any exception here makes onClick fall back to opening the app.
            ContextCompat.startForegroundService(this, intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start headless connect from tile", e)
            false
        }
    }

    private fun launchAppToConnect() {
        // A fresh nonce per tap makes the URI unique per click.
        val deepLink = Uri.parse(CONNECT_URI).buildUpon()
            .appendQueryParameter("n", SystemClock.elapsedRealtime().toString())
            .build()

        // setPackage pins the resolution to this app.
        val intent = Intent(Intent.ACTION_VIEW, deepLink).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 this call takes a PendingIntent. The unique URI keeps each tap's
                // PendingIntent distinct even though request code 0 is reused.
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch app from tile", e)
        }
    }

    private fun updateTile() {
        // Null while the tile is not bound, so the update is skipped.
        val tile = qsTile ?: return
        tile.state = when (lastStatus) {
            VPNConnectionStatus.Connected,
            VPNConnectionStatus.Connecting -> Tile.STATE_ACTIVE
            VPNConnectionStatus.NotConnected -> Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29. Null clears the text in every state but
        // Connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when (lastStatus) {
                VPNConnectionStatus.Connecting -> getString(R.string.qs_tile_connecting)
                else -> null
            }
        }
        tile.updateTile()
    }

    private fun registerStatusReceiver() {
        // Guards against a second registration on repeated onStartListening.
        if (statusReceiver != null) return
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != VPNManager.ACTION_ACTIVITY) return
                // Unlisted codes, including the default 0 for a missing extra, return early. They
                // leave lastStatus and the pending timeout untouched.
                lastStatus = when (intent.getIntExtra(VPNManager.EXTRA_KEY, 0)) {
                    VPNManager.MSG_STATE_RUNNING, VPNManager.MSG_STATE_START_SUCCESS -> VPNConnectionStatus.Connected
                    VPNManager.MSG_STATE_NOT_RUNNING, VPNManager.MSG_STATE_START_FAILURE, VPNManager.MSG_STATE_STOP_SUCCESS -> VPNConnectionStatus.NotConnected
                    VPNManager.MSG_STATE_CONNECTING -> VPNConnectionStatus.Connecting
                    else -> return
                }
                // Whatever arrived — a reply to our own request or an organic
                // state change — settled the question; stop the default-off
                // fallback from clobbering it.
                handler.removeCallbacks(pingTimeout)
                updateTile()
            }
        }
        val filter = IntentFilter(VPNManager.ACTION_ACTIVITY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The broadcast is same-app traffic; keep the receiver unexported.
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }
    }

    private fun unregisterStatusReceiver() {
        try {
            // unregisterReceiver throws if the receiver is not registered.
            statusReceiver?.let { unregisterReceiver(it) }
        } catch (_: Throwable) {
            // Ignore if not registered
        } finally {
            // Cleared in every case, so the next registerStatusReceiver registers again.
            statusReceiver = null
        }
    }
}
