package co.tornetro.example

import android.app.Activity
import co.tornetro.Host
import co.tornetro.theloop.tv.MainActivity
import com.facebook.react.bridge.JavaOnlyArray
import co.tornetro.shared.VPNManagerReactWrapper
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowVpnServiceBuilder

/**
 * Starts the app here and plays the JS side's part on the user's own files:
 *
 *     mvn -B -q test -Dtest=LoopExample -Dsurefire.failIfNoSpecifiedTests=false \
 *         -Dvpn.config=xray.json -Dvpn.socks=socks.yaml [-Dvpn.mtu=1500] \
 *         [-Dvpn.disallowed=com.a,com.b] [-Dvpn.kit=kit.json] [-Dvpn.packets=3]
 *
 * Android's part is Robolectric's, with the stand-ins of stubs/; xray and the SOCKS tunnel are
 * stand-ins too, so no traffic leaves this machine.
 */
@RunWith(RobolectricTestRunner::class)
class LoopExample {
    private fun file(name: String): String? = System.getProperty(name)?.let { File(it).readText() }

    private fun call(name: String, body: (JsPromise) -> Unit) = println("$name -> ${Host.await(body)}")

    @Test
    fun run() {
        val config = requireNotNull(file("vpn.config")) { "give -Dvpn.config=<xray config file>" }
        val socks = requireNotNull(file("vpn.socks")) { "give -Dvpn.socks=<SOCKS tunnel YAML file>" }
        val mtu = System.getProperty("vpn.mtu", "1500").toInt()
        val disallowed = System.getProperty("vpn.disallowed", "").split(',').filter { it.isNotBlank() }
        val packets = System.getProperty("vpn.packets", "3").toInt()

        // Android starts the app and its main screen; the user grants the VPN consent there.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val js = JsSide(activity.application)
        js.onEvent = { name, data -> println("event $name: $data") }
        val vpn = js.module(VPNManagerReactWrapper.NAME) as VPNManagerReactWrapper

        // JS sends the xray config base64-wrapped.
        val wrapped = if (config.trimStart().startsWith("{")) Base64.getEncoder().encodeToString(config.toByteArray()) else config.trim()
        call("startVPN") {
            vpn.startVPN(wrapped, null, socks, mtu, JavaOnlyArray.from(disallowed), file("vpn.kit"), null, false, it)
        }
        shadowOf(activity).nextStartedActivityForResult?.let { consent ->
            println("the user grants the VPN consent")
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        Host.idleUntil(30_000) { js.events.any { it.second == "Connected" || it.second == "NotConnected" && js.events.any { e -> e.second == "Connecting" } } }
        call("getCurrentStatus") { vpn.getCurrentStatus(it) }

        if (js.events.any { it.second == "Connected" }) {
            FileOutputStream(ShadowVpnServiceBuilder.appSide().fileDescriptor).use { tun ->
                repeat(packets) { tun.write(ipv4Packet(60 + 20 * it)) }
            }
            println("wrote $packets packets into the TUN")
            Host.waitFor(1000) { js.events.any { it.first == "VPNStatsChanged" && "\"packets\":$packets," in it.second.toString() } }
            call("getCurrentStats") { vpn.getCurrentStats(it) }
            call("stopVPN") { vpn.stopVPN(it) }
            Host.idleUntil { js.events.last { it.first == "VPNStatusChanged" }.second == "NotConnected" }
        }
        call("takeVpnStops") { vpn.takeVpnStops(it) }
        vpn.invalidate()
        Host.stopAll()
    }
}

/** An IPv4 packet of [length] bytes, as an app's packet reaches the TUN. */
fun ipv4Packet(length: Int) = ByteArray(length).also {
    it[0] = 0x45
    it[2] = (length shr 8).toByte()
    it[3] = length.toByte()
}
