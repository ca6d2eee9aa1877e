/*
 * Wraps another resolver with an asynchronous cache so repeated lookups for a queue reuse its
 * address set. Each miss or refresh calls the delegate with retries; failures and empty sets leave
 * nothing cached, and callers then get an empty set.
 */
package io.github.cylalio.connekt.rsocket

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.michaelbull.retry.policy.binaryExponentialBackoff
import com.github.michaelbull.retry.policy.limitAttempts
import com.github.michaelbull.retry.policy.plus
import com.github.michaelbull.retry.retry
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future

class CachingQueueDestinationResolver(
    private val delegate: QueueDestinationResolver,
) : QueueDestinationResolver {

    /**
     * Built on the first resolve; holds up to 64 queues and reloads an entry on access once it is
     * a minute old, serving the old set meanwhile.
     */
    private val asyncLoadingCache: AsyncLoadingCache<String, Set<InetSocketAddress>> by lazy {
        Caffeine.newBuilder()
            .maximumSize(64)
            .refreshAfterWrite(Duration.ofMinutes(1))
            .buildAsync<String, Set<InetSocketAddress>> { queue, executor ->
                GlobalScope.future(executor.asCoroutineDispatcher()) {
                    // A failed or empty resolution loads as null, so nothing is cached for the queue
                    runCatching {
                        // Up to five attempts, with doubling waits kept between 100 and 10000
                        // milliseconds.
                        retry(limitAttempts(5) + binaryExponentialBackoff(100L..10000L)) {
                            delegate.resolve(queue)
                        }
                    }.getOrNull()?.takeIf { it.isNotEmpty() }
                }
            }
    }

    override suspend fun resolve(queue: String): Set<InetSocketAddress> =
        runCatching {
            asyncLoadingCache[queue].await() ?: emptySet()
        }.getOrDefault(emptySet())
}
