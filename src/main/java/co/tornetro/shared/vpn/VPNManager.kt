/*
 * Singleton that starts and stops the VPN service and publishes its connection status. Starting
 * first runs the config JSON through XrayConfigFixer. It then either asks the system for VPN
 * permission, saving the processed config as pending, or starts LoopVpnService in the foreground
 * with the config as an Intent extra. After a permission request, onVpnPermissionGranted or
 * onVpnPermissionDenied must be called to use or clear the pending config. Stop requests travel as
 * package-scoped broadcasts with integer codes, and all state lives in this one process-wide
 * object.
 */
package co.tornetro.shared.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import co.tornetro.shared.xray.XrayConfigFixer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * VPN Service Manager
 *
 * Handles:
 * - VPN status monitoring
 * - Config processing via XrayConfigFixer
 * - Passing config to LoopVpnService via Intent
 */
object VPNManager {
    private const val TAG = "VPNManager"

    /**
     * Integer codes carried in the EXTRA_KEY extra; receivers compare against these exact numbers,
     * so a changed value must change on both sides.
     */
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_UNREGISTER_CLIENT = 2
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_STOP_KEEP_CONFIG = 5
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_STATE_CONNECTING = 13
    const val ACTION_SERVICE = "co.tornetro.shared.vpn.action.SERVICE"
    const val ACTION_ACTIVITY = "co.tornetro.shared.vpn.action.ACTIVITY"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"

    /**
     * Starts as NotConnected; readers of status and statusFlow see the same single value.
     */
    private val _statusFlow = MutableStateFlow<VPNConnectionStatus>(VPNConnectionStatus.NotConnected)
    val statusFlow: StateFlow<VPNConnectionStatus> = _statusFlow.asStateFlow()

    /**
     * With no replay, a denial emitted while nothing collects is dropped; the one-slot buffer lets
     * tryEmit succeed without suspending when a collector is slow.
     */
    private val _permissionDenied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val permissionDenied: SharedFlow<Unit> = _permissionDenied.asSharedFlow()

    /**
     * Null until initialize is called; while null, start cannot show the permission dialog.
     */
    private var vpnPermissionLauncher: ActivityResultLauncher<Intent>? = null
    private var serverAddress: String? = null
    /**
     * Always holds already-processed data, set by start or setPendingConfig and cleared by the
     * grant or deny callbacks.
     */
    private var pendingConfig: VPNManagerData? = null
    private var pendingForceEnter: Boolean = false

    var statsProvider: StatsProvider? = null

    val status: VPNConnectionStatus
        get() = _statusFlow.value

    /**
     * Initialize with launcher for VPN permission request and server address.
     */
    fun initialize(
        launcher: ActivityResultLauncher<Intent>?,
        serverAddress: String
    ) {
        this.vpnPermissionLauncher = launcher
        this.serverAddress = serverAddress
    }

    /**
     * Set pending config directly.
     * After permission is granted, onVpnPermissionGranted will use this config.
     */
    fun setPendingConfig(config: VPNManagerData, forceEnter: Boolean = false) {
        // On failure the previous pending config and flag are left unchanged.
        val processed = convertToVPNManagerData(config)
        if (processed != null) {
            pendingConfig = processed
            pendingForceEnter = forceEnter
        } else {
            Log.e(TAG, "Failed to set pending config - processing failed")
        }
    }

    fun updateStatus(newStatus: VPNConnectionStatus) {
        if (_statusFlow.value != newStatus) {
            _statusFlow.value = newStatus
        }
    }

    /**
     * Send message to the VPN service via broadcast.
     */
    fun sendMsgToService(context: Context, what: Int, content: String = "") {
        sendMsg(context, ACTION_SERVICE, what, content)
    }

    /**
     * Send message to client (Activity/UI) via broadcast.
     */
    fun sendMsgToActivity(context: Context, what: Int, content: String = "") {
        sendMsg(context, ACTION_ACTIVITY, what, content)
    }

    private fun sendMsg(context: Context, action: String, what: Int, content: String) {
        try {
            val intent = Intent(action)
            // Restricting the package keeps the broadcast inside this app.
            intent.setPackage(context.packageName)
            intent.putExtra(EXTRA_KEY, what)
            intent.putExtra(EXTRA_CONTENT, content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            // Errors are only logged; callers get no signal that the message was not sent.
            Log.e(TAG, "Failed to send VPN message(action=$action, what=$what)", e)
        }
    }

    /**
     * Process config via XrayConfigFixer.
     * Returns null if processing fails.
     */
    private fun convertToVPNManagerData(data: VPNManagerData): VPNManagerData? {
        return try {
            val processedJson = XrayConfigFixer.processConfig(data.configJson)

            // Only configJson is replaced; every other field is carried over by the data-class
            // copy.
            data.copy(
                configJson = processedJson
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process config: ${e.message}", e)
            // Any exception from processing, not just bad JSON, turns into null, and both callers
            // then abort.
            null
        }
    }

    /**
     * Start VPN connection, requesting VPN permission first if needed.
     */
    fun start(context: Context, data: VPNManagerData, forceEnter: Boolean = false) {
        val processedData = convertToVPNManagerData(data)
        if (processedData == null) {
            Log.e(TAG, "Failed to convert VPNManagerData - config processing failed")
            return
        }

        // prepare returns null when the app already holds VPN consent, so the service can start
        // right away.
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent != null) {
            // Save config for after permission granted
            pendingConfig = processedData
            pendingForceEnter = forceEnter
            // If no launcher was set, nothing is shown and the config stays pending until a grant
            // or deny callback runs.
            vpnPermissionLauncher?.launch(prepareIntent)
            return
        }

        intentStart(context, processedData, forceEnter)
    }

    /**
     * Continue VPN connection after permission granted.
     */
    fun onVpnPermissionGranted(context: Context) {
        // With no pending config this does nothing, so a repeated grant callback cannot start the
        // service twice.
        pendingConfig?.let { config ->
            intentStart(context, config, pendingForceEnter)
            pendingConfig = null
            pendingForceEnter = false
        }
    }

    /**
     * Reset state when VPN permission is denied.
     */
    fun onVpnPermissionDenied(notify: Boolean = true) {
        Log.w(TAG, "VPN permission not granted")
        pendingConfig = null
        pendingForceEnter = false
        if (notify) {
            // The result of tryEmit is ignored, so a full buffer silently loses the event.
            _permissionDenied.tryEmit(Unit)
        }
    }

    private fun intentStart(context: Context, data: VPNManagerData, forceEnter: Boolean = false) {
        val intent = Intent(context, LoopVpnService::class.java)
        intent.putExtra("data", data)
        intent.action = LoopVpnService.ACTION_CONNECT
        // Every start made here is flagged as user-initiated, including starts resumed after the
        // permission grant.
        intent.putExtra(LoopVpnService.EXTRA_USER_INITIATED, true)
        intent.putExtra(LoopVpnService.EXTRA_FORCE_ENTER, forceEnter)

        // On Android 8 and later the service must call startForeground soon after this or the
        // system stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopVpnService(context: Context) {
        // Stopping is requested by broadcast, so it only takes effect if the running service has a
        // receiver registered for ACTION_SERVICE.
        sendMsgToService(context, MSG_STATE_STOP)
    }

    /**
     * Stop VPN from quick settings tile - keeps config.
     */
    fun stopVpnServiceFromTile(context: Context) {
        sendMsgToService(context, MSG_STATE_STOP_KEEP_CONFIG)
    }
}
