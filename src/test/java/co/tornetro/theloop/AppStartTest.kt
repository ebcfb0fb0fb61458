/*
 * Checks under Robolectric how the application starts in each process and what the JS side gets
 * from it. The main-process test reads shadow flags set while the app started before the test
 * body. The VPN-process test clears those flags, builds a second MainApplication under a ":vpn"
 * process name and drives attach and onCreate by hand. The last test checks the React packages,
 * the VPN module's constants and the build config that JsSide sees.
 */
package co.tornetro.theloop

import co.tornetro.Host
import co.tornetro.example.JsSide
import co.tornetro.shared.VPNManagerReactWrapper
import co.tornetro.shared.VPNManagerReactWrapperPackage
import co.tornetro.theloop.tv.MainApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import com.lugg.RNCConfig.RNCConfigModule
import com.lugg.RNCConfig.RNCConfigPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowDefaultNewArchitectureEntryPoint
import stubs.ShadowSoLoader

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainProcessLoadsReactNative() {
        assertTrue(Host.app is MainApplication)
        // These flags are set only if the app's start, run before this test body, went through
        // React Native's native loading.
        assertTrue(ShadowSoLoader.isInitialized())
        assertTrue(ShadowDefaultNewArchitectureEntryPoint.isLoaded())
    }

    @Test
    fun vpnProcessSkipsReactNative() {
        // Both flags are still set from the application Robolectric started for this test, so they
        // must be cleared first or the false checks below would pass or fail on stale values.
        ShadowSoLoader.reset()
        ShadowDefaultNewArchitectureEntryPoint.reset()
        ShadowApplication.setProcessName("co.tornetro.theloop.tv:vpn")
        val app = MainApplication()
        // attach is hidden API, so it is called by reflection; it gives the new app a base context
        // before onCreate runs, as in a real process.
        ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ReflectionHelpers.ClassParameter.from(android.content.Context::class.java, Host.app.baseContext))
        app.onCreate()
        assertFalse(ShadowSoLoader.isInitialized())
        assertFalse(ShadowDefaultNewArchitectureEntryPoint.isLoaded())
    }

    @Test
    fun hostHandsOutTheVpnModuleAndTheAppConfig() {
        val js = JsSide(Host.app)
        val packages = js.packages()
        // The classes are compared as a list, so the order of the three packages is checked as
        // well as their presence.
        assertEquals(listOf(MainReactPackage::class, RNCConfigPackage::class, VPNManagerReactWrapperPackage::class), packages.map { it::class })

        val vpn = Host.vpnModule(js)
        assertEquals("VPNManagerReactWrapper", vpn.name)
        assertEquals(
            mapOf(
                "VPN_STATUS_EVENT" to "VPNStatusChanged", "VPN_STATS_EVENT" to "VPNStatsChanged",
                "STATUS_NOT_CONNECTED" to "NotConnected", "STATUS_CONNECTING" to "Connecting", "STATUS_CONNECTED" to "Connected",
            ),
            vpn.constants,
        )
        vpn.invalidate()

        // The build values sit under the key "config" of the module's config map.
        val config = (js.module("RNCConfigModule") as RNCConfigModule).config.getMap("config") as ReadableMap
        assertEquals("1.2.2", config.getString("VERSION_NAME"))
        assertEquals("co.tornetro.theloop.tv", config.getString("APPLICATION_ID"))
        assertTrue(config.getBoolean("IS_NEW_ARCHITECTURE_ENABLED"))
    }
}
