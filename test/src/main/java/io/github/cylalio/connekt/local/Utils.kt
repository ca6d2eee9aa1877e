/*
 * Runs an end-to-end check of a Transport. For each of ten queues it launches a receiver, waits
 * one second, then launches a sender that pushes the same 1000 messages. All jobs are awaited
 * under a ten-second timeout. It then asserts that every queue saw every sent message and that the
 * transport's metrics count no send or receive errors.
 */
package io.github.cylalio.connekt.local

import io.github.cylalio.connekt.api.Deserializer
import io.github.cylalio.connekt.api.Serializer
import io.github.cylalio.connekt.api.Transport
import java.time.Duration
import java.util.UUID
import java.util.function.Supplier
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mu.KotlinLogging

private val logger = KotlinLogging.logger {  }

fun Transport.test() =
    test({ UUID.randomUUID().toString() }, { it.toByteArray() }, { String(it) })

/**
 * The transport is closed by use when the check ends, including when an assertion throws.
 */
fun <T> Transport.test(
    messageSupplier: Supplier<T>,
    serializer: Serializer<T>,
    deserializer: Deserializer<T>
) = use { transport ->
    val numberOfMessages = 1000
    val sendMessages = (1..numberOfMessages).map { messageSupplier.get() }
    val numberOfQueues = 10
    val receivedMessages = arrayOfNulls<MutableList<T>>(numberOfQueues)
    runBlocking {
        val jobs = mutableListOf<Job>()
        (0 until numberOfQueues).forEach { queue ->
            receivedMessages[queue] = mutableListOf()
            jobs += launch {
                val list = receivedMessages[queue]!!
                for (message in transport.receiveFrom(queue.toString(), deserializer)) {
                    list += message
                    logger.debug { "Received message $message from queue $queue" }
                    // stop receiving once every sent message has arrived on this queue
                    if (list.size == numberOfMessages) cancel()
                }
            }
            // This delay runs inside the loop before the timeout starts, so setting up ten queues
            // takes about ten seconds that the timeout does not count.
            delay(Duration.ofSeconds(1).toMillis())
            jobs += launch {
                val sendChannel = transport.sendTo(queue.toString(), serializer)
                sendMessages.forEach { message ->
                    sendChannel.send(message)
                    logger.debug { "Sent message $message to queue $queue" }
                }
            }
        }
        withTimeout(Duration.ofSeconds(10).toMillis(), JoinJobs(jobs))
    }
    // containsAll checks only presence, so reordered or duplicated deliveries still pass.
    receivedMessages.forEach { assertTrue(it!!.containsAll(sendMessages)) }
    with (transport.metrics()) {
        assertEquals(0L, receiveErrors)
        assertEquals(0L, sendErrors)
    }
}
