package io.github.cylalio.connekt.api

/**
 * Counts of messages received and sent and of receive and send errors.
 */
data class Metrics(
    val messagesReceived: Long = 0L,
    val messagesSent: Long = 0L,
    val receiveErrors: Long = 0L,
    val sendErrors: Long = 0L
)
