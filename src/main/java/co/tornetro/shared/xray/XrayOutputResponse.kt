/*
 * Serializable response whose only content is the Boolean success flag.
 */
package co.tornetro.shared.xray

import kotlinx.serialization.Serializable

@Serializable
data class XrayOutputResponse(
    val success: Boolean
)
