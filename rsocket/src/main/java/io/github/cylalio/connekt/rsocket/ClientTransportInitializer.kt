/*
 * Turns a destination address into an RSocket client transport, with a default that opens a plain
 * TCP connection.
 */
package io.github.cylalio.connekt.rsocket

import io.rsocket.transport.ClientTransport
import io.rsocket.transport.netty.client.TcpClientTransport
import java.net.InetSocketAddress
import kotlin.jvm.JvmStatic

fun interface ClientTransportInitializer {

    operator fun invoke(inetSocketAddress: InetSocketAddress): ClientTransport

    companion object {

        /**
         * Static for Java callers.
         */
        @JvmStatic
        val DEFAULT = ClientTransportInitializer { address ->
            TcpClientTransport.create(address)
        }
    }
}
