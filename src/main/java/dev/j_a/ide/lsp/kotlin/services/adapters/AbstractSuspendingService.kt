/*
 * The base of the server-side adapters: it holds the wrapped lsp4j service and runs each call on
 * the dispatcher under the call's CoroutineName. Both helpers go through notifyServer, so
 * cancellation reports and error wrapping are the same for notifications and requests.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/**
 * @param delegate the wrapped lsp4j service
 * @param scope the scope the adapted server's work belongs to
 * @param cancellationListener told the work-done token of a cancelled call
 * @param dispatcher the dispatcher each call runs on
 */
abstract class AbstractSuspendingService<out T : Any>(
    val delegate: T,
    protected val scope: CoroutineScope,
    internal val cancellationListener: CancellationListener,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * Calls a notification on the delegate and returns once it has been called.
     */
    protected suspend fun notify(params: Any?, name: CoroutineName, block: T.() -> Unit) =
        withContext(dispatcher + name) { notifyServer({ block() }, params) }

    /**
     * Calls a request on the delegate, which is the block's receiver, and returns the value of the
     * future it gives. Cancelling the caller cancels that future.
     */
    protected suspend fun <R> get(params: Any?, name: CoroutineName, block: T.() -> CompletableFuture<R>): R =
        withContext(dispatcher + name) { notifyServer({ block().await() }, params) }
}
