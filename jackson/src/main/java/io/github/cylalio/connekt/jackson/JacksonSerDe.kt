package io.github.cylalio.connekt.jackson

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.github.cylalio.connekt.api.Deserializer
import io.github.cylalio.connekt.api.Serializer

/**
 * Serde operations using Jackson as the SerDe.
 */
public object JacksonSerDe {

    /**
     * Get the global shared [ObjectMapper].
     */
    @JvmStatic
    public val OBJECT_MAPPER: ObjectMapper by lazy { jacksonObjectMapper() }

    /**
     * Get a [Serializer] for the type [T] configured with the given [objectMapper].
     *
     * @param objectMapper The [ObjectMapper] to use to serialize messages with.
     */
    @JvmOverloads
    @JvmStatic
    public fun <T> serializer(objectMapper: ObjectMapper = OBJECT_MAPPER): Serializer<T> {
        return Serializer { message -> objectMapper.writeValueAsBytes(message) }
    }

    /**
     * Get a [Deserializer] for the type [T] configured with the given [objectMapper].
     *
     * @param clazz The class of the messages to deserialize.
     * @param objectMapper The [ObjectMapper] to use to deserialize messages with.
     */
    @JvmOverloads
    @JvmStatic
    public fun <T> deserializer(clazz: Class<T>, objectMapper: ObjectMapper = OBJECT_MAPPER): Deserializer<T> {
        return Deserializer { byteArray -> objectMapper.readValue(byteArray, clazz) }
    }

    /**
     * Get a [Deserializer] for the type [T] configured with the given [objectMapper].
     *
     * @param objectMapper The [ObjectMapper] to use to deserialize messages with.
     */
    public inline fun <reified T> deserializer(objectMapper: ObjectMapper = OBJECT_MAPPER): Deserializer<T> =
        deserializer(T::class.java, objectMapper)
}
