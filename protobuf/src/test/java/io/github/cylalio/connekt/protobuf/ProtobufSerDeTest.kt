/*
 * Checks ProtobufSerDe with the standard Timestamp message. A message must survive the trip to
 * bytes and back through both deserializer forms, and bytes that do not parse must be rejected.
 */
package io.github.cylalio.connekt.protobuf

import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.Timestamp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ProtobufSerDeTest {

    private val timestamp = Timestamp.newBuilder().setSeconds(1_700_000_000).setNanos(42).build()

    @Test
    fun roundTripsAGeneratedMessage() {
        val bytes = ProtobufSerDe.serializer<Timestamp>().serialize(timestamp)
        assertEquals(timestamp, ProtobufSerDe.deserializer(Timestamp::class.java).deserialize(bytes))
        assertEquals(timestamp, ProtobufSerDe.deserializer<Timestamp>().deserialize(bytes))
    }

    @Test
    fun rejectsBytesThatAreNoSuchMessage() {
        assertFailsWith<InvalidProtocolBufferException> {
            // These bytes do not parse as a Timestamp; the parser's own exception reaches the
            // caller uncaught.
            ProtobufSerDe.deserializer<Timestamp>().deserialize(byteArrayOf(-1, -1, -1))
        }
    }
}
