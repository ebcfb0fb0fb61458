package co.tornetro.theloop

import java.util.Base64

/** Configs as the app's JS side hands them to the VPN module. */
object Fixtures {
    const val SOCKS = "tunnel:\n  mtu: 1400\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\n"

    fun socks(port: Int) = SOCKS.replace("10808", port.toString())

    /** An xray config with one vless outbound to [host], base64-wrapped as JS sends it. */
    fun config(host: String = "127.0.0.1", port: Int = 443, tag: String = "main") = Base64.getEncoder().encodeToString(
        """{"log":{"loglevel":"warning"},"inbounds":[{"tag":"socks","port":10808,"protocol":"socks"}],
        "outbounds":[{"tag":"$tag","protocol":"vless","settings":{"vnext":[{"address":"$host","port":$port,"users":[{"id":"u"}]}]}},
        {"tag":"direct","protocol":"freedom"}]}""".toByteArray()
    )
}
