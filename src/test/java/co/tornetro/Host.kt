package co.tornetro

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import co.tornetro.example.JsPromise
import co.tornetro.example.JsSide
import co.tornetro.shared.VPNManagerReactWrapper
import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.shared.vpn.VPNConnectionStatus
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.VPNStats
import java.time.Duration
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowLibXray
import stubs.ShadowTProxyService
import stubs.ShadowVpnServiceBuilder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Android's part in the tests: runs the main looper, and starts and ends the app's services. */
object Host {
    val app: Application get() = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext as Application
    private val services = mutableListOf<ServiceController<LoopVpnService>>()

    /** A fresh process with VPN consent held: the app's singletons start over. */
    fun reset() {
        ShadowVpnService.setPrepareResult(null)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        ReflectionHelpers.setStaticField(VPNStats::class.java, "instance", null)
        ShadowLibXray.reset()
        ShadowTProxyService.reset()
        ShadowVpnServiceBuilder.reset()
        VPNManager.updateStatus(VPNConnectionStatus.NotConnected)
    }

    /** Advances the clock in steps of [stepMs] until [done]. */
    fun waitFor(stepMs: Long = 1000, timeoutMs: Long = 20_000, done: () -> Boolean) =
        idleUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); done() }

    /** Runs the main looper until [done], for at most [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            startServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Creates and starts each service the app asked for, and destroys the ones that stopped. */
    fun startServices() {
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services.remove(it); it.destroy() }
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != LoopVpnService::class.java.name) continue
            services += Robolectric.buildService(LoopVpnService::class.java, intent).create().startCommand(0, services.size + 1)
        }
    }

    /** The VPN service that runs now. */
    fun vpnService(): LoopVpnService = services.last().get()

    /** Ends every service still running, as Android does when the test process goes. */
    fun stopAll() {
        services.forEach { it.destroy() }
        services.clear()
        shadowOf(Looper.getMainLooper()).idle()
        reset()
    }

    /** The device is on a network of [transport] now, and the system says so to its callbacks. */
    fun setNetwork(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** The codes that the service broadcast to the app, in order (copied first: the service's worker adds to the list). */
    fun activityKeys() = shadowOf(app).broadcastIntents.toList().filter { it.action == VPNManager.ACTION_ACTIVITY }.map { it.getIntExtra(VPNManager.EXTRA_KEY, 0) }

    /** The tag of the first outbound of the config that xray runs. */
    fun runningTag() = ShadowLibXray.runningConfig()?.getJSONArray("outbounds")?.getJSONObject(0)?.getString("tag")

    fun vpnModule(js: JsSide) = js.module(VPNManagerReactWrapper.NAME) as VPNManagerReactWrapper

    /** Calls [call] as JS does and waits for its promise. */
    fun await(call: (JsPromise) -> Unit): Any? {
        val promise = JsPromise()
        call(promise)
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); promise.settled }
        check(promise.errorCode == null) { "rejected: ${promise.errorCode} ${promise.value}" }
        return promise.value
    }
}
