package io.github.cylalio.connekt.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CompletableFuture

/**
 * Both wrappers delegate to the suspending send that implementers supply.
 */
interface SendChannel<T> : kotlinx.coroutines.channels.SendChannel<T> {

  /** The blocking version of [sendAsync]. */
  fun sendSync(message: T) {
    // Blocks the calling thread until send completes; any exception from send is rethrown here.
    runBlocking(Dispatchers.IO) { send(message) }
  }

  /**
   * This will use a [kotlinx.coroutines.GlobalScope] with a [kotlinx.coroutines.Dispatchers.IO]
   * context to execute in.
   */
  fun sendAsync(message: T): CompletableFuture<Unit> =
    GlobalScope.future(Dispatchers.IO) { send(message) }
}
