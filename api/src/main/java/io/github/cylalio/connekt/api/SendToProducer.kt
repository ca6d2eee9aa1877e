/*
 * Lets a flow emit into a producer's channel; each emit suspends until send accepts the bytes.
 */
package io.github.cylalio.connekt.api

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

public class SendToProducer(
    private val scope: ProducerScope<ByteArray>,
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        scope.channel.send(value)
    }
}
