/*
 * Drives MainActivity and the VPN module together under Robolectric to cover the VPN consent round
 * trip. Setup makes VpnService.prepare return a consent intent, so a start or permission request
 * from the module launches that intent through the registered activity. consentRequest pulls the
 * intent back out so a test can answer it with receiveResult or through the module's
 * handleVPNPermissionResult. The tests then read the services started, the events JS received and
 * the receivers registered on Host.app. Host.stopAll runs after each test, and the test that
 * changes SDK_INT restores it in a finally block.
 */
package co.tornetro.theloop

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import co.tornetro.Host
import co.tornetro.example.JsSide
import co.tornetro.shared.VPNManagerReactWrapper
import co.tornetro.shared.VPNPermissionHandler
import co.tornetro.shared.vpn.VPNConnectionStatus
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.shared.vpn.LoopVpnService
import co.tornetro.theloop.tv.MainActivity
import co.tornetro.theloop.tv.R
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The main screen and the consent flow that JS starts through the VPN module. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var js: JsSide

    @Before
    fun setUp() {
        // A non-null prepare result means consent is still needed; it must be in place before any
        // module call in the tests.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        js = JsSide(Host.app)
    }

    @After
    fun tearDown() = Host.stopAll()


    private fun consentRequest(): Intent {
        // Takes the next activity started for a result, so a test gets one request per consent
        // prompt the module launched, and none if no prompt was launched.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", request.intent.action)
        return request.intent
    }

    @Test
    fun setsUpWithAppThemeAndRegistersAsHandler() {
        assertEquals(R.style.AppTheme, shadowOf(controller.get()).callGetThemeResId())
        // The activity registers itself as the consent handler on setup and clears that
        // registration on destroy.
        assertSame(controller.get(), VPNPermissionHandler.currentHandler)
        controller.destroy()
        assertNull(VPNPermissionHandler.currentHandler)
    }

    @Test
    fun grantedConsentStartsThePendingConfig() {
        val vpn = Host.vpnModule(js)
        // Because prepare returns an intent, startVPN resolves with permissionRequired true
        // instead of connecting, and the config waits for consent.
        val result = Host.await { vpn.startVPN(Fixtures.config(), null, Fixtures.SOCKS, 1400, null, null, null, false, it) } as ReadableMap
        assertTrue(result.getBoolean("permissionRequired"))

        // A RESULT_OK answer to the consent request must make the app start LoopVpnService with
        // the CONNECT action.
        shadowOf(controller.get()).receiveResult(consentRequest(), Activity.RESULT_OK, null)
        val started = shadowOf(Host.app).peekNextStartedService()
        assertEquals(LoopVpnService::class.java.name, started.component?.className)
        assertEquals("co.tornetro.loopvpn.CONNECT", started.action)
    }

    @Test
    fun refusedConsentTellsJs() {
        val vpn = Host.vpnModule(js)
        Host.await { vpn.requestVpnPermission(it) }
        shadowOf(controller.get()).receiveResult(consentRequest(), Activity.RESULT_CANCELED, null)
        Host.idleUntil { js.events.any { it.first == "VPNPermissionDenied" } }
        // A refusal reaches JS only as a VPNPermissionDenied event and starts no service.
        assertNull(shadowOf(Host.app).peekNextStartedService())
    }

    @Test
    fun jsGrantsTheParkedConfigAndTheModuleCleansUp() {
        val vpn = Host.vpnModule(js)
        Host.await { vpn.startVPN(Fixtures.config(), null, Fixtures.SOCKS, 1400, null, null, null, false, it) }
        consentRequest()
        // Consent is answered through the module here, not the activity; the waiting start must
        // then report MSG_STATE_START_SUCCESS before the test goes on.
        assertEquals(true, Host.await { vpn.handleVPNPermissionResult(true, it) })
        Host.idleUntil { Host.activityKeys().contains(VPNManager.MSG_STATE_START_SUCCESS) }
        // A null prepare result means consent is already held, so the next request resolves with
        // permissionRequired false.
        ShadowVpnService.setPrepareResult(null)
        assertFalse((Host.await { vpn.requestVpnPermission(it) } as ReadableMap).getBoolean("permissionRequired"))

        // Pairs are checked in order, each against the latest VPNStatusChanged event, so a key
        // that sends no new event is checked against the status left by the one before; key 0 must
        // still read Connected after key 11.
        for ((key, status) in listOf(13 to "Connecting", 11 to "Connected", 0 to "Connected", 41 to "NotConnected", 31 to "Connected", 32 to "NotConnected")) {
            VPNManager.sendMsgToActivity(Host.app, key)
            Host.idleUntil { true }
            assertEquals("after $key", status, js.events.last { it.first == "VPNStatusChanged" }.second)
        }

        // Counts only receivers whose class name starts with the module's class name, which
        // includes its nested and anonymous receiver classes.
        val receivers = { shadowOf(Host.app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(VPNManagerReactWrapper::class.java.name) } }
        assertEquals(1, receivers())
        vpn.invalidate()
        assertEquals(0, receivers())
        // getIntExtra falls back to 0 when the extra is absent, so a last broadcast without
        // EXTRA_KEY fails this check.
        assertEquals(VPNManager.MSG_UNREGISTER_CLIENT, shadowOf(Host.app).broadcastIntents.last().getIntExtra(VPNManager.EXTRA_KEY, 0))
        // The event count taken before the status change is the baseline: after invalidate, that
        // change must not reach JS.
        val sent = js.events.size
        VPNManager.updateStatus(VPNConnectionStatus.Connecting)
        Host.idleUntil { true }
        assertEquals("a module that is gone sends nothing", sent, js.events.size)
    }

    @Test
    fun belowAndroid13OnlyTheAppReachesTheModule() {
        val sdk = Build.VERSION.SDK_INT
        // S_V2 is API 32, one below Android 13, so the module runs as it would on an older device;
        // the old value is put back in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        // Android grants the app the signature permission that its manifest asks for at install.
        shadowOf(Host.app).grantPermissions("${Host.app.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
        try {
            val vpn = Host.vpnModule(js)
            VPNManager.sendMsgToActivity(Host.app, VPNManager.MSG_STATE_START_SUCCESS)
            Host.idleUntil { VPNManager.status == VPNConnectionStatus.Connected }

            shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
            // The stop broadcast comes from another installed package's context but is addressed
            // to this app; the status must stay Connected, so the module has to ignore it.
            Host.app.createPackageContext("com.example.other", 0).sendBroadcast(Intent(VPNManager.ACTION_ACTIVITY)
                .setPackage(Host.app.packageName).putExtra(VPNManager.EXTRA_KEY, VPNManager.MSG_STATE_STOP_SUCCESS))
            Host.idleUntil { true }
            assertEquals("another app's broadcast", VPNConnectionStatus.Connected, VPNManager.status)
            vpn.invalidate()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
