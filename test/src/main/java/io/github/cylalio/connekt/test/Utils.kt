/*
 * Load test shared by transports. Five queues each get a receiver launched before their sender,
 * and each queue is sent the same 1,000 random UUID strings. The receivers must finish within ten
 * seconds, every queue must have every message, and the metrics must show no send or receive
 * errors. use closes the transport when the check ends.
 */
package io.github.cylalio.connekt.test

import io.github.cylalio.connekt.api.Transport
import java.time.Duration
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mu.KotlinLogging

internal fun Transport.test() = use { transport ->
    val numberOfMessages = 1_000
    val sendMessages = List(numberOfMessages) {
        UUID.randomUUID().toString()
    }
    val numberOfQueues = 5
    val receivedMessages = Array<MutableList<String>?>(numberOfQueues) {
        null
    }
    runBlocking {
        val jobs = mutableListOf<Job>()
        for (index in 0 until numberOfQueues) {
            receivedMessages[index] = mutableListOf()
            val queue = "queue-$index"
            // Both channels exist before the receiver launches, and the receiver still gets a
            // one-second head start before any send on its queue.
            val sendChannel = transport.sendTo(queue)
            val receiveChannel = transport.receiveFrom(queue)
            jobs += launch {
                val list = receivedMessages[index]!!
                for (bytes in receiveChannel) {
                    val message = String(bytes)
                    logger.debug { "Received message $message to queue $queue" }
                    list += message
                    // Stop receiving once every sent message has arrived on this queue
                    if (list.size == numberOfMessages) {
                        // Cancelling ends only this receiver; the for loop stops at its next
                        // suspension.
                        this@launch.cancel()
                    }
                }
            }
            // This delay runs once per queue before withTimeout starts, so setup takes about five
            // seconds outside the ten-second limit.
            delay(Duration.ofSeconds(1).toMillis())
            jobs += launch {
                sendMessages.map(String::toByteArray).forEach { message ->
                    sendChannel.send(message)
                    logger.debug { "Sent message ${String(message)} to queue $queue" }
                }
            }
        }
        // Receivers end only by cancelling themselves, so a missing message makes this throw
        // TimeoutCancellationException instead of hanging.
        withTimeout(Duration.ofSeconds(10).toMillis(), JoinJobs(jobs))
    }
    // containsAll ignores order and duplicates, so only the arrival of every sent value is
    // checked.
    receivedMessages.forEach { assertTrue(it!!.containsAll(sendMessages)) }
    val metrics = transport.metrics()
    assertEquals(0L, metrics.receiveErrors)
    assertEquals(0L, metrics.sendErrors)
}

private val logger = KotlinLogging.logger { }
