package co.tornetro.shared.xray

/**
 * Failures of [XrayBackend] to bring up one of its parts.
 */
sealed class VPNBackendErrors(message: String) : Exception(message) {
    object UnableToStartXray : VPNBackendErrors("Unable to start Xray")

    object UnableToStartSocks : VPNBackendErrors("Unable to start the SOCKS tunnel")
}
