/*
 * Calls the library helpers directly, with no VPN service running, and checks their results. The
 * cases cover AES-CBC decryption of shared-key blobs, Base64 decoding and Android rewriting of
 * Xray configs, splitting blackout kits, reading the node path's SOCKS settings from YAML, and
 * draining VPN process exit reports. The only state the tests touch is the exit records added to
 * Robolectric's ActivityManager shadow and whatever VpnExitReports keeps to report each exit once.
 */
package co.tornetro.shared

import android.app.ApplicationExitInfo
import android.content.Context
import co.tornetro.Host
import co.tornetro.shared.util.VpnExitReports
import co.tornetro.shared.vpn.NodePathProbe
import co.tornetro.shared.xray.AesCbc
import co.tornetro.shared.xray.BlackoutFallback
import co.tornetro.shared.xray.BlackoutFallbackException
import co.tornetro.shared.xray.XrayConfigFixer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The library calls, and the config, kit and report rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Padded standard Base64; key arguments strip the trailing '=' so they match the unpadded key
     * text sent on the wire.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /** AES-256-CBC as the sender does it: iv || ciphertext, key from the shared key's text. */
    private fun encrypt(plain: String, keyText: String): String {
        // copyOf(32) zero-fills or truncates to the AES-256 key size, so the 15-byte
        // "loop-shared-key" gets 17 zero bytes appended.
        val key = keyText.toByteArray().copyOf(32)
        // A fixed IV of bytes 0..15 is prepended to the ciphertext, so the decryptor must take the
        // first 16 bytes as the IV.
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    @Test
    fun aesCbcDecryptsWithTheSharedKeyOnly() {
        val blob = encrypt("""{"secret":"config"}""", "loop-shared-key")
        // The key is sent with a leading space, a trailing newline and no padding, and the blob
        // arrives padded with whitespace too; the assertion expects both to be tolerated.
        val wireKey = b64(" loop-shared-key\n").trimEnd('=')
        assertEquals("""{"secret":"config"}""", AesCbc.decryptToString(" $blob\n", wireKey))
        // A wrong key, bad Base64, or a blob of exactly 16 bytes (an IV with no cipher block) each
        // yields null rather than an exception.
        assertNull(AesCbc.decryptToString(blob, b64("another-key").trimEnd('=')))
        assertNull(AesCbc.decryptToString("not base64!", wireKey))
        assertNull(AesCbc.decryptToString(Base64.getEncoder().encodeToString(ByteArray(16)), wireKey))
    }

    @Test
    fun configsAreDecodedAndFixedForAndroid() {
        val json = """{"outbounds":[]}"""
        // Text that is already JSON comes back untouched, leading spaces included, while Base64
        // with a trailing newline is decoded and other text is returned as given.
        assertEquals("  $json", XrayConfigFixer.decodeConfigIfNeeded("  $json"))
        assertEquals(json, XrayConfigFixer.decodeConfigIfNeeded(b64(json) + "\n"))
        assertEquals("%%%", XrayConfigFixer.decodeConfigIfNeeded("%%%"))

        val fixed = JSONObject(XrayConfigFixer.processConfig(b64(
            """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":443}]}},
            {"tag":"direct","protocol":"freedom","settings":{"domainStrategy":"AsIs"}}],"n":1.5,"z":null}"""
        )))
        // The freedom outbound's AsIs strategy is rewritten to UseIP and a dns block with UseIPv4
        // is added; fractional numbers and JSON nulls survive the rewrite.
        assertEquals("UseIP", fixed.getJSONArray("outbounds").getJSONObject(1).getJSONObject("settings").getString("domainStrategy"))
        assertEquals("UseIPv4", fixed.getJSONObject("dns").getString("queryStrategy"))
        assertEquals(1.5, fixed.getDouble("n"), 0.0)
        assertEquals(JSONObject.NULL, fixed.get("z"))
        // A config whose top level is an array rather than an object is rejected.
        assertThrows(IllegalArgumentException::class.java) { XrayConfigFixer.processConfig(b64("[1]")) }
    }

    @Test
    fun blackoutKitsAndTheNodePathAreReadFromTheirConfigs() {
        val kit = """{"xray_template":{"outbounds":[]},"kit_meta":{"carrier":"x"}}"""
        // The bundle may arrive as Base64; the pair's second half is the kit_meta object as JSON
        // text.
        assertEquals("""{"carrier":"x"}""", BlackoutFallback.splitBundle(b64(kit)).second)
        // A bundle without xray_template, or a kit config lacking what the fallback needs, raises
        // BlackoutFallbackException.
        assertThrows(BlackoutFallbackException::class.java) { BlackoutFallback.splitBundle("""{"kit_meta":{}}""") }
        assertThrows(BlackoutFallbackException::class.java) { BlackoutFallback.shared.fallbackXrayConfig("{}") }

        val probe = NodePathProbe.fromSocksConfig("socks5:\n  port: 1080\n  username: 'u'\n  password: 'p w'\n")!!
        // The probe's settings are private, so they are read by reflection; the quoted password
        // keeps its inner space.
        assertEquals(listOf(1080, "u", "p w"), listOf("port", "user", "pass").map { field ->
            NodePathProbe::class.java.getDeclaredField(field).apply { isAccessible = true }.get(probe)
        })
        // No socks5 section, or a port that is not a number, gives no probe.
        assertNull(NodePathProbe.fromSocksConfig("tunnel:\n  mtu: 1500\n"))
        assertNull(NodePathProbe.fromSocksConfig("socks5:\n  port: auto\n"))
    }

    @Test
    fun exitReportsKeepOnlyReportableVpnDeathsOnce() {
        val am = shadowOf(Host.app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
        // Every record defaults to the :vpn process and carries an IPv4 and an IPv6 address in its
        // description so that masking can be checked.
        fun exit(reason: Int, ts: Long, process: String = "co.tornetro.theloop.tv:vpn", status: Int = 0) =
            am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
                .setReason(reason).setTimestamp(ts).setStatus(status).setDescription("to 192.168.1.10 or 2001:db8::1").build())
        // Of these six records only the native crash at 10 000 and the status-0 self exit at 1 000
        // are expected back.
        exit(ApplicationExitInfo.REASON_EXIT_SELF, 1_000)
        exit(ApplicationExitInfo.REASON_EXIT_SELF, 2_000, status = 3)
        exit(ApplicationExitInfo.REASON_CRASH, 3_000, process = "co.tornetro.theloop.tv")
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 10_000)
        exit(ApplicationExitInfo.REASON_CRASH, 11_500)
        exit(ApplicationExitInfo.REASON_PACKAGE_UPDATED, 12_000)

        val reports = JSONArray(VpnExitReports.take(Host.app))
        assertEquals(listOf("CRASH_NATIVE", "EXIT_SELF"), (0 until reports.length()).map { reports.getJSONObject(it).getString("reason") }.sorted())
        assertEquals("to <ip> or <ip6>", reports.getJSONObject(0).getString("description"))
        // Taking again returns an empty array, so each exit is reported only once.
        assertEquals("[]", VpnExitReports.take(Host.app))
    }
}
