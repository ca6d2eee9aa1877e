/*
 * Builds the sent-message log text, giving byte count and queue, only when invoked.
 */
package io.github.cylalio.connekt.api

internal class SentLogMessage(
    private val message: ByteArray,
    private val queue: String,
) : () -> Any? {
    override fun invoke(): Any? = "Sent ${message.size} bytes to queue $queue"

}
