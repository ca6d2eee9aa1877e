package io.github.cylalio.connekt.rsocket

import io.netty.buffer.ByteBufAllocator
import io.rsocket.metadata.RoutingMetadata
import io.rsocket.metadata.TaggingMetadataCodec

/**
 * Metadata consists of a sequence of tags. The queue name is therefore split into chunks of 255 characters, which
 * [decodeRoutingMetadata] joins back together.
 */
internal suspend fun createRoutingMetadata(queue: String): RoutingMetadata =
    TaggingMetadataCodec.createRoutingMetadata(
        ByteBufAllocator.DEFAULT,
        queue.chunked(255),
    )
