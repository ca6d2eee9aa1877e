/*
 * Builds the setup payload a client sends: empty data plus bearer-token auth metadata, the form
 * that check(token) accepts on the receiving side.
 */
package io.github.cylalio.connekt.rsocket

import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.Unpooled
import io.rsocket.Payload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.util.ByteBufPayload

internal suspend fun createSetupPayload(token: String): Payload =
    ByteBufPayload.create(
        Unpooled.EMPTY_BUFFER,
        AuthMetadataCodec.encodeBearerMetadata(ByteBufAllocator.DEFAULT, token.toCharArray()),
    )
