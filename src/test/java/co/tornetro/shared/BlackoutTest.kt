package co.tornetro.shared

import android.net.Network
import android.net.NetworkCapabilities
import co.tornetro.Host
import co.tornetro.ModuleTest
import co.tornetro.shared.vpn.BlackoutDetector
import co.tornetro.shared.vpn.VPNConnectionStatus.Connected
import co.tornetro.shared.vpn.VPNConnectionStatus.NotConnected
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.theloop.Fixtures
import com.sun.net.httpserver.HttpServer
import android.os.HandlerThread
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowLibXray

/**
 * Blackout failover in a connected LoopVpnService. The detector's probes are answered on this
 * machine: URLs by a local HTTP server, the node endpoint by a local listener, and the node path
 * by a local SOCKS5 listener.
 */
@RunWith(RobolectricTestRunner::class)
class BlackoutTest : ModuleTest() {
    /**
     * Sends every probe of a network to the test's HTTP server, the host as the path's first part.
     * Listed in robolectric.properties: Robolectric keeps one shadow per Network for good.
     */
    @Implements(Network::class)
    class ShadowLocalNetwork : ShadowNetwork() {
        @Implementation
        fun openConnection(url: URL): URLConnection {
            probes.incrementAndGet()
            return URL("http://127.0.0.1:$httpPort/${url.host}${url.path}").openConnection()
        }

        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = arrayOf(InetAddress.getLoopbackAddress())
    }

    companion object {
        @Volatile var httpPort = 0
        val probes = AtomicInteger()
        val FOREIGN = listOf("connectivitycheck.gstatic.com", "cp.cloudflare.com", "connectivity-check.ubuntu.com")
        const val KIT = """{"xray_template":{"outbounds":[{"tag":"direct","protocol":"freedom"}]},"kit_meta":{"carrier":"vk-turn","room":"r1"}}"""
        const val CDN = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"edge.example","port":443}]}}]}"""
    }

    private val answers = ConcurrentHashMap<String, Int>()
    /** While set, the HTTP server holds each probe until it opens. */
    @Volatile private var gate: CountDownLatch? = null
    @Volatile private var nodePathAlive = true
    private lateinit var http: HttpServer
    private lateinit var socks: ServerSocket
    private lateinit var node: ServerSocket

    @Before
    fun setUp() {
        Host.setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val host = exchange.requestURI.path.split("/")[1]
                gate?.await()
                exchange.sendResponseHeaders(answers[host] ?: 204, -1)
                exchange.close()
            }
            start()
        }
        httpPort = http.address.port
        node = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (!node.isClosed) runCatching { node.accept().close() } }
        socks = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (!socks.isClosed) runCatching { relay(socks.accept()) } }
    }

    @After
    fun tearDown() {
        gate?.countDown()
        http.stop(0)
        socks.close()
        node.close()
    }

    /** A SOCKS5 proxy whose far side answers any HTTP request, while the node path is alive. */
    private fun relay(client: java.net.Socket) = thread(isDaemon = true) {
        client.use {
            if (!nodePathAlive) return@thread
            val input = java.io.DataInputStream(it.getInputStream())
            val out = it.getOutputStream()
            input.readFully(ByteArray(3))
            out.write(byteArrayOf(5, 0))
            input.readFully(ByteArray(4))
            input.readFully(ByteArray(input.readUnsignedByte() + 2))
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            input.read(ByteArray(512))
            out.write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray())
        }
    }

    private fun connect(kit: String = KIT, forceEnter: Boolean = false) {
        Host.await {
            vpn.startVPN(Fixtures.config(port = node.localPort), null, Fixtures.socks(socks.localPort), 1400, null, kit, CDN, forceEnter, it)
        }
        Host.idleUntil { VPNManager.status == Connected }
    }


    private fun foreign(status: Int) = FOREIGN.forEach { answers[it] = status }

    /**
     * A change of network makes the detector evaluate at once; this waits until it has probed and
     * its thread has done all it was asked. The detector must be free to evaluate: running, with
     * no switch in flight.
     */
    private fun evaluateOnNetworkChange(transport: Int) {
        val before = probes.get()
        Host.setNetwork(transport)
        Host.idleUntil { probes.get() >= before + FOREIGN.size }
        val detector = ReflectionHelpers.getField<Any>(Host.vpnService(), "detector")
        shadowOf(ReflectionHelpers.getField<HandlerThread>(detector, "thread").looper).idle()
    }

    @Test
    fun blockedForeignSitesSwitchToTheCarrierUntilTheyAnswerAgain() {
        connect()
        assertEquals("main", Host.runningTag())
        foreign(503)
        Host.waitFor(5_000) { Host.runningTag() == "proxy" }
        assertEquals("socks", ShadowLibXray.runningConfig()!!.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))

        foreign(204)
        evaluateOnNetworkChange(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("dwell holds the fallback", "proxy", Host.runningTag())
        Host.waitFor(5_000) { Host.runningTag() == "main" }

        foreign(503)
        evaluateOnNetworkChange(NetworkCapabilities.TRANSPORT_WIFI)
        evaluateOnNetworkChange(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("cooldown holds the normal config", "main", Host.runningTag())
        Host.waitFor(5_000) { Host.runningTag() == "proxy" }
        assertEquals(listOf(VPNManager.MSG_STATE_CONNECTING, VPNManager.MSG_STATE_START_SUCCESS), Host.activityKeys())
        assertEquals("Connected", js.events.last { it.first == "VPNStatusChanged" }.second)
    }

    @Test
    fun forceEnterAndADeadNodePathEnterTheFallback() {
        connect(forceEnter = true)
        Host.idleUntil { Host.runningTag() == "proxy" }
        Host.await { vpn.stopVPN(it) }
        // The stop's broadcast comes after the backend stops; until then the status is Connected,
        // and connect() below would take it for the new connection's.
        Host.idleUntil { ShadowLibXray.runningConfig() == null && VPNManager.status == NotConnected }

        nodePathAlive = false
        // Past the switch cooldown, as a device's clock always is; before the new detector starts,
        // so that no periodic probe runs beside the two evaluations below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        connect()
        evaluateOnNetworkChange(NetworkCapabilities.TRANSPORT_ETHERNET)
        evaluateOnNetworkChange(NetworkCapabilities.TRANSPORT_WIFI)
        Host.idleUntil { Host.runningTag() == "proxy" }
    }

    @Test
    fun aRestartWhileATickProbesKeepsOneChainOfTicks() {
        val detector = BlackoutDetector(Host.app, onSwitch = {})
        val thread = ReflectionHelpers.getField<HandlerThread>(detector, "thread")
        val first = CountDownLatch(1).also { gate = it }
        val before = probes.get()
        detector.start()
        detector.setBackendRunning(true)
        Host.waitFor { probes.get() > before }
        detector.stop()
        detector.start()
        first.countDown()
        shadowOf(thread.looper).idle()

        val afterRestart = probes.get()
        repeat(16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(thread.looper).idle()
        }
        assertEquals("one evaluation in the 16 s after the restart", FOREIGN.size, probes.get() - afterRestart)
        detector.stop()
    }

    @Test
    fun kitWithoutKitMetaLeavesTheNormalTunnel() {
        connect(kit = """{"xray_template":{"outbounds":[]}}""", forceEnter = true)
        Host.idleUntil { ShadowLibXray.starts() == 2 }
        assertEquals("main", Host.runningTag())
        assertEquals(Connected, VPNManager.status)
    }
}
