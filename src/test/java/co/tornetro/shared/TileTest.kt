/*
 * Tests LoopTileService as System UI uses it, created and destroyed through a Robolectric service
 * controller while ModuleTest supplies the VPN module. The tile asks the service for its state
 * with a MSG_REGISTER_CLIENT broadcast and shows Connecting or inactive depending on whether a
 * reply comes within 1500 ms. A click stops a running tunnel, reconnects headless while the
 * connect window is open, and otherwise opens the app by deep link once the device is unlocked.
 * The connect window is kept in a small file whose rules are tested on their own.
 */
package co.tornetro.shared

import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import co.tornetro.Host
import co.tornetro.ModuleTest
import co.tornetro.shared.vpn.LoopTileService
import co.tornetro.shared.vpn.TileConnectWindow
import co.tornetro.shared.vpn.VPNConnectionStatus.Connected
import co.tornetro.shared.vpn.VPNConnectionStatus.NotConnected
import co.tornetro.shared.vpn.VPNManager
import co.tornetro.theloop.Fixtures
import co.tornetro.theloop.tv.MainActivity
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ShadowLoopTileHost

/** The Quick Settings tile, bound as System UI binds it. */
@RunWith(RobolectricTestRunner::class)
class TileTest : ModuleTest() {
    private val controller = Robolectric.buildService(LoopTileService::class.java)
    private lateinit var tile: LoopTileService

    @Before
    fun bindTile() {
        tile = controller.create().get()
    }

    @After
    fun unbindTile() {
        controller.destroy()
    }

    /**
     * Starts with only the main config: no cellular config, no excluded apps, no kit or CDN
     * config, and forceEnter false.
     */
    private fun connect() {
        Host.await { vpn.startVPN(Fixtures.config(), null, Fixtures.SOCKS, 1400, null, null, null, false, it) }
        Host.idleUntil { VPNManager.status == Connected }
    }

    /**
     * Pops the next recorded activity start, or null if none was started.
     */
    private fun openedApp(): Intent? = shadowOf(Host.app).nextStartedActivity

    @Test
    fun showsTheStateThatTheServiceAnswers() {
        tile.onStartListening()
        assertEquals(VPNManager.MSG_REGISTER_CLIENT, shadowOf(Host.app).broadcastIntents.last().getIntExtra(VPNManager.EXTRA_KEY, 0))
        // Stands in for the service's reply to the register broadcast.
        VPNManager.sendMsgToActivity(Host.app, VPNManager.MSG_STATE_CONNECTING)
        Host.idleUntil { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertEquals("Connecting…", tile.qsTile.subtitle)
        // The full 1500 ms passes without the tile dropping to inactive, so the reply must have
        // cancelled the pending timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("a reply cancels the timeout", Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onStartListening()
        // With no reply this time, the tile keeps its last state until exactly 1500 ms, then goes
        // inactive and clears the subtitle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("no service answers", Tile.STATE_INACTIVE, tile.qsTile.state)
        assertNull(tile.qsTile.subtitle)

        connect()
        // With a real connection, the service answers the register broadcast itself.
        tile.onStartListening()
        Host.idleUntil { tile.qsTile.state == Tile.STATE_ACTIVE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun clicksStopAndReconnectHeadlessWhileTheWindowIsOpen() {
        connect()
        tile.onStartListening()
        Host.idleUntil { tile.qsTile.state == Tile.STATE_ACTIVE }

        // The tile turns inactive at once, before the service has actually stopped.
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        Host.idleUntil { VPNManager.status == NotConnected }
        assertEquals("tile", JSONArray(Host.await { vpn.takeVpnStops(it) } as String).getJSONObject(0).getString("reason"))

        // The second click reconnects inside the service with the kept config; no activity is
        // started.
        tile.onClick()
        Host.idleUntil { VPNManager.status == Connected }
        assertEquals("main", Host.runningTag())
        assertNull(openedApp())
    }

    @Test
    fun clickWithTheWindowClosedOpensTheAppAfterUnlock() {
        connect()
        Host.await { vpn.stopVPN(it) }
        Host.idleUntil { VPNManager.status == NotConnected }
        // Closes the connect window, so the click below cannot reconnect headless and has to go
        // through the app.
        Host.await { vpn.invalidateTileReconnect(it) }

        val host = Shadow.extract<ShadowLoopTileHost>(tile)
        host.setLocked(true)
        tile.onClick()
        assertNull(openedApp())
        host.setLocked(false)
        val link = openedApp()!!
        assertEquals("theloop", link.data!!.scheme)
        assertEquals("connect", link.data!!.host)
        assertTrue(link.data!!.getQueryParameter("n")!!.isNotEmpty())
        assertEquals(MainActivity::class.java.name, Host.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    }

    @Test
    fun connectWindowRules() {
        // The first line of the file is the window's deadline in ms and the second is when a fresh
        // config was noted, as the writes below show.
        val file = File(Host.app.filesDir, "tile_connect_window")
        // Stamping before any config is noted leaves the window closed; a noted config also opens
        // nothing until a stamp follows.
        TileConnectWindow.stamp(Host.app)
        assertFalse("no config noted", TileConnectWindow.isOpen(Host.app))

        TileConnectWindow.noteFreshConfig(Host.app)
        assertFalse(TileConnectWindow.isOpen(Host.app))
        TileConnectWindow.stamp(Host.app)
        assertTrue(TileConnectWindow.isOpen(Host.app))
        TileConnectWindow.closeWindow(Host.app)
        assertFalse(TileConnectWindow.isOpen(Host.app))

        val now = System.currentTimeMillis()
        // A deadline 1 ms in the past already counts as closed.
        file.writeText("${now - 1}\n$now")
        assertFalse("closed at its deadline", TileConnectWindow.isOpen(Host.app))
        // The config reaches MAX_CONFIG_AGE_MS in 60 s, so the new deadline must land after now
        // and no later than now + 60 s, with 1 s of slack.
        file.writeText("0\n${now - TileConnectWindow.MAX_CONFIG_AGE_MS + 60_000}")
        TileConnectWindow.stamp(Host.app)
        val deadline = file.readLines()[0].toLong()
        assertTrue("capped by the config's age", deadline <= now + 60_000 + 1000 && deadline > now)
        // A config 1 ms past the maximum age opens no window at all.
        file.writeText("0\n${now - TileConnectWindow.MAX_CONFIG_AGE_MS - 1}")
        TileConnectWindow.stamp(Host.app)
        assertFalse("too old a config opens nothing", TileConnectWindow.isOpen(Host.app))

        TileConnectWindow.clear(Host.app)
        // clear removes the file rather than emptying it.
        assertFalse(file.exists())
    }
}
