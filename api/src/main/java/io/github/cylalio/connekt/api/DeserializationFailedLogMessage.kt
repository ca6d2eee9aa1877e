/*
 * Supplies a fixed deserialization-failure log text whenever invoked as a no-argument function.
 */
package io.github.cylalio.connekt.api

internal object DeserializationFailedLogMessage : () -> Any? {
    override fun invoke(): Any? = "Failed to deserialize message"

}
