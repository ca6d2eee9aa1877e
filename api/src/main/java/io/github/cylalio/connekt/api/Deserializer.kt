package io.github.cylalio.connekt.api

/**
 * This interface provides functionality required to deserialize objects such that they may be read from channels.
 */
fun interface Deserializer<out T> {
    /**
     * Deserializes a message into [T].
     * @param byteArray The incoming message as a byte array.
     * @return The deserialized message of type [T].
     */
    fun deserialize(byteArray: ByteArray): T
}
