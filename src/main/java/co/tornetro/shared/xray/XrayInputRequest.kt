/*
 * Serializable request pairing an optional datDir path with a required configJSON string.
 */
package co.tornetro.shared.xray

import kotlinx.serialization.Serializable

@Serializable
data class XrayInputRequest(
    val datDir: String?,
    val configJSON: String,
)
