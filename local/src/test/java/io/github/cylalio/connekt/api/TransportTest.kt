/*
 * Tests the generic Transport API through an in-memory LocalTransport: typed sends and receives,
 * cancelling a receiver, blocking and future-based sends, and metrics under load. One test also
 * uses a hand-written Transport.Base whose send and receive fail on purpose. The roundTrip helper
 * fixes the order each delivery test needs: subscribe, wait, send, read a fixed number of
 * messages, pause, then take a metrics snapshot.
 */
package io.github.cylalio.connekt.api

import io.github.cylalio.connekt.local.LocalTransport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The transport API, run through LocalTransport (the api module cannot depend on it without a cycle). */
class TransportTest {

    private val serializer = Serializer<Int> { check(it >= 0) { "negative" }; it.toString().toByteArray() }
    private val deserializer = Deserializer { String(it).toInt() }

    /**
     * Returns the first count received values paired with the metrics read after them; withTimeout
     * turns a lost message into a failure instead of a hang.
     */
    private fun <T> roundTrip(send: suspend (Transport) -> Unit, receive: (Transport) -> ReceiveChannel<T>, count: Int) =
        LocalTransport().use { transport ->
            runBlocking {
                val channel = receive(transport)
                // The receiver is created and given half a second before any send, because the
                // in-memory queue drops what is sent while no one is receiving.
                delay(500)
                send(transport)
                // The 200 ms pause after the last receive comes before metrics() is read, so
                // counts from the final deliveries are included in the snapshot.
                withTimeout(5_000) { List(count) { channel.receive() } }.also { delay(200) } to transport.metrics()
            }
        }

    @Test
    fun typedMessagesSkipThoseThatFailToSerializeOrDeserialize() {
        // Of the four sends, only "1" and 2 arrive. "not a number" fails toInt in the deserializer
        // and -1 fails the serializer's check, and each failure is skipped without ending the
        // stream.
        val (received, _) = roundTrip({ t ->
            val raw = t.sendTo("numbers")
            raw.send("1".toByteArray())
            raw.send("not a number".toByteArray())
            val typed = t.sendTo("numbers", serializer)
            typed.send(-1)
            typed.send(2)
        }, { it.receiveFrom("numbers", deserializer) }, 2)
        assertEquals(listOf(1, 2), received)
    }

    @Test
    fun cancellingATypedReceiverLetsSendsGoOn() {
        LocalTransport().use { transport ->
            runBlocking {
                val typed = transport.receiveFrom("numbers", deserializer)
                delay(500)
                val channel = transport.sendTo("numbers")
                channel.send("1".toByteArray())
                assertEquals(1, typed.receive())
                // Cancelling the typed receiver must not stall the raw channel; the three later
                // sends must all complete within the timeout even though no one reads them.
                typed.cancel()
                delay(200)
                withTimeout(5_000) { repeat(3) { channel.send("2".toByteArray()) } }
            }
        }
    }

    @Test
    fun sendSyncAndSendAsyncDeliverAndMetricsCountThem() {
        val (received, metrics) = roundTrip({ t ->
            val channel = t.sendTo("java")
            channel.sendSync("sync".toByteArray())
            // sendAsync returns a future, and get() blocks until it completes, so both messages
            // have gone out before roundTrip starts reading.
            channel.sendAsync("async".toByteArray()).get()
        }, { it.receiveFrom("java") }, 2)
        assertEquals(listOf("sync", "async"), received.map(::String))
        // Any counter not named here must equal its default in Metrics for the comparison to pass.
        assertEquals(Metrics(messagesReceived = 2, messagesSent = 2), metrics)
    }

    @Test
    fun metricsCountEveryMessageOfConcurrentSenders() {
        LocalTransport().use { transport ->
            runBlocking(Dispatchers.IO) {
                // Eight coroutines on Dispatchers.IO each send 20,000 one-byte messages to their
                // own queue, which gives the 160,000 checked below; any increment lost under
                // contention would lower the count.
                List(8) { launch { transport.sendTo("queue$it").let { c -> repeat(20_000) { c.send(ByteArray(1)) } } } }.joinAll()
                delay(200)
            }
            assertEquals(160_000, transport.metrics().messagesSent)
        }
    }

    @Test
    fun failedSendsAndReceivesAreCountedAndForwardingGoesOn() {
        val sent = mutableListOf<String>()
        // This stub throws from check for the payload "bad" and records every other payload, and
        // its receive flow throws at once, so both error paths of Transport.Base are exercised.
        val transport = object : Transport.Base() {
            override suspend fun send(queue: String, byteArray: ByteArray) {
                check(String(byteArray) != "bad")
                sent += String(byteArray)
            }

            override fun CoroutineScope.receive(queue: String): Flow<ByteArray> = flow { error("broken") }

            override fun close() = Unit
        }
        runBlocking {
            val channel = transport.sendTo("queue")
            listOf("bad", "good").forEach { channel.send(it.toByteArray()) }
            val received = transport.receiveFrom("queue")
            // The failing flow ends the received channel instead of throwing here, so
            // receiveCatching returns a closed result whose getOrNull is null.
            withTimeout(5_000) { assertEquals(null, received.receiveCatching().getOrNull()) }
            delay(200)
        }
        assertEquals(listOf("good"), sent)
        // "bad" adds one send error and "good" one sent message, and the broken flow adds one
        // receive error.
        assertEquals(Metrics(messagesSent = 1, receiveErrors = 1, sendErrors = 1), transport.metrics())
    }
}
