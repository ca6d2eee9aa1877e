package io.github.cylalio.connekt.api

// Counts and logs each message received from the queue.
internal class CountReceivedMessage(
    private val transport: Transport.Base,
    private val queue: String,
) : suspend (ByteArray) -> Unit {

    /**
     * The payload is not changed; only the counter and a debug log line are updated.
     */
    override suspend fun invoke(message: ByteArray) {
        transport.messagesReceived.incrementAndGet()
        Transport.Base.logger.debug { "Received ${message.size} bytes from queue $queue" }
    }
}
