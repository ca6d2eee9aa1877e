package io.github.cylalio.connekt.api

/**
 * This is a lazy log message, built only when the logger evaluates it.
 */
internal object TransportBaseCompanionPlusClosure1x1x2x1 : () -> Any? {
    override fun invoke(): Any? = "Failed to deserialize message"

}
