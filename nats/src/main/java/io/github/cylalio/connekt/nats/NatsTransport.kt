/*
 * Adapts a NATS connection to the Transport API: the Builder collects connection options and
 * connects in build, and the transport publishes byte arrays and exposes incoming messages as a
 * Flow. receive subscribes as soon as it is called, and its flow then pulls messages on the IO
 * dispatcher until the caller's scope or the subscription ends. close shuts the one connection
 * that every subscription and send share.
 */
package io.github.cylalio.connekt.nats

import io.github.cylalio.connekt.api.Transport
import io.nats.client.AuthHandler
import io.nats.client.Connection
import io.nats.client.ConnectionListener
import io.nats.client.ErrorListener
import io.nats.client.Nats
import io.nats.client.Options
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public class NatsTransport private constructor(private val connection: Connection) : Transport.Base() {

    public override fun CoroutineScope.receive(queue: String): Flow<ByteArray> {
        // Using the name as both subject and queue group makes subscribers on the same name share
        // its messages instead of each getting every one.
        val subscription = connection.subscribe(queue, queue)
        // Unsubscribes once the calling scope's Job completes; the isActive check skips
        // subscriptions that have already ended.
        coroutineContext[Job]?.invokeOnCompletion {
            if (subscription.isActive) subscription.unsubscribe()
        }
        return flow {
            while (this@receive.isActive && subscription.isActive) {
                // Duration.ZERO waits until a message arrives; runInterruptible lets cancellation break the wait
                val message = runInterruptible(Dispatchers.IO) { subscription.nextMessage(Duration.ZERO) }
                // A null result is skipped instead of ending the flow.
                val bytes = message?.data ?: continue
                emit(bytes)
            }
        }
    }

    public override suspend fun send(queue: String, byteArray: ByteArray) {
        withContext(Dispatchers.IO) { connection.publish(queue, byteArray) }
    }

    public override fun close() {
        connection.close()
    }

    public class Builder : Transport.Builder {
        /**
         * Each setter mutates this one options builder and returns the same Builder.
         */
        private val optionsBuilder = Options.Builder()

        public fun serverURL(serverURL: String): Builder = apply { optionsBuilder.server(serverURL) }

        public fun connectionTimeout(connectionTimeout: Duration): Builder = apply {
            optionsBuilder.connectionTimeout(connectionTimeout)
        }

        public fun pingInterval(pingInterval: Duration): Builder = apply { optionsBuilder.pingInterval(pingInterval) }

        public fun reconnectWait(reconnectWait: Duration): Builder = apply { optionsBuilder.reconnectWait(reconnectWait) }

        public fun errorListener(errorListener: ErrorListener): Builder = apply {
            optionsBuilder.errorListener(errorListener)
        }

        public fun connectionListener(connectionListener: ConnectionListener): Builder = apply {
            optionsBuilder.connectionListener(connectionListener)
        }

        public fun authHandler(authHandler: AuthHandler): Builder = apply {
            optionsBuilder.authHandler(authHandler)
        }

        override fun build(): Transport {
            val options = optionsBuilder.build()
            // Connecting happens here, so connection failures surface from build.
            val connection = Nats.connect(options)
            return NatsTransport(connection)
        }
    }
}
