package io.github.cylalio.connekt.api

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach

// Deserializes each received message and forwards the successful results to the producer's channel.
internal class DeserializeMessages<T>(
    private val receiveChannel: ReceiveChannel<ByteArray>,
    private val deserializer: Deserializer<T>,
) : suspend (ProducerScope<T>) -> Unit {

    /**
     * The loop ends only when the receive channel is closed; until then this suspends waiting for
     * the next message. Cancelling the typed channel cancels the receive channel too.
     */
    override suspend fun invoke(producerScope: ProducerScope<T>) {
        receiveChannel.consumeEach { message ->
            // A message that fails to deserialize is logged and dropped, so one bad payload never
            // stops the loop.
            runCatching { deserializer.deserialize(message) }
                .onFailure { Transport.Base.logger.error(it, DeserializationFailedLogMessage) }
                .onSuccess { producerScope.channel.send(it) }
        }
    }
}
