/*
 * Every tunnel change runs as a task on one worker thread, so connects, stops, revokes, network
 * changes and blackout switches never overlap and share their fields without locks; only status is
 * also read elsewhere, by the receiver. A connect goes from fresh or saved config to the TUN, then
 * the backend start, then Connected, and then starts the detector when there is a kit. Every
 * failure and stop passes through teardown, which resets the fields and records a stop report
 * before the service leaves.
 */
package co.tornetro.shared.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import co.tornetro.shared.R
import co.tornetro.shared.util.VpnExitReports
import co.tornetro.shared.util.VpnLog
import co.tornetro.shared.util.VpnStopReports
import co.tornetro.shared.xray.XrayBackend
import co.tornetro.shared.xray.XrayConfigFixer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import libXray.DialerController
import libXray.LibXray

/**
 * The VPN service, in the `:vpn` process. It takes `co.tornetro.loopvpn.CONNECT` from
 * [VPNManager] (with the config as extra `data`) or from the tile (without it: the saved config),
 * builds the TUN, runs [XrayBackend] on it and answers the messages of [VPNManager.ACTION_SERVICE].
 * With a blackout kit, [BlackoutDetector] switches the backend between the normal config and the
 * fallback carrier.
 */
class LoopVpnService : VpnService() {

    companion object {
        private const val TAG = "LoopVpnService"
        /**
         * A CONNECT without extra data makes connect load the saved config.
         */
        const val ACTION_CONNECT = "co.tornetro.loopvpn.CONNECT"
        const val EXTRA_USER_INITIATED = "co.tornetro.loopvpn.USER_INITIATED"
        const val EXTRA_FORCE_ENTER = "co.tornetro.loopvpn.FORCE_ENTER"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_DNS = "8.8.8.8"
    }

    /** Every change of the tunnel runs here, in order; [status] is read by the receiver. */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Read by the receiver off the worker, hence volatile.
     */
    @Volatile
    private var status = VPNConnectionStatus.NotConnected
    /**
     * Set by connect and read by configFor and the switches; teardown does not clear it.
     */
    private var data: VPNManagerData? = null
    /**
     * Non-null exactly while a tunnel is up; connect and onDestroy test it.
     */
    private var tun: ParcelFileDescriptor? = null
    private var statsProvider: StatsProvider? = null
    private var detector: BlackoutDetector? = null
    /**
     * True only after a switch into blackout succeeded; while true, network changes do not restart
     * the backend.
     */
    private var inBlackout = false
    private var network = "none"
    /**
     * Elapsed realtime of the connect attempt, 0 after teardown.
     */
    private var connectedAt = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra(VPNManager.EXTRA_KEY, 0)) {
                // A client that registers late learns the current state without waiting for a
                // change.
                VPNManager.MSG_REGISTER_CLIENT -> VPNManager.sendMsgToActivity(
                    this@LoopVpnService,
                    when (status) {
                        VPNConnectionStatus.Connected -> VPNManager.MSG_STATE_RUNNING
                        VPNConnectionStatus.Connecting -> VPNManager.MSG_STATE_CONNECTING
                        VPNConnectionStatus.NotConnected -> VPNManager.MSG_STATE_NOT_RUNNING
                    }
                )
                // With the saved config cleared, a later CONNECT without data fails with
                // no-config.
                VPNManager.MSG_STATE_STOP -> worker.execute {
                    VPNConfigStorage(this@LoopVpnService).clearConfig()
                    TileConnectWindow.closeWindow(this@LoopVpnService)
                    stop("user")
                }
                // The saved config survives for the next start from the tile.
                VPNManager.MSG_STATE_STOP_KEEP_CONFIG -> worker.execute { stop("tile") }
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) = onNetworkChanged()

        override fun onLost(net: Network) = onNetworkChanged()

        override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) = onNetworkChanged()
    }

    override fun onCreate() {
        super.onCreate()
        VpnExitReports.installJavaCrashHandler(this)
        // Sockets that Xray dials are protected, so they use the real network instead of the TUN.
        LibXray.registerDialerController(object : DialerController {
            override fun protectFd(fd: Long): Boolean = protect(fd.toInt())
        })
        ContextCompat.registerReceiver(this, receiver, IntentFilter(VPNManager.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
        // NOT_VPN keeps this service's own tunnel from triggering the callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        connectivity().registerNetworkCallback(request, networkCallback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CONNECT) {
            startForeground()
            worker.execute { connect(intent) }
        }
        // A killed service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Consent was withdrawn; stop records the reason revoked.
        worker.execute { stop("revoked") }
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(receiver) }
        runCatching { connectivity().unregisterNetworkCallback(networkCallback) }
        // Queued behind pending tasks, so a queued connect runs first and is then torn down.
        worker.execute { if (tun != null) teardown("destroyed") }
        worker.shutdown()
        // The tunnel is down before the service is gone.
        worker.awaitTermination(5, TimeUnit.SECONDS)
        super.onDestroy()
    }

    private fun connect(intent: Intent) {
        // The replaced tunnel gets its own stop report, with reason reconnect.
        if (tun != null) teardown("reconnect")
        val storage = VPNConfigStorage(this)
        // A config from VPNManager is saved for later tile starts, which carry none.
        val fresh = IntentCompat.getSerializableExtra(intent, "data", VPNManagerData::class.java)
        if (fresh != null) {
            storage.saveConfig(fresh)
            TileConnectWindow.noteFreshConfig(this)
        }
        val config = fresh ?: storage.loadConfig()
        if (config == null) {
            fail("no-config", null)
            return
        }
        data = config
        status = VPNConnectionStatus.Connecting
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_CONNECTING)
        // Captured before the backend starts, because configFor chooses by it.
        network = networkKind()
        // Set before establish, so a failed start still reports the time since the attempt.
        connectedAt = SystemClock.elapsedRealtime()

        val fd = establish(config)
        // establish returns null when VPN consent is not held.
        if (fd == null) {
            fail("no-tun", null)
            return
        }
        tun = fd
        val stats = StatsProvider(this)
        statsProvider = stats
        VPNManager.statsProvider = stats
        try {
            XrayBackend.instance.start(configFor(network), config.socksConfig, cacheDir, fd.fd, stats)
        } catch (e: Exception) {
            Log.e(TAG, "Backend failed to start", e)
            fail("start-failed", e)
            return
        }
        status = VPNConnectionStatus.Connected
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_START_SUCCESS)
        TileConnectWindow.stamp(this)
        if (config.blackoutKitJson != null) {
            startDetector(config, intent.getBooleanExtra(EXTRA_FORCE_ENTER, false))
        }
    }

    private fun establish(config: VPNManagerData): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(applicationInfo.loadLabel(packageManager).toString())
            .setMtu(config.mtu)
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS)
        for (app in config.disallowedApps) {
            try {
                // An app that is not installed throws and is skipped rather than failing the
                // tunnel.
                builder.addDisallowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "Not installed, not excluded: $app")
            }
        }
        return builder.establish()
    }

    /** The cellular config on a cellular network, where there is one; else the main config. */
    private fun configFor(kind: String): String {
        val current = data ?: throw IllegalStateException("no config")
        val cellular = current.cellularConfigJson
        // Example: cellular with a cellular config uses that config, decoded; wifi, or cellular
        // without one, uses configJson.
        return if (kind == "cellular" && cellular != null) {
            XrayConfigFixer.decodeConfigIfNeeded(cellular)
        } else {
            current.configJson
        }
    }

    private fun startDetector(config: VPNManagerData, forceEnter: Boolean) {
        // First server of any protocol in the CDN config; null without a CDN config or without a
        // server.
        val edgeHost = config.cdnConfigJson?.let { firstServer(XrayConfigFixer.decodeConfigIfNeeded(it), "")?.first }
        val detector = BlackoutDetector(
            this,
            NodePathProbe.fromSocksConfig(config.socksConfig),
            edgeHost,
            firstServer(config.configJson, "vless"),
        ) { toBlackout -> worker.execute { switchMode(toBlackout) } }
        this.detector = detector
        inBlackout = false
        detector.start()
        detector.setBackendRunning(true)
        if (forceEnter) detector.forceEnterOnce()
    }

    /** Address and port of the first outbound server of [configJson] (of [protocol], unless empty). */
    private fun firstServer(configJson: String, protocol: String): Pair<String, Int>? = runCatching {
        // Bad JSON, or a server lacking address or port, makes the result null.
        val outbounds = JSONObject(configJson).getJSONArray("outbounds")
        (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .filter { protocol.isEmpty() || it.optString("protocol") == protocol }
            .firstNotNullOfOrNull { outbound ->
                val settings = outbound.optJSONObject("settings") ?: return@firstNotNullOfOrNull null
                // Example: protocol vless and an outbound with vnext [{address a, port 443}] gives
                // (a, 443); servers is read when vnext is absent.
                val servers = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers")
                servers?.optJSONObject(0)?.let { it.getString("address") to it.getInt("port") }
            }
    }.getOrNull()

    private fun switchMode(toBlackout: Boolean) {
        // A switch that runs after a teardown, with no new connect since, finds detector and tun
        // null and does nothing.
        val detector = detector ?: return
        val fd = tun ?: return
        val config = data ?: return
        // The detector hears the backend is down during the restart, and is told it is up again
        // unless the fallback also failed.
        detector.setBackendRunning(false)
        try {
            runBackend(toBlackout, config, fd)
            inBlackout = toBlackout
            detector.syncEngineState(toBlackout)
        } catch (e: Exception) {
            // On failure the previous mode restarts, leaving inBlackout and the engine state
            // unchanged; if that fails too, the tunnel is torn down.
            Log.e(TAG, "Switch to blackout=$toBlackout failed", e)
            detector.cancelInFlight()
            try {
                runBackend(inBlackout, config, fd)
            } catch (e2: Exception) {
                fail("switch-failed", e2)
                return
            }
        }
        detector.setBackendRunning(true)
    }

    private fun runBackend(blackout: Boolean, config: VPNManagerData, fd: ParcelFileDescriptor) {
        XrayBackend.instance.stop()
        if (blackout) {
            // Non-null here: blackout is requested only through a detector, which runs only with a
            // kit.
            XrayBackend.instance.startBlackout(config.blackoutKitJson!!, config.socksConfig, cacheDir, fd.fd, statsProvider)
        } else {
            XrayBackend.instance.start(configFor(network), config.socksConfig, cacheDir, fd.fd, statsProvider)
        }
    }

    private fun onNetworkChanged() {
        // Callbacks arrive off the worker; running the check there keeps it from racing a connect
        // or a stop.
        worker.execute {
            if (status != VPNConnectionStatus.Connected) return@execute
            val kind = networkKind()
            if (kind == network) return@execute
            // Taken with the old kind, to compare with the new kind's config.
            val before = configFor(network)
            network = kind
            VpnLog.i(TAG, "network changed to $kind")
            val config = data
            val fd = tun
            // Example: wifi to ethernet keeps configJson, so no restart; wifi to cellular with a
            // cellular config restarts. In blackout only the detector re-evaluates.
            if (!inBlackout && config != null && fd != null && configFor(kind) != before) {
                try {
                    runBackend(false, config, fd)
                } catch (e: Exception) {
                    fail("restart-failed", e)
                    return@execute
                }
            }
            detector?.evaluateNow("network:$kind")
        }
    }

    private fun networkKind(): String {
        val cm = connectivity()
        // Active network first, then all others; VPN transports are skipped so this service's own
        // tunnel never counts.
        val caps = (listOfNotNull(cm.activeNetwork) + cm.allNetworks)
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .firstOrNull { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } ?: return "none"
        // Cellular wins when a network has both cellular and wifi transports.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun connectivity() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    /** A start that did not come up: 32, the stop recorded, the service gone. */
    private fun fail(reason: String, error: Throwable?) {
        // Also reached after the tunnel was up, from network changes and switches; the app gets
        // START_FAILURE then too.
        teardown(reason, error)
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_START_FAILURE)
        leave()
    }

    private fun stop(reason: String) {
        teardown(reason)
        VPNManager.sendMsgToActivity(this, VPNManager.MSG_STATE_STOP_SUCCESS)
        leave()
    }

    private fun teardown(reason: String, error: Throwable? = null) {
        detector?.stop()
        detector = null
        // The backend stops before its TUN descriptor is closed.
        XrayBackend.instance.stop()
        VPNManager.statsProvider = null
        statsProvider = null
        runCatching { tun?.close() }
        tun = null
        inBlackout = false
        status = VPNConnectionStatus.NotConnected
        // Example: connect at 10000 ms and teardown at 70000 ms records 60000; with connectedAt 0
        // it records 0.
        val upMs = if (connectedAt > 0) SystemClock.elapsedRealtime() - connectedAt else 0L
        connectedAt = 0L
        VpnStopReports.record(this, reason, upMs, network, error)
    }

    private fun leave() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Android 8 and later need the channel before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationInfo.loadLabel(packageManager)
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setSmallIcon(R.drawable.ic_qs_loop)
            .setOngoing(true)
            .build()
        // Android 14 and later require a foreground service type in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
