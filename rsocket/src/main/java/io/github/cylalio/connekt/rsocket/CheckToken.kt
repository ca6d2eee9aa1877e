/*
 * Validates a connection setup's auth metadata: it must use the well-known bearer type and carry
 * exactly the expected token, or check throws IllegalStateException with a message.
 */
package io.github.cylalio.connekt.rsocket

import io.netty.buffer.Unpooled
import io.rsocket.ConnectionSetupPayload
import io.rsocket.metadata.AuthMetadataCodec
import io.rsocket.metadata.WellKnownAuthType

internal suspend fun ConnectionSetupPayload.check(token: String) {
    val byteBuf = Unpooled.wrappedBuffer(metadata)
    // Tests the well-known flag before the type is read.
    check(AuthMetadataCodec.isWellKnownAuthType(byteBuf)) { "unrecognized metadata" }
    val type = AuthMetadataCodec.readWellKnownAuthType(byteBuf)
    check(type == WellKnownAuthType.BEARER) { "unexpected auth type $type" }
    val received = AuthMetadataCodec.readBearerTokenAsCharArray(byteBuf).concatToString()
    check(received == token) { "received invalid token" }
}
