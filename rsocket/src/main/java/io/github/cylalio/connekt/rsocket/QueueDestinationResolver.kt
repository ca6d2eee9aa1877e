/*
 * Declares the suspending lookup from a queue name to its network addresses.
 */
package io.github.cylalio.connekt.rsocket

import java.net.InetSocketAddress

interface QueueDestinationResolver {

    suspend fun resolve(queue: String): Set<InetSocketAddress>
}
