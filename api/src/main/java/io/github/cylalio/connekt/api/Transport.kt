/*
 * Moves byte arrays to and from named queues, with an abstract base that turns a provider's
 * suspend send and flow-based receive into channels. Each sendTo call creates a channel drained by
 * a coroutine in the base's IO scope, and each receiveFrom call starts a producer that collects
 * the provider's flow. The typed variants wrap these byte channels in serializing or deserializing
 * coroutines launched in GlobalScope. Four atomic counters, updated by those coroutines, feed the
 * metrics snapshots.
 */
package io.github.cylalio.connekt.api

import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import mu.KotlinLogging

/** Sends byte messages to named queues and receives them, raw or through a (de)serializer. */
public interface Transport : Closeable {

    public fun sendTo(queue: String): SendChannel<ByteArray>

    public fun receiveFrom(queue: String): ReceiveChannel<ByteArray>

    public fun <T> sendTo(queue: String, serializer: Serializer<T>): SendChannel<T>

    public fun <T> receiveFrom(queue: String, deserializer: Deserializer<T>): ReceiveChannel<T>

    public fun metrics(): Metrics

    public interface Builder {
        public fun build(): Transport
    }

    /** Base functionality for all transport providers */
    public abstract class Base : Transport {

        /**
         * SupervisorJob keeps one failing send loop or receive producer from cancelling the other
         * channels that share this scope.
         */
        protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Counters, incremented by the send loops and the receive closures on several threads
        internal val messagesReceived = AtomicLong()
        internal val messagesSent = AtomicLong()
        internal val receiveErrors = AtomicLong()
        internal val sendErrors = AtomicLong()

        public abstract suspend fun send(queue: String, byteArray: ByteArray)

        public abstract fun CoroutineScope.receive(queue: String): Flow<ByteArray>

        /**
         * Channel() without a capacity is a rendezvous channel, so a caller's send suspends until
         * the loop takes the message.
         */
        override fun sendTo(queue: String): SendChannel<ByteArray> =
            Channel<ByteArray>().also { initializeSendChannel(it, queue) }.asSendChannel()

        override fun receiveFrom(queue: String): ReceiveChannel<ByteArray> = initializeReceiveChannel(queue)

        override fun <T> sendTo(queue: String, serializer: Serializer<T>): SendChannel<T> = sendTo(queue) + serializer

        override fun <T> receiveFrom(queue: String, deserializer: Deserializer<T>): ReceiveChannel<T> =
            receiveFrom(queue) + deserializer

        /**
         * Each counter is read separately, so a snapshot taken while loops are running can mix
         * values from different moments.
         */
        override fun metrics(): Metrics =
            Metrics(messagesReceived.get(), messagesSent.get(), receiveErrors.get(), sendErrors.get())

        // Forwards every message from the channel to the queue, counting and logging each outcome
        private fun initializeSendChannel(channel: Channel<ByteArray>, queue: String) = scope.launch {
            for (message in channel) {
                // A failed send is counted and logged but does not end the loop, so later messages
                // on the channel are still attempted.
                runCatching { send(queue, message) }
                    .onFailure { throwable ->
                        sendErrors.incrementAndGet()
                        logger.error(throwable, SendFailedLogMessage(queue))
                    }
                    .onSuccess {
                        messagesSent.incrementAndGet()
                        logger.debug(SentLogMessage(message, queue))
                    }
            }
        }

        // Produces what receive emits, counting each message and each upstream error
        private fun initializeReceiveChannel(queue: String): ReceiveChannel<ByteArray> = scope.produce {
            // receive is an extension on CoroutineScope, and here its receiver is the producer
            // scope, not the transport's own scope.
            receive(queue)
                .onEach(CountReceivedMessage(this@Base, queue))
                .catch(CountReceiveError(this@Base, queue))
                .collect(SendToProducer(this))
        }

        public companion object {
            internal val logger = KotlinLogging.logger {}

            /**
             * The producer is launched in GlobalScope rather than the transport's scope, so it is
             * not a child of that scope's job.
             */
            public operator fun <T> ReceiveChannel<ByteArray>.plus(deserializer: Deserializer<T>): ReceiveChannel<T> =
                GlobalScope.produce(Dispatchers.IO, block = DeserializeMessages(this, deserializer))

            public operator fun <T> SendChannel<ByteArray>.plus(serializer: Serializer<T>): SendChannel<T> =
                Channel<T>().also { GlobalScope.launch(Dispatchers.IO, block = SerializeMessages(it, serializer, this)) }
                    .asSendChannel()

            /**
             * Delegating every kotlinx SendChannel member to the channel lets one object satisfy
             * both interfaces while exposing no receiving side.
             */
            private fun <T> Channel<T>.asSendChannel(): SendChannel<T> =
                object : SendChannel<T>, kotlinx.coroutines.channels.SendChannel<T> by this {}
        }
    }
}
