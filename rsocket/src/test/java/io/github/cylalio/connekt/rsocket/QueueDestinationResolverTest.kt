/*
 * Tests the resolver helpers: AsyncQueueDestinationResolver answers through a CompletableFuture,
 * and CachingQueueDestinationResolver wraps a delegate. The assertions require the cache to retry
 * a failing delegate, keep a non-empty answer per queue, and keep neither an empty nor a failed
 * answer. A scripted Delegate returns or throws its answers in order and counts its calls.
 */
package io.github.cylalio.connekt.rsocket

import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class QueueDestinationResolverTest {

    private val address = InetSocketAddress.createUnresolved("destination", 7000)

    /** Answers each call with the next of [answers]; an exception is thrown. */
    private class Delegate(vararg answers: Any) : QueueDestinationResolver {
        // removeAt(0) consumes the answers in order; a call after the last answer throws
        // IndexOutOfBoundsException.
        private val answers = answers.toMutableList()
        var calls = 0

        @Suppress("UNCHECKED_CAST")
        override suspend fun resolve(queue: String): Set<InetSocketAddress> {
            calls += 1
            val answer = answers.removeAt(0)
            if (answer is Exception) throw answer
            return answer as Set<InetSocketAddress>
        }
    }

    @Test
    fun asyncResolverAnswersThroughResolve() = runBlocking {
        val resolver = AsyncQueueDestinationResolver { CompletableFuture.supplyAsync { setOf(address) } }
        assertEquals(setOf(address), resolver.resolve("queue"))
    }

    @Test
    fun cachingResolverRetriesAFailingDelegateThenCachesPerQueue() = runBlocking {
        // The first resolve costs two delegate calls: one that throws, then one that answers. The
        // second resolve of "queue" is served from the cache, so calls stays at 2, and "other" is
        // a new key that costs a third call.
        val delegate = Delegate(IllegalStateException("down"), setOf(address), setOf(address))
        val resolver = CachingQueueDestinationResolver(delegate)
        assertEquals(setOf(address), resolver.resolve("queue"))
        assertEquals(setOf(address), resolver.resolve("queue"))
        assertEquals(2, delegate.calls)
        resolver.resolve("other")
        assertEquals(3, delegate.calls)
    }

    @Test
    fun cachingResolverKeepsNoEmptyOrFailedAnswer() = runBlocking {
        // The script is seven answers: an empty set, five failures, then an address. A final count
        // of 7 means every answer was requested, so neither the empty set nor a failure was
        // cached.
        val delegate = Delegate(emptySet<InetSocketAddress>(), *Array(5) { IllegalStateException("down") }, setOf(address))
        val resolver = CachingQueueDestinationResolver(delegate)
        // Caffeine drops a load that completed with null just after it completes, hence the pauses
        assertEquals(emptySet(), resolver.resolve("queue"))
        delay(100)
        assertEquals(emptySet(), resolver.resolve("queue"))
        delay(100)
        assertEquals(setOf(address), resolver.resolve("queue"))
        assertEquals(7, delegate.calls)
    }
}
