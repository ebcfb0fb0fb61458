package co.tornetro.shared.xray

import android.util.Log

import java.net.InetAddress
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Utility for processing and fixing Xray config for Android/VPN use
 */
object XrayConfigFixer {
    private const val TAG = "XrayConfigFixer"

    /**
     * Decode the Xray config to a plain JSON string. Configs that already start
     * with a JSON object are returned unchanged; otherwise the config is
     * base64-decoded, and passed through unchanged if decoding fails.
     */
    fun decodeConfigIfNeeded(config: String): String {
        // Leading whitespace before the brace still counts as plain JSON.
        if (config.trimStart().startsWith("{")) return config
        return try {
            // The basic decoder rejects embedded line breaks; trim only removes them at the ends.
            String(Base64.getDecoder().decode(config.trim()), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to base64-decode config; passing through", e)
            config
        }
    }

    /**
     * Process an Xray config for Android use: unwraps the base64 config, fixes
     * its outbounds and DNS, and re-encodes it as compact JSON.
     */
    fun processConfig(base64EncodedConfig: String): String {
        // Unwrap the config from its base64 wrapper
        val configDict = unwrapConfig(base64EncodedConfig).toMutableMap()

        @Suppress("UNCHECKED_CAST")
        (configDict["outbounds"] as? List<Map<String, Any>>)?.let { outbounds ->
            configDict["outbounds"] = outbounds.map { processOutbound(it.toMutableMap()) }
        }
        configDict["dns"] = buildDns()

        // Convert back to JSON
        return Json.encodeToString(
            JsonObject.serializer(),
            toJsonObject(configDict),
        )
    }

    private fun unwrapConfig(base64EncodedConfig: String): Map<String, Any> {
        return try {
            // This input is not trimmed, so surrounding whitespace or newlines make decoding fail.
            val decoded = String(Base64.getDecoder().decode(base64EncodedConfig), Charsets.UTF_8)
            val jsonElement = Json.parseToJsonElement(decoded)
            jsonElement.toMap()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unwrap config", e)
            // The original exception is not attached; only its message is carried in the new one.
            throw IllegalArgumentException("Invalid config: ${e.message}")
        }
    }

    private fun processOutbound(outbound: MutableMap<String, Any>): MutableMap<String, Any> {
        val protocol = outbound["protocol"] as? String

        if (protocol == "vless") {
            val settings = outbound["settings"] as? MutableMap<String, Any>
            val vnext = settings?.get("vnext") as? MutableList<Map<String, Any>>
            // Only the first vnext entry is rewritten. If resolution fails, the domain is left as
            // it was.
            if (vnext != null && vnext.isNotEmpty()) {
                val server = vnext[0] as MutableMap<String, Any>
                val address = server["address"] as? String

                if (address != null) {
                    val ip = resolveServerDomain(address)
                    if (ip != null) {
                        server["address"] = ip
                    }
                }
            }
        }

        // Update direct outbound with domainStrategy
        if (outbound["tag"] == "direct") {
            // A direct outbound without settings gets a new map, and any existing domainStrategy
            // is overwritten.
            val settings = outbound["settings"] as? MutableMap<String, Any> ?: mutableMapOf()
            settings["domainStrategy"] = "UseIP"
            outbound["settings"] = settings
        }

        return outbound
    }

    private fun buildDns(): Map<String, Any> {
        return mapOf(
            "servers" to listOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1"),
            "queryStrategy" to "UseIPv4",
            "disableCache" to false,
            "disableFallback" to false,
        )
    }

    /**
     * Resolve a domain to its IP address
     * - Parameter domain: The domain to resolve
     * - Returns: the IP address if successful, null otherwise
     */
    private fun resolveServerDomain(domain: String): String? {
        return try {
            // This is a blocking lookup that returns only the first address, which may be IPv6. An
            // IP literal comes back unchanged.
            InetAddress.getByName(domain).hostAddress
        } catch (e: Exception) {
            Log.w(TAG, "Failed to resolve domain: $domain", e)
            null
        }
    }

    // Helper extensions
    private fun JsonElement.toMap(): Map<String, Any> {
        if (this !is JsonObject) throw IllegalArgumentException("Expected JsonObject")
        return this.entries.associate { (key, value) ->
            key to value.toAny()
        }
    }

    private fun JsonElement.toAny(): Any {
        // JsonNull stays JsonNull, so it is re-encoded as a JSON null. It is itself a
        // JsonPrimitive, so it is matched first.
        return when (this) {
            is JsonObject -> this.entries.associate { (key, value) -> key to value.toAny() }
            is JsonArray -> this.map { it.toAny() }
            is JsonNull -> this
            is JsonPrimitive -> {
                when {
                    this.isString -> this.content
                    this.content == "true" -> true
                    this.content == "false" -> false
                    // Decimals become Double and integers become Long. Other forms stay strings:
                    // "1e5" does not parse as a Long, and neither does "99999999999999999999",
                    // which overflows. Those come back out quoted.
                    this.content.contains('.') -> this.content.toDoubleOrNull() ?: this.content
                    else -> this.content.toLongOrNull() ?: this.content
                }
            }
        }
    }

    private fun toJsonObject(map: Map<String, Any>): JsonObject {
        return JsonObject(
            map.mapValues { (_, value) ->
                toJsonElement(value)
            },
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun toJsonElement(value: Any?): JsonElement {
        // Values of any other type are stored as their toString text.
        return when (value) {
            null, JsonNull -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(
                value.mapKeys { it.key.toString() }.mapValues { toJsonElement(it.value) }
            )
            is List<*> -> JsonArray(value.map { toJsonElement(it) })
            else -> JsonPrimitive(value.toString())
        }
    }
}
