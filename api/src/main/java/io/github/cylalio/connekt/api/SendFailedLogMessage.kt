/*
 * Builds the failed-send log text, naming the queue, only when invoked.
 */
package io.github.cylalio.connekt.api

internal class SendFailedLogMessage(private val queue: String) : () -> Any? {
    override fun invoke(): Any? = "Failed to send message to queue $queue"

}
