/*
 * Builds the error text used when no counter matches a metric name.
 */
package io.github.cylalio.connekt.rsocket

internal fun counterNotFoundMessage(metricName: String) = "Unable to find counter with name $metricName"
