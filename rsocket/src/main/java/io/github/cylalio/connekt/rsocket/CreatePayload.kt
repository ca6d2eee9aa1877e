/*
 * Wraps raw bytes as payload data and attaches routing metadata carrying the given name.
 */
package io.github.cylalio.connekt.rsocket

import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.util.ByteBufPayload

internal suspend fun createPayload(byteArray: ByteArray, name: String): Payload {
    // wrappedBuffer shares the array, so callers must not change it afterwards.
    val buf = Unpooled.wrappedBuffer(byteArray)
    return ByteBufPayload.create(
        buf,
        createRoutingMetadata(name).content,
    )
}
