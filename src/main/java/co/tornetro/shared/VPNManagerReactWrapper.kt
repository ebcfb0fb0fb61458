/*
 * Exposes a VPN controller to React Native JavaScript as a native module: promise-based methods
 * start, stop and query the tunnel and request the system VPN permission, while device events push
 * status, stats and permission-denied notices to JS. For status, a broadcast receiver maps the
 * service's messages to a VPNConnectionStatus and hands it to VPNManager.updateStatus, while a
 * coroutine re-emits each value of VPNManager.statusFlow as a VPNStatusChanged event. Stats are
 * polled from persisted storage on a timer and emitted only when the counts change. Everything is
 * started from init and torn down in invalidate, which cancels the one main-thread coroutine scope
 * that also runs the report and persisted-stats readers.
 */
package co.tornetro.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat

import co.tornetro.shared.util.VpnExitReports
import co.tornetro.shared.util.VpnStopReports
import co.tornetro.shared.vpn.StatsProvider
import co.tornetro.shared.vpn.TileConnectWindow
import co.tornetro.shared.vpn.VPNConnectionStatus
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.VPNManagerData
import co.tornetro.shared.vpn.VPNStats

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@ReactModule(name = VPNManagerReactWrapper.NAME)
class VPNManagerReactWrapper(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Event names JS subscribes to through the device event emitter; getConstants exports the
     * status and stats names but not VPN_PERMISSION_DENIED_EVENT.
     */
    companion object {
        const val NAME = "VPNManagerReactWrapper"
        const val VPN_STATUS_EVENT = "VPNStatusChanged"
        const val VPN_STATS_EVENT = "VPNStatsChanged"
        const val VPN_PERMISSION_DENIED_EVENT = "VPNPermissionDenied"
    }

    /**
     * Guard flags so each start routine launches its coroutines once; isStatsListening is also the
     * stats loop's condition, so clearing it in invalidate ends the loop at its next check.
     */
    private var isListening = false
    private var isStatsListening = false
    /**
     * Runs the collectors and stats loop on the main thread; launches that pass Dispatchers.IO
     * switch off it, and invalidate cancels every job started here.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private var statusReceiverRegistered = false

    /**
     * Only ACTION_ACTIVITY intents count; a missing EXTRA_KEY reads as 0, and any key not listed
     * returns early so the status is left unchanged. For example MSG_STATE_START_FAILURE and
     * MSG_STATE_STOP_SUCCESS both map to NotConnected.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == VPNManager.ACTION_ACTIVITY) {
                val key = intent.getIntExtra(VPNManager.EXTRA_KEY, 0)
                val status = when (key) {
                    VPNManager.MSG_STATE_START_SUCCESS,
                    VPNManager.MSG_STATE_RUNNING -> VPNConnectionStatus.Connected
                    VPNManager.MSG_STATE_NOT_RUNNING,
                    VPNManager.MSG_STATE_START_FAILURE,
                    VPNManager.MSG_STATE_STOP_SUCCESS -> VPNConnectionStatus.NotConnected
                    VPNManager.MSG_STATE_CONNECTING -> VPNConnectionStatus.Connecting
                    else -> return
                }
                VPNManager.updateStatus(status)
            }
        }
    }

    override fun getName(): String = NAME

    /**
     * Runs at construction, so broadcasts are caught and events flow from the moment the module
     * exists, without any JS call.
     */
    init {
        registerStatusReceiver()
        startStatusListener()
        startStatsListener()
    }

    private fun registerStatusReceiver() {
        if (!statusReceiverRegistered) {
            val intentFilter = IntentFilter(VPNManager.ACTION_ACTIVITY)
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver; before
            // Android 13 ContextCompat guards it with the app's signature permission instead.
            ContextCompat.registerReceiver(
                reactApplicationContext,
                statusReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            statusReceiverRegistered = true
        }
    }

    private fun startStatusListener() {
        if (isListening) return

        isListening = true
        // Each status value is sent as its enum name, matching the STATUS_* constants from
        // getConstants.
        coroutineScope.launch {
            VPNManager.statusFlow.collectLatest { status ->
                sendEvent(VPN_STATUS_EVENT, status.name)
            }
        }

        coroutineScope.launch {
            // Every emission becomes one VPNPermissionDenied event with a null payload.
            VPNManager.permissionDenied.collect {
                sendEvent(VPN_PERMISSION_DENIED_EVENT, null)
            }
        }
    }

    private fun startStatsListener() {
        if (isStatsListening) return

        isStatsListening = true
        coroutineScope.launch {
            // Only packet and byte counts are copied into the comparison object, so a change to
            // the stored date or memory alone emits nothing. With no stored stats on the first
            // pass, null equals the initial null and no event is sent.
            var lastStats: StatsProvider.Stats? = null
            while (isStatsListening) {
                try {
                    val persistedStats = VPNStats.getInstance(reactApplicationContext).readStats()
                    val currentStats = persistedStats?.let { s ->
                        StatsProvider.Stats(
                            up = StatsProvider.Stats.Stat(
                                packets = s.up.packets,
                                bytes = s.up.bytes
                            ),
                            down = StatsProvider.Stats.Stat(
                                packets = s.down.packets,
                                bytes = s.down.bytes
                            )
                        )
                    }

                    if (currentStats != lastStats) {
                        lastStats = currentStats
                        val statsMap: WritableMap = Arguments.createMap().apply {
                            if (persistedStats != null) {
                                // The payload is a hand-built JSON string under "status", not a
                                // nested map, so JS must parse it; the "null" string is only sent
                                // when stored stats vanish after having been seen.
                                putString("status", "{\"up\":{\"packets\":${persistedStats.up.packets},\"bytes\":${persistedStats.up.bytes}},\"down\":{\"packets\":${persistedStats.down.packets},\"bytes\":${persistedStats.down.bytes}},\"date\":${persistedStats.date},\"memory\":${persistedStats.memory}}")
                            } else {
                                putString("status", "null")
                            }
                        }
                        sendEvent(VPN_STATS_EVENT, statsMap)
                    }
                } catch (e: Exception) {
                    // Errors are logged and the loop carries on, retrying after the same interval.
                    Log.e(NAME, "Error in stats listener", e)
                }
                delay(VPNStats.READ_INTERVAL)
            }
        }
    }

    /**
     * data may be a String, a WritableMap or null, each passed straight to the JS event emitter.
     */
    internal fun sendEvent(eventName: String, data: Any?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }

    @ReactMethod
    fun initialize(serverAddress: String, promise: Promise) {
        try {
            // The first argument is always passed as null from this bridge; the promise resolves
            // true once the call returns.
            VPNManager.initialize(
                null, serverAddress
            )
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", "Failed to initialize VPN manager: ${e.message}", e)
        }
    }

    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        try {
            // VpnService.prepare returns null when the app already holds VPN consent, and
            // otherwise the intent that asks the user.
            val intent = android.net.VpnService.prepare(reactApplicationContext)
            if (intent != null) {
                val activity = VPNPermissionHandler.currentHandler
                if (activity != null) {
                    // The promise resolves as soon as the request is launched, before the user
                    // answers.
                    activity.vpnPermissionLauncher.launch(intent)
                    val result = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        putString("message", "VPN permission request launched")
                    }
                    promise.resolve(result)
                } else {
                    // Without a handler the intent's action and component class are returned so JS
                    // can report what would have been launched.
                    val result = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        putString("action", intent.action)
                        putString("component", intent.component?.className)
                        putString("message", "No permission handler available")
                    }
                    promise.resolve(result)
                }
            } else {
                val result = Arguments.createMap().apply {
                    putBoolean("permissionRequired", false)
                }
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("PERMISSION_CHECK_ERROR", "Failed to check VPN permission: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getCurrentStatus(promise: Promise) {
        try {
            // Ask the service for a fresh status, then give it a moment to
            // broadcast before the local status is read.
            VPNManager.sendMsgToService(
                reactApplicationContext,
                VPNManager.MSG_REGISTER_CLIENT
            )
            // Resolves with whatever VPNManager.status holds 250 ms later, which is the old value
            // if no broadcast arrived; an error inside this delayed block is outside the try and
            // does not reject the promise.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                promise.resolve(VPNManager.status.name)
            }, 250)
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", "Failed to get VPN status: ${e.message}", e)
        }
    }

    @ReactMethod
    fun startVPN(
        configJson: String,
        cellularConfigJson: String?,
        socksConfig: String,
        mtu: Int,
        disallowedApps: com.facebook.react.bridge.ReadableArray?,
        blackoutKitJson: String?,
        cdnConfigJson: String?,
        forceEnter: Boolean,
        promise: Promise
    ) {
        try {
            // A null array becomes an empty list, and null entries are skipped, so only real
            // package strings reach VPNManagerData.
            val disallowedAppsList = disallowedApps?.let { array ->
                val list = mutableListOf<String>()
                for (i in 0 until array.size()) {
                    val str = array.getString(i)
                    if (str != null) list.add(str)
                }
                list
            } ?: emptyList()

            val vpnData = VPNManagerData(
                configJson,
                cellularConfigJson,
                socksConfig,
                mtu,
                disallowedAppsList,
                blackoutKitJson,
                cdnConfigJson
            )

            val vpnPrepareIntent = android.net.VpnService.prepare(reactApplicationContext)
            if (vpnPrepareIntent != null) {
                // The config and forceEnter are stored before the permission request is launched,
                // so they are in place when the result comes back.
                VPNManager.setPendingConfig(vpnData, forceEnter)
                val activity = VPNPermissionHandler.currentHandler
                if (activity != null) {
                    activity.vpnPermissionLauncher.launch(vpnPrepareIntent)
                    val result = Arguments.createMap().apply {
                        putBoolean("permissionRequired", true)
                        putString("message", "VPN permission request launched")
                    }
                    promise.resolve(result)
                } else {
                    // With no handler to show the prompt, the manager is told the permission was
                    // denied before the promise rejects.
                    VPNManager.onVpnPermissionDenied(false)
                    promise.reject("VPN_PERMISSION_UNAVAILABLE", "VPN permission required but no handler available")
                }
            } else {
                // The promise resolves once the start is requested, not when the tunnel is up;
                // connection progress arrives through VPNStatusChanged events.
                VPNManager.start(
                    reactApplicationContext,
                    vpnData,
                    forceEnter
                )
                val result = Arguments.createMap().apply {
                    putBoolean("permissionRequired", false)
                    putString("message", "VPN starting")
                }
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("START_ERROR", "Failed to start VPN: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopVPN(promise: Promise) {
        try {
            // Resolves true once the stop is requested; the resulting status change arrives
            // through status events, not this promise.
            VPNManager.stopVpnService(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", "Failed to stop VPN: ${e.message}", e)
        }
    }

    /**
     * Clears the persisted tile reconnect window.
     */
    @ReactMethod
    fun invalidateTileReconnect(promise: Promise) {
        try {
            TileConnectWindow.clear(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TILE_WINDOW_ERROR", "Failed to invalidate tile reconnect: ${e.message}", e)
        }
    }

    /**
     * Takes the recorded exits of the `:vpn` process, read on the IO dispatcher.
     */
    @ReactMethod
    fun takeVpnProcessExits(promise: Promise) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // The promise is settled from the IO thread.
                promise.resolve(VpnExitReports.take(reactApplicationContext))
            } catch (e: Exception) {
                promise.reject("EXIT_REPORTS_ERROR", "Failed to read :vpn exits: ${e.message}", e)
            }
        }
    }

    /** Takes the recorded tunnel stops, read on the IO dispatcher. */
    @ReactMethod
    fun takeVpnStops(promise: Promise) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                promise.resolve(VpnStopReports.take(reactApplicationContext))
            } catch (e: Exception) {
                promise.reject("STOP_REPORTS_ERROR", "Failed to read tunnel stops: ${e.message}", e)
            }
        }
    }

    @ReactMethod
    fun handleVPNPermissionResult(granted: Boolean, promise: Promise) {
        try {
            // A denial takes no action here beyond resolving false.
            if (granted) {
                VPNManager.onVpnPermissionGranted(reactApplicationContext)
            }
            promise.resolve(granted)
        } catch (e: Exception) {
            promise.reject("PERMISSION_ERROR", "Failed to handle VPN permission: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getCurrentStats(promise: Promise) {
        try {
            val statsProvider = VPNManager.statsProvider
            if (statsProvider != null) {
                // Reads the provider's current value, so the answer is null both when no provider
                // is set and when it holds no stats yet.
                val stats = statsProvider.stats.value

                if (stats != null) {
                    val statsMap = Arguments.createMap().apply {
                        val upMap = Arguments.createMap().apply {
                            // Counts are passed as strings, like every other field of this map.
                            putString("packets", stats.up.packets.toString())
                            putString("bytes", stats.up.bytes.toString())
                        }
                        val downMap = Arguments.createMap().apply {
                            putString("packets", stats.down.packets.toString())
                            putString("bytes", stats.down.bytes.toString())
                        }
                        putMap("up", upMap)
                        putMap("down", downMap)
                        // The date is the time of this call, not of the measurement, and no memory
                        // field is included, unlike readPersistedStats.
                        putString("date", System.currentTimeMillis().toString())
                    }
                    promise.resolve(statsMap)
                } else {
                    promise.resolve(null)
                }
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("STATS_ERROR", "Failed to get VPN stats: ${e.message}", e)
        }
    }

    /**
     * Resolves the persisted VPN stats, or null when none are stored.
     */
    @ReactMethod
    fun readPersistedStats(promise: Promise) {
        // Runs on the module's main-thread scope; unlike getCurrentStats, the date and memory come
        // from the stored record.
        coroutineScope.launch {
            try {
                val stats = VPNStats.getInstance(reactApplicationContext).readStats()
                if (stats != null) {
                    val map = Arguments.createMap().apply {
                        val upMap = Arguments.createMap().apply {
                            putString("packets", stats.up.packets.toString())
                            putString("bytes", stats.up.bytes.toString())
                        }
                        val downMap = Arguments.createMap().apply {
                            putString("packets", stats.down.packets.toString())
                            putString("bytes", stats.down.bytes.toString())
                        }
                        putMap("up", upMap)
                        putMap("down", downMap)
                        putString("date", stats.date.toString())
                        putString("memory", stats.memory.toString())
                    }
                    promise.resolve(map)
                } else {
                    promise.resolve(null)
                }
            } catch (e: Exception) {
                promise.reject("PERSISTED_STATS_ERROR", "Failed to read persisted VPN stats: ${e.message}", e)
            }
        }
    }


    override fun getConstants(): Map<String, Any> {
        // These keys appear as constants on the JS module object; the status values are the enum
        // names that status events carry.
        return hashMapOf(
            "VPN_STATUS_EVENT" to VPN_STATUS_EVENT,
            "VPN_STATS_EVENT" to VPN_STATS_EVENT,
            "STATUS_NOT_CONNECTED" to VPNConnectionStatus.NotConnected.name,
            "STATUS_CONNECTING" to VPNConnectionStatus.Connecting.name,
            "STATUS_CONNECTED" to VPNConnectionStatus.Connected.name
        )
    }

    /**
     * The flags are cleared and the module's coroutines cancelled before the receiver goes, so no
     * collector or stats loop outlives the module. Message 2 is only sent to the service when the
     * receiver was registered.
     */
    override fun invalidate() {
        super.invalidate()
        isListening = false
        isStatsListening = false
        coroutineScope.cancel()
        if (statusReceiverRegistered) {
            // This unregister message pairs with the register message getCurrentStatus sends;
            // resetting the flag afterwards stops a second invalidate from unregistering the
            // receiver again, which Android rejects with IllegalArgumentException.
            VPNManager.sendMsgToService(
                reactApplicationContext, VPNManager.MSG_UNREGISTER_CLIENT
            )
            reactApplicationContext.unregisterReceiver(statusReceiver)
            statusReceiverRegistered = false
        }
    }
}
