package io.github.cylalio.connekt.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

// Serializes each message from the channel and forwards the successful results to the send channel.
internal class SerializeMessages<T>(
    private val channel: Channel<T>,
    private val serializer: Serializer<T>,
    private val sendChannel: SendChannel<ByteArray>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is unused; the loop runs until the source channel is closed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (message in channel) {
            // A serialization failure is logged and that message is skipped; later messages still
            // go out, so failures never reach the sender.
            runCatching { serializer.serialize(message) }
                .onFailure { Transport.Base.logger.error(it) { "Failed to serialize message" } }
                .onSuccess { sendChannel.send(it) }
        }
    }
}
