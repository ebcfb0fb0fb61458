package co.tornetro.shared.vpn

import android.os.SystemClock
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks whether the node can actually move data: speaks raw SOCKS5
 * (RFC 1928/1929) to the local proxy over loopback and fetches a small page
 * through it.
 *
 * [reachable] runs the fetches concurrently; fetch threads still running when
 * [JOIN_BUDGET_MS] runs out are not awaited further.
 */
class NodePathProbe(
    private val port: Int,
    private val user: String?,
    private val pass: String?
) {
    /** True iff any external surface answers within the join budget. */
    @Throws(InterruptedException::class)
    fun reachable(): Boolean {
        // One success from any host is enough to report reachable.
        val found = AtomicBoolean(false)
        val threads = HOSTS.map { (host, path) ->
            Thread {
                if (fetch(host, path)) found.set(true)
            }.apply { start() }
        }
        val deadline = SystemClock.elapsedRealtime() + JOIN_BUDGET_MS
        for (t in threads) {
            // Every join draws on one shared deadline. coerceAtLeast(1) matters because join(0)
            // would wait forever.
            t.join((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        }
        // A fetch that succeeds after this read is not seen.
        return found.get()
    }

    private fun fetch(host: String, path: String): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS)
                // Bounds every read of the exchange however the proxy stalls.
                socket.soTimeout = READ_TIMEOUT_MS
                val out = socket.getOutputStream()
                val stream = DataInputStream(socket.getInputStream())

                // Credentials are offered only when both are present.
                val authed = user != null && pass != null
                // Greeting: SOCKS5, one method, username/password if we have them.
                out.write(if (authed) byteArrayOf(0x05, 0x01, 0x02) else byteArrayOf(0x05, 0x01, 0x00))
                out.flush()
                val hello = ByteArray(2).also(stream::readFully)
                if (hello[0].toInt() != 0x05) return false
                when (hello[1].toInt()) {
                    0x00 -> Unit
                    0x02 -> {
                        if (!authed) return false
                        val u = user!!.toByteArray()
                        val p = pass!!.toByteArray()
                        out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
                        out.flush()
                        // Byte 1 is the subnegotiation status, and only 0x00 is accepted.
                        if (ByteArray(2).also(stream::readFully)[1].toInt() != 0x00) return false
                    }
                    else -> return false
                }

                // CONNECT by domain name (0x03), port 80.
                val h = host.toByteArray()
                out.write(
                    byteArrayOf(0x05, 0x01, 0x00, 0x03, h.size.toByte()) + h +
                        byteArrayOf(0x00, 80)
                )
                out.flush()
                val reply = ByteArray(4).also(stream::readFully)
                // reply[1] is the reply code, where 0x00 means success. reply[3] is the address
                // type.
                if (reply[1].toInt() != 0x00) return false
                val bound = when (reply[3].toInt()) {   // drain BND.ADDR/PORT
                    0x01 -> 4
                    0x04 -> 16
                    // A domain address carries its own length byte first.
                    0x03 -> stream.readUnsignedByte()
                    else -> return false
                }
                // Drains the address plus 2 port bytes so the next read starts at the HTTP
                // response. For IPv4 that is 4 + 2 = 6 bytes.
                ByteArray(bound + 2).also(stream::readFully)

                // One minimal request; "HTTP/" back proves the node moves data
                // end to end.
                out.write("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
                // A short response makes readFully throw, which ends as false.
                String(ByteArray(5).also(stream::readFully), Charsets.US_ASCII) == "HTTP/"
            }
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private val HOSTS = listOf(
            "www.msftconnecttest.com" to "/connecttest.txt",
            "detectportal.firefox.com" to "/success.txt"
        )
        /**
         * One fetch can outlast JOIN_BUDGET_MS, since every read may wait up to READ_TIMEOUT_MS.
         */
        private const val CONNECT_TIMEOUT_MS = 2_000
        private const val READ_TIMEOUT_MS = 6_000
        /** Ceiling on one [reachable] call. */
        private const val JOIN_BUDGET_MS = 9_000L

        /**
         * Reads the loopback SOCKS5 port and credentials from the proxy
         * config; null when there is no socks5 section or no usable port.
         */
        fun fromSocksConfig(yaml: String): NodePathProbe? {
            // Text after the first "socks5:", or empty when the key is absent.
            val section = yaml.substringAfter("socks5:", "")
            if (section.isEmpty()) return null
            fun field(name: String) =
                Regex("""\n[ \t]+$name:[ \t]*'?([^'\n]*)'?""")
                    .find(section)?.groupValues?.get(1)?.trim()
            // A missing or non-numeric port yields null.
            val port = field("port")?.toIntOrNull() ?: return null
            return NodePathProbe(port, field("username"), field("password"))
        }
    }
}
