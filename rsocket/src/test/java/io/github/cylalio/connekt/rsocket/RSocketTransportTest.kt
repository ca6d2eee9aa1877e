/*
 * Runs RSocketTransport through the shared test kit and checks token gating and queue names longer
 * than one routing tag. Each transport listens on a free port. Its resolver sends every queue to
 * one loopback port, by default its own, so a lone transport delivers to itself.
 */
package io.github.cylalio.connekt.rsocket

import io.github.cylalio.connekt.api.ExperimentalTransport
import io.github.cylalio.connekt.api.Transport
import io.github.cylalio.connekt.local.test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalTransport::class)
class RSocketTransportTest {

    /**
     * Binding port 0 makes the OS choose a free port; closing the socket at once leaves that port
     * for the transport to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun transport(port: Int, token: String, destinationPort: Int = port): Transport =
        RSocketTransport.Builder()
            .port(port)
            .token(token)
            .queueDestinationResolver(AsyncQueueDestinationResolver {
                CompletableFuture.completedFuture(setOf(InetSocketAddress(InetAddress.getLoopbackAddress(), destinationPort)))
            })
            .build()

    @Test
    fun passesTheTestKitAndReleasesItsPort() {
        val port = freePort()
        transport(port, "secret").test()
        // Opening a ServerSocket on the same port throws if the port is still bound, so this
        // passes only if closing the transport released it.
        ServerSocket(port).close()
    }

    @Test
    fun acceptsOnlySendersWithItsToken() {
        val port = freePort()
        // The receiver listens on port. Both the sender, with the matching token, and the
        // stranger, with another token, resolve every queue to that port.
        transport(port, "secret").use { receiver ->
            transport(freePort(), "secret", port).use { sender ->
                transport(freePort(), "other", port).use { stranger ->
                    runBlocking {
                        val received = receiver.receiveFrom("queue")
                        delay(500)
                        stranger.sendTo("queue").send("from stranger".toByteArray())
                        sender.sendTo("queue").send("from sender".toByteArray())
                        // Only the matching sender's message may arrive. The half-second wait and
                        // the empty tryReceive then show that nothing from the stranger arrived
                        // later.
                        withTimeout(5_000) { assertEquals("from sender", String(received.receive())) }
                        delay(500)
                        assertEquals(null, received.tryReceive().getOrNull())
                    }
                }
            }
        }
    }

    @Test
    fun deliversUnderAQueueNameLongerThanOneTag() = transport(freePort(), "secret").use { transport ->
        val queue = "q".repeat(300)
        runBlocking {
            val received = transport.receiveFrom(queue)
            delay(500)
            transport.sendTo(queue).send("long".toByteArray())
            withTimeout(5_000) { assertEquals("long", String(received.receive())) }
        }
    }
}
