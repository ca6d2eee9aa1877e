package io.github.cylalio.connekt.api

import kotlinx.coroutines.flow.FlowCollector

// Counts and logs an error raised while receiving from the queue.
internal class CountReceiveError(
    private val transport: Transport.Base,
    private val queue: String,
) : suspend (FlowCollector<ByteArray>, Throwable) -> Unit {

    /**
     * The error is only counted and logged, and nothing is emitted to the collector.
     */
    override suspend fun invoke(collector: FlowCollector<ByteArray>, error: Throwable) {
        transport.receiveErrors.incrementAndGet()
        Transport.Base.logger.error(error) { "Failed to receive from queue $queue" }
    }
}
