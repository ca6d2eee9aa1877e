/*
 * Runs the shared test kit against a live NATS server. Also checks that closing the transport
 * closes its connection, and that two receivers on one queue split its messages instead of each
 * getting a copy. The server address comes from NATS_URL when that variable is set.
 */
package io.github.cylalio.connekt.nats

import io.github.cylalio.connekt.local.test
import io.nats.client.ConnectionListener
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

/** Needs a NATS server at NATS_URL (default nats://localhost:4222); .ci/run starts one. */
class NatsTransportTest {

    private val serverURL = System.getenv("NATS_URL") ?: "nats://localhost:4222"

    @Test
    fun passesTheTestKitAndClosesItsConnection() {
        val events = mutableListOf<ConnectionListener.Events>()
        NatsTransport.Builder()
            .serverURL(serverURL)
            .connectionTimeout(Duration.ofSeconds(5))
            .connectionListener { _, event -> events += event }
            .build()
            .test()
        // distinct() collapses repeated events. The list must therefore show the connection
        // opening and then closing, because test() closes the transport through use.
        assertEquals(listOf(ConnectionListener.Events.CONNECTED, ConnectionListener.Events.CLOSED), events.distinct())
    }

    @Test
    fun receiversOfOneQueueShareItsMessages() = NatsTransport.Builder().serverURL(serverURL).build().use { transport ->
        val sent = (1..100).map { "message-$it" }
        val first = transport.receiveFrom("shared")
        val second = transport.receiveFrom("shared")
        val received = mutableMapOf<ReceiveChannel<ByteArray>, MutableList<String>>(first to mutableListOf(), second to mutableListOf())
        runBlocking {
            delay(500)
            val sendChannel = transport.sendTo("shared")
            sent.forEach { sendChannel.send(it.toByteArray()) }
            withTimeout(5_000) {
                repeat(sent.size) {
                    // select takes whichever receiver has a message ready, so each of the 100
                    // receives records one message under the channel that delivered it.
                    select {
                        received.forEach { (channel, list) -> channel.onReceive { list += String(it) } }
                    }
                }
            }
            delay(300)
            // Both channels must still be empty after the pause, which shows no message was
            // delivered twice.
            received.keys.forEach { assertEquals(null, it.tryReceive().getOrNull()) }
        }
        // Together the receivers hold every sent message, and each holds at least one, so the
        // queue's messages were shared between them.
        assertEquals(sent.toSet(), received.values.flatten().toSet())
        assertTrue(received.values.all { it.isNotEmpty() })
    }
}
