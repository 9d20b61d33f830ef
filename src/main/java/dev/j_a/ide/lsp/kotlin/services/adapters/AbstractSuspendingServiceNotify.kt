/*
 * Calls the delegate's notification or request and reshapes what it throws. A cancellation is
 * reported to the cancellation listener when the params carry a work-done token, and is then
 * rethrown. Other exceptions are wrapped with the coroutine's name when one is set.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

import kotlin.coroutines.coroutineContext

internal suspend fun <T : Any, R> AbstractSuspendingService<T>.notifyServer(
    serverNotification: suspend T.() -> R,
    params: Any?,
) = try {
    serverNotification(delegate)
} catch (throwable: CancellationException) {
    // Tell the cancellation listener about the cancelled work-done progress, even though this coroutine is cancelled
    val token = when (params) {
        is WorkDoneProgressParams -> params.workDoneToken
        else -> null
    }
    if (token != null)
        // NonCancellable lets this listener call run inside a coroutine that is already cancelled;
        // otherwise withContext would throw before the listener is reached.
        withContext(NonCancellable) { cancellationListener.requestCancelled(token) }
    throw throwable
} catch (throwable: Exception) {
    val requestName = coroutineContext[CoroutineName]?.name
    if (requestName != null) {
        // The request name is added to the message. For example, under CoroutineName("didOpen") a
        // CompletionException becomes "Error handling [didOpen]" with the original as cause.
        throw when (throwable) {
            is ResponseErrorException ->
                DetailedResponseErrorException("Error handling [$requestName]", throwable)

            is CompletionException ->
                CompletionException("Error handling [$requestName]", throwable)

            else ->
                RuntimeException("Error in $requestName", throwable)
        }
    } else {
        // Without a name there is nothing to add, so the exception passes through as it is.
        throw throwable
    }
}
