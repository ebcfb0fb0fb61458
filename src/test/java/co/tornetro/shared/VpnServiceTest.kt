/*
 * Drives LoopVpnService through the VPN module as JS does and checks the tunnel through
 * Robolectric shadows of VpnService.Builder, LibXray and TProxyService. Each test starts with
 * startVPN and waits through Host for a status before inspecting, because the service works
 * asynchronously. Stop reasons and process exits are kept by the service and drained through
 * takeVpnStops and takeVpnProcessExits, so each call returns only what was recorded since the last
 * one. The companion builds a native crash record by hand as protobuf bytes so the tombstone
 * parser can be checked.
 */
package co.tornetro.shared

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import co.tornetro.Host
import co.tornetro.ModuleTest
import co.tornetro.example.ipv4Packet
import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.shared.vpn.VPNConnectionStatus.Connected
import co.tornetro.shared.vpn.VPNConnectionStatus.NotConnected
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.theloop.Fixtures
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.Base64
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowLibXray
import stubs.ShadowTProxyService
import stubs.ShadowVpnServiceBuilder

/** The tunnel as JS drives it through the VPN module, with LoopVpnService behind it. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest : ModuleTest() {
    @Before
    fun installApp() {
        // Only com.example.tv is installed, so of the two excluded packages passed to startVPN
        // only that one is expected among the builder's disallowed apps.
        shadowOf(Host.app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.example.tv" })
    }

    /**
     * The payloads of VPNStatusChanged events, in the order JS received them.
     */
    private fun statuses() = js.events.filter { it.first == "VPNStatusChanged" }.map { it.second }

    /**
     * MTU 1400, the SOCKS fixture, and two excluded packages, one installed and one not; kit, CDN
     * and forceEnter are left off. Returns the value the promise resolved with.
     */
    private fun start(config: String = Fixtures.config(), cellular: String? = null) = Host.await {
        vpn.startVPN(config, cellular, Fixtures.SOCKS, 1400, JavaOnlyArray.of("com.example.tv", "com.example.missing"), null, null, false, it)
    }


    /**
     * takeVpnStops resolves with JSON array text and empties the record, so index 0 is the first
     * stop since the previous take.
     */
    private fun stops() = JSONArray(Host.await { vpn.takeVpnStops(it) } as String)

    @Test
    fun connectsThroughTheTunnelAndCountsItsTraffic() {
        val result = start() as ReadableMap
        // ModuleTest holds VPN consent, so no permission prompt is asked for.
        assertEquals(false, result.getBoolean("permissionRequired"))
        Host.idleUntil { statuses().contains("Connected") }
        assertEquals(listOf(VPNManager.MSG_STATE_CONNECTING, VPNManager.MSG_STATE_START_SUCCESS), Host.activityKeys())
        assertEquals("Connected", Host.await { vpn.getCurrentStatus(it) })

        // The builder's settings live in its private mConfig field, which is read by reflection.
        val config = ReflectionHelpers.getField<Any>(ShadowVpnServiceBuilder.lastBuilder(), "mConfig")
        assertEquals(1400, ReflectionHelpers.getField<Int>(config, "mtu"))
        // The recorded builder calls, in order: a /30 address, the default route, one DNS server,
        // and only the installed excluded package.
        assertEquals(
            listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "dns 8.8.8.8", "disallowed com.example.tv"),
            Shadow.extract<ShadowVpnServiceBuilder>(ShadowVpnServiceBuilder.lastBuilder()).addresses(),
        )
        assertEquals("main", Host.runningTag())
        // The tun2socks config handed to TProxyService has to listen on port 10808.
        assertTrue(ShadowTProxyService.runningConfig()!!.contains("port: 10808"))

        // Writing to the app side of the tun descriptor stands in for app traffic entering the
        // tunnel: 60 + 40 gives 2 packets and 100 bytes upstream.
        FileOutputStream(ShadowVpnServiceBuilder.appSide().fileDescriptor).use {
            it.write(ipv4Packet(60))
            it.write(ipv4Packet(40))
        }
        // The stats event carries its counters as JSON text in the status field, so the totals are
        // matched as a substring.
        Host.waitFor { js.events.any { e -> e.first == "VPNStatsChanged" && (e.second as ReadableMap).getString("status")!!.contains("\"packets\":2,\"bytes\":100") } }
        val current = Host.await { vpn.getCurrentStats(it) } as ReadableMap
        assertEquals("2", current.getMap("up")!!.getString("packets"))
        val persisted = Host.await { vpn.readPersistedStats(it) } as ReadableMap
        // Persisted upload holds the same 100 bytes; download stays at 0 because nothing came back
        // out of the tunnel.
        assertEquals("100", persisted.getMap("up")!!.getString("bytes"))
        assertEquals("0", persisted.getMap("down")!!.getString("bytes"))

        Host.await { vpn.stopVPN(it) }
        Host.idleUntil { statuses().last() == "NotConnected" }
        assertEquals(null, ShadowLibXray.runningConfig())
        // A stop requested through the module is recorded with reason user.
        assertEquals("user", stops().getJSONObject(0).getString("reason"))
    }

    @Test
    fun configWithoutOutboundsFailsAndIsRecorded() {
        // A Base64 config with inbounds but no outbounds, which Xray should refuse to start.
        start(Base64.getEncoder().encodeToString("""{"inbounds":[]}""".toByteArray()))
        // Waiting on the failure broadcast as well as the status ensures the start-failure key has
        // arrived before the keys are compared.
        Host.idleUntil { statuses().last() == "NotConnected" && Host.activityKeys().size == 2 }
        assertEquals(listOf(VPNManager.MSG_STATE_CONNECTING, VPNManager.MSG_STATE_START_FAILURE), Host.activityKeys())
        val stop = stops().getJSONObject(0)
        assertEquals("start-failed", stop.getString("reason"))
        // The recorded error joins the error's name and its message.
        assertEquals("UnableToStartXray: Unable to start Xray", stop.getString("error"))
    }

    @Test
    fun systemRevocationStopsTheTunnel() {
        start()
        Host.idleUntil { VPNManager.status == Connected }
        // Calls onRevoke directly, as the system does when another VPN takes over or consent is
        // withdrawn.
        Host.vpnService().onRevoke()
        Host.idleUntil { VPNManager.status == NotConnected }
        assertEquals(null, ShadowLibXray.runningConfig())
        assertEquals("revoked", stops().getJSONObject(0).getString("reason"))
    }

    @Test
    fun cellularNetworkRunsTheCellularConfigAndSwitchesBack() {
        // The network is set to cellular before starting so that the service picks the cellular
        // config from the outset.
        Host.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        start(cellular = Fixtures.config(tag = "cellular"))
        Host.idleUntil { VPNManager.status == Connected }
        assertEquals("cellular", Host.runningTag())

        // Each change of transport swaps the running config, to main on Wi-Fi and back to cellular
        // on cellular.
        Host.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        Host.idleUntil { Host.runningTag() == "main" }
        Host.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        Host.idleUntil { Host.runningTag() == "cellular" }
    }

    @Test
    fun tileStopKeepsTheConfigForAHeadlessReconnect() {
        start()
        Host.idleUntil { VPNManager.status == Connected }
        // A tile stop keeps the config, so the CONNECT intent below can start the tunnel again
        // without JS.
        VPNManager.stopVpnServiceFromTile(Host.app)
        Host.idleUntil { VPNManager.status == NotConnected }
        assertEquals("tile", stops().getJSONObject(0).getString("reason"))

        ContextCompat.startForegroundService(Host.app, Intent(Host.app, LoopVpnService::class.java).setAction("co.tornetro.loopvpn.CONNECT"))
        Host.idleUntil { VPNManager.status == Connected }
        assertEquals("main", Host.runningTag())

        // A stop from the module drops the kept config, so the next CONNECT fails with reason
        // no-config.
        Host.await { vpn.stopVPN(it) }
        Host.idleUntil { VPNManager.status == NotConnected }
        ContextCompat.startForegroundService(Host.app, Intent(Host.app, LoopVpnService::class.java).setAction("co.tornetro.loopvpn.CONNECT"))
        // The failure is broadcast once its stop is recorded.
        Host.idleUntil { Host.activityKeys().last() == VPNManager.MSG_STATE_START_FAILURE }
        // The stop record may still hold earlier entries, so the newest is read from the end.
        assertEquals("no-config", stops().let { it.getJSONObject(it.length() - 1) }.getString("reason"))
        assertEquals(NotConnected, VPNManager.status)
    }

    @Test
    fun processExitsOfTheServiceAreReported() {
        // Calls the handler in place after start, the one that records the Java trace, and then
        // restores the previous handler so the test runner's own is not left replaced.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        start()
        Host.idleUntil { VPNManager.status == Connected }
        // The message contains an IPv4 address so that the report's masking to <ip> can be
        // checked.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom at 10.0.0.7"))
        Thread.setDefaultUncaughtExceptionHandler(previous)

        val am = shadowOf(Host.app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
        val process = "co.tornetro.theloop.tv:vpn"
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
            .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).build())
        // A native crash a minute earlier whose trace stream is the hand-built tombstone below.
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
            .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(System.currentTimeMillis() - 60_000)
            .setTraceInputStream(ByteArrayInputStream(tombstone())).build())

        val exits = JSONArray(Host.await { vpn.takeVpnProcessExits(it) } as String)
        val byReason = (0 until exits.length()).associate { exits.getJSONObject(it).getString("reason") to exits.getJSONObject(it) }
        val java = byReason.getValue("CRASH").getString("javaTrace")
        assertTrue(java, java.contains("IllegalStateException: boom at <ip>"))
        // Only the xray thread's frame appears, not the other thread's. The pc is zero-padded to
        // 16 hex digits, 4096 shows as fault addr 0x1000, and the app path is cut to its lib part.
        assertEquals(
            "cmdline: $process\nsignal: SIGSEGV (SEGV_MAPERR) fault addr 0x1000\nthread: xray\n" +
                "#00 pc 0000000000001a2b  …/lib/arm64/libgojni.so (run+12)\n",
            byReason.getValue("CRASH_NATIVE").getString("nativeTrace"),
        )
        // A second take is empty, so each exit is handed over once.
        assertEquals(0, JSONArray(Host.await { vpn.takeVpnProcessExits(it) } as String).length())
    }

    companion object {
        /** A native crash record of the `:vpn` process, in the tombstone's protobuf form. */
        fun tombstone(): ByteArray {
            // Fields are built innermost first: a frame, the thread holding it, and the signal.
            // These are then concatenated with two thread entries and the process name into one
            // message.
            val frame = field(1, 0x1a2b) + field(4, "run") + field(5, 12) + field(6, "/data/app/~~a/co.tornetro-b/lib/arm64/libgojni.so")
            val thread = field(2, "xray") + field(4, frame)
            val signal = field(2, "SIGSEGV") + field(4, "SEGV_MAPERR") + field(8, 1) + field(9, 4096)
            return field(16, field(1, 7) + field(2, field(2, "other"))) + field(16, field(1, 42) + field(2, thread)) +
                field(6, 42) + field(9, "co.tornetro.theloop.tv:vpn") + field(10, signal)
        }

        /**
         * Little-endian base-128 varint: 7 bits per byte, high bit set on all but the last. For
         * example, 0x1a2b (6699) becomes 0xab then 0x34.
         */
        private fun varint(value: Long) = ByteArrayOutputStream().apply {
            var v = value
            while (v >= 0x80) { write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
            write(v.toInt())
        }.toByteArray()

        /**
         * The key is the field number shifted left 3 with wire type 0, followed by the value as a
         * varint; field 5 with value 12 encodes as 0x28 0x0c.
         */
        private fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)
        private fun field(number: Int, value: Int) = field(number, value.toLong())
        /**
         * Wire type 2 is the key, a varint length, then the raw bytes. Field 16's key is 130,
         * which needs two bytes: 0x82 0x01.
         */
        private fun field(number: Int, value: ByteArray) = varint((number shl 3 or 2).toLong()) + varint(value.size.toLong()) + value
        private fun field(number: Int, value: String) = field(number, value.toByteArray())
    }
}
