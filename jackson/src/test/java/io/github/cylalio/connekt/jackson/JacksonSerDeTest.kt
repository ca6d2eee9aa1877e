/*
 * Checks that JacksonSerDe turns a Kotlin data class into JSON bytes and back. The first test uses
 * the shared mapper and both deserializer forms, by Class object and by reified type. The second
 * test uses a mapper passed in by the caller.
 */
package io.github.cylalio.connekt.jackson

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.test.Test
import kotlin.test.assertEquals

class JacksonSerDeTest {

    data class Order(val orderId: Int, val items: List<String>)

    private val order = Order(7, listOf("tea", "milk"))

    @Test
    fun roundTripsWithTheSharedMapper() {
        val bytes = JacksonSerDe.serializer<Order>().serialize(order)
        assertEquals(order, JacksonSerDe.deserializer(Order::class.java).deserialize(bytes))
        assertEquals(order, JacksonSerDe.deserializer<Order>().deserialize(bytes))
    }

    @Test
    fun usesTheGivenMapper() {
        val mapper = jacksonObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        val bytes = JacksonSerDe.serializer<Order>(mapper).serialize(order)
        // SNAKE_CASE writes orderId as order_id, so this exact string matches only if the given
        // mapper, and not the shared one, wrote the bytes.
        assertEquals("""{"order_id":7,"items":["tea","milk"]}""", String(bytes))
        assertEquals(order, JacksonSerDe.deserializer<Order>(mapper).deserialize(bytes))
    }
}
