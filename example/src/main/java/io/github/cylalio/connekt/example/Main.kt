package io.github.cylalio.connekt.example

import io.github.cylalio.connekt.jackson.JacksonSerDe
import io.github.cylalio.connekt.local.LocalTransport
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

data class Note(val number: Int, val text: String)

/** Sends each argument as a JSON [Note] over an in-memory queue, prints what arrives, then the metrics. */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        println("usage: mvn -q -f example exec:java -Dexec.args=\"<message> [<message>...]\"")
        return
    }
    LocalTransport().use { transport ->
        runBlocking {
            val notes = transport.receiveFrom("notes", JacksonSerDe.deserializer<Note>())
            // An in-memory queue drops what is sent before anyone receives it
            delay(500)
            val sendChannel = transport.sendTo("notes", JacksonSerDe.serializer<Note>())
            args.forEachIndexed { index, text -> sendChannel.send(Note(index + 1, text)) }
            repeat(args.size) { println("received ${notes.receive()}") }
            delay(100)
            println(transport.metrics())
        }
    }
}
