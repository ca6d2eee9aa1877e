package io.github.cylalio.connekt.api

/**
 * This interface provides functionality required to serialize objects such that they may be sent
 * through channels.
 */
fun interface Serializer<in T> {
    /**
     * Serializes an outgoing message.
     * @param message The outgoing message of type [T].
     * @return The outgoing message as a byte array.
     */
    fun serialize(message: T): ByteArray
}
