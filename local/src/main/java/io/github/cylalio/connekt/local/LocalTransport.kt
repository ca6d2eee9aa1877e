/*
 * Passes byte messages between senders and receivers in one process over a single shared flow of
 * queue-name and payload pairs, which each receiver filters down to its own queue.
 */
package io.github.cylalio.connekt.local

import io.github.cylalio.connekt.api.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/** In-memory transport that connects sender and receivers locally. */
public class LocalTransport : Transport by object : Transport.Base() {

    /**
     * With no replay or buffer, a pair sent while nobody collects is dropped, and emit suspends
     * until current collectors take it.
     */
    private val mutableSharedFlow = MutableSharedFlow<Pair<String, ByteArray>>()

    override suspend fun send(queue: String, byteArray: ByteArray) {
        mutableSharedFlow.emit(Pair(queue, byteArray))
    }

    override fun CoroutineScope.receive(queue: String): Flow<ByteArray> {
        return object : Flow<ByteArray> {
            override suspend fun collect(collector: FlowCollector<ByteArray>) {
                mutableSharedFlow.collect(object : FlowCollector<Pair<String, ByteArray>> {
                    override suspend fun emit(value: Pair<String, ByteArray>) {
                        val (sentTo, byteArray) = value
                        // Each receiver on a matching queue gets every message, not a share.
                        if (sentTo == queue) {
                            collector.emit(byteArray)
                        }
                    }
                })
            }
        }
    }

    override fun close() = Unit
}
