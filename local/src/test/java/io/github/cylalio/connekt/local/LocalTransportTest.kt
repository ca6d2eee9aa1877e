/*
 * Runs the shared test kit on LocalTransport and checks that a message reaches only receivers of
 * its exact queue name, not of a name it is a prefix or an extension of.
 */
package io.github.cylalio.connekt.local

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LocalTransportTest {

    @Test
    fun passesTheTestKit() = LocalTransport().test()

    @Test
    fun deliversOnlyToReceiversOfTheExactQueue() = LocalTransport().use { transport ->
        runBlocking {
            val other = transport.receiveFrom("queue-other")
            val own = transport.receiveFrom("queue")
            delay(500)
            // "queue-other-x" has no receiver, so neither receiver may get "x".
            transport.sendTo("queue-other-x").send("x".toByteArray())
            transport.sendTo("queue").send("a".toByteArray())
            transport.sendTo("queue-other").send("b".toByteArray())
            // Read both at once: a receiver that is not read holds up the whole local queue
            withTimeout(5_000) {
                val fromOther = async { String(other.receive()) }
                assertEquals("a", String(own.receive()))
                assertEquals("b", fromOther.await())
            }
            delay(200)
            // "own" must now be empty, which shows "b" reached only "queue-other".
            assertEquals(null, own.tryReceive().getOrNull())
        }
    }
}
