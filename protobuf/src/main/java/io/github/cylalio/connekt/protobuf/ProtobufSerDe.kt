/*
 * Turns protobuf messages into bytes with toByteArray and back by finding the message class's
 * static parseFrom(byte[]) through a public method handle, looked up again on every deserialize
 * call.
 */
package io.github.cylalio.connekt.protobuf

import com.google.protobuf.Message
import io.github.cylalio.connekt.api.Deserializer
import io.github.cylalio.connekt.api.Serializer
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

object ProtobufSerDe {

    @JvmStatic
    fun <T : Message> serializer(): Serializer<T> = Serializer<T> { message -> message.toByteArray() }

    @JvmStatic
    fun <T : Message> deserializer(clazz: Class<T>): Deserializer<T> = object : Deserializer<T> {
        override fun deserialize(byteArray: ByteArray): T {
            // Calls the generated static parseFrom(byte[]) of the message class
            val lookup = MethodHandles.publicLookup()
            // The return type must be clazz itself and the only parameter byte[], or findStatic
            // throws.
            val type = MethodType.methodType(clazz, ByteArray::class.java)
            val handle = lookup.findStatic(clazz, "parseFrom", type)

            return handle.invoke(byteArray) as T
        }
    }

    /**
     * Reified form for Kotlin callers, which passes T's runtime class to the Class-based overload.
     */
    inline fun <reified T : Message> deserializer(): Deserializer<T> = deserializer(T::class.java)
}
