package co.tornetro

import co.tornetro.example.JsSide
import co.tornetro.shared.VPNManagerReactWrapper
import org.junit.After
import org.junit.Before

/** A test that drives the VPN module as JS does, in a fresh process with VPN consent held. */
abstract class ModuleTest {
    protected lateinit var js: JsSide
    protected lateinit var vpn: VPNManagerReactWrapper

    @Before
    fun startModule() {
        Host.reset()
        js = JsSide(Host.app)
        vpn = Host.vpnModule(js)
    }

    @After
    fun endModule() {
        vpn.invalidate()
        Host.stopAll()
    }
}
