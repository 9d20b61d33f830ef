/*
 * What the server-side adapters tell when a call whose params carry a work-done token is
 * cancelled, e.g. to send the server a cancelProgress for that token.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Told the work-done token of a cancelled call. It is called in a NonCancellable context.
 */
fun interface CancellationListener {
    suspend fun requestCancelled(token: Either<String, Int>)
}

/**
 * The default listener: it does nothing.
 */
object NoOpCancellationListener : CancellationListener {
    override suspend fun requestCancelled(token: Either<String, Int>) {}
}
