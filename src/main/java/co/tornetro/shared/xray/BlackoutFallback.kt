package co.tornetro.shared.xray

import android.util.Log
import co.tornetro.shared.util.VpnLog
import java.util.Base64
import libXray.BlackoutEngine
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resilience-kit fallback carrier (gomobile `libXray` [BlackoutEngine]).
 *
 * [splitBundle] parses a blackout kit bundle into two opaque JSON blobs (the
 * xray template + the carrier params); [startEngine] starts that engine and
 * waits for its relay to advertise; [fallbackXrayConfig] then splices a
 * `socks` outbound (via the engine's SOCKS relay) or the engine's WireGuard
 * outbound onto the template's outbounds.
 */
class BlackoutFallback {

    /**
     * Guards only the engine reference. The engine's start and stop calls run outside it.
     */
    private val lock = Any()
    private var engine: BlackoutEngine? = null

    init {
        try {
            // A failure to register is only logged, so construction still succeeds.
            LibXray.setBlackoutLogCallback(BlackoutLogForwarder())
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to wire blackout log callback: ${e.message}")
        }
    }

    /**
     * True once [startEngine] has allocated an engine that hasn't been torn
     * down.
     */
    val isActive: Boolean
        get() = synchronized(lock) { engine != null }

    /**
     * Starts the carrier engine from the opaque [kitMetaJson] (the kit's
     * `kit_meta` object) and blocks until its relay advertises or [timeoutMs]
     * elapses. The engine is held so [fallbackXrayConfig] can read its addrs.
     * Blocking; call from a background thread.
     *
     * Throws [BlackoutFallbackException] on start failure or timeout.
     */
    fun startEngine(kitMetaJson: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS) {
        // Only one carrier at a time.
        stopEngine()

        val newEngine = BlackoutEngine()
        val config = engineConfig(kitMetaJson)
        try {
            // If start throws, newEngine is never stored, so isActive stays false.
            newEngine.start(config)
        } catch (e: Exception) {
            throw BlackoutFallbackException("Blackout carrier failed to start: ${e.message}")
        }
        // Published before polling, so isActive and stopEngine see the engine while it comes up.
        synchronized(lock) { engine = newEngine }

        // With the defaults (45 000 ms, 500 ms poll), this checks about 90 times.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Ready means either a SOCKS addr, or both a packet addr and a WG config.
            // fallbackXrayConfig needs one of these two forms.
            if (newEngine.socksAddr().isNotEmpty() || (newEngine.packetAddr().isNotEmpty() && newEngine.wgConfig().isNotEmpty())) {
                VpnLog.d(TAG, "Carrier advertised")
                return
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                // The caller cancelled: stop waiting, and keep the interrupt for it to see.
                Thread.currentThread().interrupt()
                break
            }
        }
        Log.e(TAG, "Carrier did not come up within ${timeoutMs}ms")
        // Tears the engine down before throwing, so a timed-out or cancelled start leaves nothing held.
        stopEngine()
        throw BlackoutFallbackException("Blackout tunnel did not come up in time")
    }

    /** Gracefully stops the carrier engine, if any. Idempotent. */
    fun stopEngine() {
        // Swap under the lock and stop outside it. Of concurrent callers, only one gets the engine
        // and stops it.
        val current = synchronized(lock) {
            val e = engine
            engine = null
            e
        } ?: return
        try { current.stop() } catch (_: Exception) { /* best-effort */ }
        VpnLog.d(TAG, "Engine stopped")
    }

    /**
     * Builds the xray JSON fallback by splicing the engine outbound on top of
     * [templateJson]'s `outbounds` (engine outbound first): a `socks` outbound
     * when the engine advertises a SOCKS addr, otherwise the engine's WG
     * outbound JSON.
     *
     * Requires [startEngine] to have been called.
     */
    fun fallbackXrayConfig(templateJson: String): String {
        // A snapshot; the engine may be stopped after this read.
        val current = synchronized(lock) { engine }
            ?: throw BlackoutFallbackException("Blackout carrier not started")

        val engineOutbound: JSONObject = run {
            val socksAddr = current.socksAddr()
            // SOCKS wins when both SOCKS and WG are advertised.
            if (socksAddr.isNotEmpty()) {
                socksOutbound(socksAddr)
            } else {
                val wgJson = try {
                    current.wgXrayOutbound()
                } catch (e: Exception) {
                    throw BlackoutFallbackException("Failed to build WG outbound: ${e.message}")
                }
                try {
                    JSONObject(wgJson)
                } catch (_: Exception) {
                    throw BlackoutFallbackException("Invalid WG outbound JSON")
                }
            }
        }

        val config = try {
            JSONObject(templateJson)
        } catch (_: Exception) {
            throw BlackoutFallbackException("Invalid xray template")
        }

        // A template without outbounds yields a config holding only the engine outbound.
        val templateOutbounds = config.optJSONArray("outbounds") ?: JSONArray()
        val combined = JSONArray()
        // First position makes it xray's default outbound for traffic no routing rule matches.
        combined.put(engineOutbound)
        for (i in 0 until templateOutbounds.length()) {
            combined.put(templateOutbounds.get(i))
        }
        config.put("outbounds", combined)
        return config.toString()
    }

    companion object {
        private const val TAG = "BlackoutFallback"
        private const val DEFAULT_TIMEOUT_MS = 45_000L
        private const val POLL_INTERVAL_MS = 500L

        /** Fixed loopback port the engine's SOCKS relay listens on. */
        private const val BLACKOUT_SOCKS_PORT = 18170

        /**
         * Each further instance registers the log callback again in init.
         */
        val shared = BlackoutFallback()

        /**
         * Splits a [bundleJson] into the opaque
         * `(xrayTemplateJson, kitMetaJson)` blobs the engine + xray consume.
         * Accepts the kit as raw JSON or as base64-wrapped JSON.
         *
         * Throws [BlackoutFallbackException] when either block is missing.
         */
        fun splitBundle(bundleJson: String): Pair<String, String> {
            val kit = parseJSONObject(bundleJson)
                ?: throw BlackoutFallbackException("Invalid blackout kit JSON")

            val xrayTemplate = kit.optJSONObject("xray_template")
                ?: throw BlackoutFallbackException("Blackout kit missing xray_template")
            val kitMeta = kit.optJSONObject("kit_meta")
                ?: throw BlackoutFallbackException("Blackout kit missing kit_meta")

            // Re-serialized, so the output is compact JSON whatever the input formatting.
            return xrayTemplate.toString() to kitMeta.toString()
        }

        /** Parses [input] as a JSON object, falling back to a base64-wrapped object. */
        private fun parseJSONObject(input: String): JSONObject? {
            try {
                return JSONObject(input)
            } catch (_: Exception) { /* try base64 */ }

            val maybe = try {
                // Only outer whitespace is trimmed. The basic decoder rejects base64 with embedded
                // line breaks.
                Base64.getDecoder().decode(input.trim())
            } catch (_: Exception) {
                null
            } ?: return null

            return try {
                JSONObject(String(maybe, Charsets.UTF_8))
            } catch (_: Exception) {
                null
            }
        }

        /** Launch config for `BlackoutEngine.start`: `{carrier, socks, params}`. */
        private fun engineConfig(kitMetaJson: String): String {
            val kitMeta = JSONObject(kitMetaJson)
            // A missing or empty carrier falls back to "vk-turn".
            val carrier = kitMeta.optString("carrier").ifEmpty { "vk-turn" }
            val socks = JSONObject()
                .put("host", "127.0.0.1")
                .put("port", BLACKOUT_SOCKS_PORT)
            return JSONObject()
                .put("carrier", carrier)
                .put("socks", socks)
                .put("params", kitMeta)
                .toString()
        }

        /** `{tag:"proxy", protocol:"socks", settings:{servers:[{address, port}]}}`. */
        private fun socksOutbound(addr: String): JSONObject {
            val colon = addr.lastIndexOf(':')
            if (colon < 0) throw BlackoutFallbackException("Invalid SOCKS carrier addr: $addr")
            val port = addr.substring(colon + 1).toIntOrNull()
                ?: throw BlackoutFallbackException("Invalid SOCKS carrier port: $addr")
            val host = addr.substring(0, colon)
            return JSONObject()
                .put("tag", "proxy")
                .put("protocol", "socks")
                .put(
                    "settings",
                    JSONObject().put(
                        "servers",
                        JSONArray().put(JSONObject().put("address", host).put("port", port)),
                    ),
                )
        }
    }
}
