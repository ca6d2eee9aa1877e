package io.github.cylalio.connekt.api

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

public class Transport {
    /** Base functionality for all transport providers */
    public open class Base {

        // Forwards every message from the channel to the queue, counting and logging each outcome
        private fun initializeSendChannel(channel: Channel<ByteArray>, queue: String) = scope.launch {
            // Runs until the channel is closed and drained.
            for (message in channel) {
                // A failed send is counted and logged, not rethrown, so one bad message never
                // stops forwarding of the rest.
                runCatching { send(queue, message) }
                    .onFailure { throwable ->
                        sendErrors += 1
                        logger.error(throwable) { "Failed to send message to $queue" }
                    }
                    .onSuccess {
                        messagesSent += 1
                        logger.debug { "Sent ${message.size} bytes to $queue" }
                    }
            }
        }
    }
}
