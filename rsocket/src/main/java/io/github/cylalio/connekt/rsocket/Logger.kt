/*
 * Provides a module-wide logger, created on first access.
 */
package io.github.cylalio.connekt.rsocket

import mu.KLogger
import mu.KotlinLogging

internal val logger: KLogger by lazy { KotlinLogging.logger {} }
