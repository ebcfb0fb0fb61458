package co.tornetro.shared.vpn

import kotlinx.serialization.Serializable

/**
 * Type-safe VPN configuration.
 *
 * blackoutKitJson is optional and nullable: null means no BlackoutKit is used.
 * When non-null, it holds the serialized BlackoutKit JSON.
 *
 * Also implements java.io.Serializable, in addition to the kotlinx @Serializable
 * serializer.
 */
@Serializable
data class VPNManagerData(
	val configJson: String,
	val cellularConfigJson: String? = null,
	val socksConfig: String,
	val mtu: Int = 1500,
	val disallowedApps: List<String> = emptyList(),
	/**
	 * BlackoutKit JSON (null when not used).
	 */
	val blackoutKitJson: String? = null,

	/**
	 * CDN-overlay config JSON, passed separately from configJson.
	 * Null when not available.
	 */
	val cdnConfigJson: String? = null,
) : java.io.Serializable
