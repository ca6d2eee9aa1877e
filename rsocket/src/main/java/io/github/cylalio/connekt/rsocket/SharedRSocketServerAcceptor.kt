/*
 * Handles incoming fire-and-forget requests by emitting each payload into the server's shared
 * flow. The returned Mono completes empty once emit returns, and emit may suspend first.
 */
package io.github.cylalio.connekt.rsocket

import io.rsocket.Payload
import io.rsocket.RSocket
import reactor.core.publisher.Mono
import kotlinx.coroutines.reactor.mono

class SharedRSocketServerAcceptor(
    private val server: RSocketTransport.SharedRSocketServer,
) : RSocket {
    override fun fireAndForget(payload: Payload): Mono<Void> =
        mono {
            server.mutableSharedFlow.emit(payload)
        }.flatMap { Mono.empty() }
}
