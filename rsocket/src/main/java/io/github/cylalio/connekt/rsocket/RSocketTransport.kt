/*
 * Sends and receives over RSocket. Each instance runs one server that accepts only connections
 * whose setup passes the token check, and its incoming payloads arrive through one shared flow.
 * receive filters that flow by each payload's routing metadata. send asks the resolver for the
 * queue's addresses and fires a payload at each one, over client connections that are opened on
 * first use and cached per address under a mutex. close stops the server and disposes the cached
 * connections.
 */
package io.github.cylalio.connekt.rsocket

import io.github.cylalio.connekt.api.ExperimentalTransport
import io.github.cylalio.connekt.api.Transport
import io.netty.buffer.ByteBufUtil
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketConnector
import io.rsocket.core.RSocketServer
import io.rsocket.transport.netty.server.TcpServerTransport
import java.io.Closeable
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.awaitFirstOrNull
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Receives through its own RSocket server and sends fire-and-forget to the addresses that
 * [QueueDestinationResolver] gives for a queue; both sides present the same bearer token.
 */
@ExperimentalTransport
public class RSocketTransport private constructor(
    port: Int,
    private val token: String,
    private val queueDestinationResolver: QueueDestinationResolver,
    private val clientTransportInitializer: ClientTransportInitializer,
) : Transport.Base() {

    /**
     * The server binds its port while the transport is constructed, so build() already fails if
     * the port cannot be bound.
     */
    private val sharedRSocketServer = SharedRSocketServer(port, token)

    // One connection per address, opened on first send and reused
    private val mutex = Mutex()
    private val rSockets = mutableMapOf<InetSocketAddress, RSocket>()

    /**
     * A MutableSharedFlow with no replay gives a subscriber only the payloads emitted after it
     * subscribes, and every subscriber sees every payload. The filter keeps only those routed to
     * this queue.
     */
    override fun CoroutineScope.receive(queue: String): Flow<ByteArray> =
        sharedRSocketServer.mutableSharedFlow
            .filter { it.decodeRoutingMetadata() == queue }
            .map { ByteBufUtil.getBytes(it.sliceData()) }

    override suspend fun send(queue: String, byteArray: ByteArray) {
        // toList fixes an order, so the loop below can tell which address is the last.
        val addresses = queueDestinationResolver.resolve(queue).toList()
        val payload = createPayload(byteArray, queue)
        // With no addresses nothing would release the payload, so it is released here and the loop
        // then does nothing.
        if (addresses.isEmpty()) payload.release()
        // Sending releases a payload, so all but the last address get a copy made before that
        addresses.forEachIndexed { index, address ->
            rSocket(address).fireAndForget(if (index == addresses.lastIndex) payload else payload.copy()).awaitFirstOrNull()
        }
    }

    /**
     * The lock is held across connect, so concurrent first sends to one address open a single
     * connection. If connect throws, getOrPut stores nothing and the next send tries again.
     */
    private suspend fun rSocket(address: InetSocketAddress): RSocket = mutex.withLock {
        rSockets.getOrPut(address) {
            RSocketConnector.create()
                .setupPayload(createSetupPayload(token))
                .connect(clientTransportInitializer(address))
                .awaitSingle()
        }
    }

    override fun close() {
        sharedRSocketServer.close()
        rSockets.values.forEach(RSocket::dispose)
    }

    /** The RSocket server that accepts connections presenting [token] and shares their payloads. */
    public class SharedRSocketServer internal constructor(port: Int, token: String) : Closeable {

        internal val mutableSharedFlow = MutableSharedFlow<Payload>()

        /**
         * block() waits until the bind is done. A setup that makes check throw fails the mono, so
         * no acceptor is created for that connection.
         */
        private val closeableChannel = RSocketServer.create { setup, _ ->
            mono {
                setup.check(token)
                SharedRSocketServerAcceptor(this@SharedRSocketServer)
            }
        }.bind(TcpServerTransport.create(port)).block()!!

        override fun close() {
            closeableChannel.dispose()
            // dispose only starts the shutdown; waiting on onClose() makes close return only after
            // the server has closed.
            closeableChannel.onClose().block()
        }
    }

    public class Builder : Transport.Builder {
        private var port = 0
        /**
         * token and queueDestinationResolver are lateinit, so build() throws
         * UninitializedPropertyAccessException unless both were set first. port defaults to 0.
         */
        private lateinit var token: String
        private lateinit var queueDestinationResolver: QueueDestinationResolver
        private var clientTransportInitializer = ClientTransportInitializer.DEFAULT

        public fun port(port: Int): Builder = apply { this.port = port }

        public fun token(token: String): Builder = apply { this.token = token }

        public fun queueDestinationResolver(queueDestinationResolver: QueueDestinationResolver): Builder = apply {
            this.queueDestinationResolver = queueDestinationResolver
        }

        public fun clientTransportInitializer(clientTransportInitializer: ClientTransportInitializer): Builder = apply {
            this.clientTransportInitializer = clientTransportInitializer
        }

        override fun build(): Transport =
            RSocketTransport(port, token, queueDestinationResolver, clientTransportInitializer)
    }
}
