/*
 * Builds a new ByteBufPayload from an existing payload's data and metadata.
 */
package io.github.cylalio.connekt.rsocket

import io.rsocket.Payload
import io.rsocket.util.ByteBufPayload

internal suspend fun Payload.copy(): Payload =
    ByteBufPayload.create(this)
