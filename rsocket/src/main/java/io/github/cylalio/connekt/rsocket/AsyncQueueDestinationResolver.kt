/*
 * Bridges a future-based queue lookup to the suspending resolver interface.
 */
package io.github.cylalio.connekt.rsocket

import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

fun interface AsyncQueueDestinationResolver : QueueDestinationResolver {

    fun routeAsync(queue: String): CompletableFuture<Set<InetSocketAddress>>

    /**
     * Suspends until the future completes, rethrowing its failure.
     */
    override suspend fun resolve(queue: String): Set<InetSocketAddress> =
        routeAsync(queue).await()
}
