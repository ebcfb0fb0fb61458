package co.tornetro.shared.xray

/**
 * Thrown by [BlackoutFallback] when the fallback carrier or its config fails.
 */
class BlackoutFallbackException(message: String) : Exception(message)
