/*
 * Joins a payload's routing tags with no separator, restoring names that createRoutingMetadata
 * split into 255-character chunks.
 */
package io.github.cylalio.connekt.rsocket

import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.metadata.RoutingMetadata

internal suspend fun Payload.decodeRoutingMetadata(): String =
    RoutingMetadata(Unpooled.wrappedBuffer(metadata))
        .joinToString(separator = "")
