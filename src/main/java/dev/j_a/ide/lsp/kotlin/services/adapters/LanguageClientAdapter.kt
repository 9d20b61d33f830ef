/*
 * Adapts a suspending language client to lsp4j's callback-style LanguageClient by running every
 * incoming call as a coroutine in the given scope. Calls that return something become futures that
 * complete when the coroutine finishes, and notifications are started without waiting for them. By
 * default all work runs on a single-slot view of the dispatcher, so calls do not run in parallel.
 * Capability registration and progress calls use the unlimited dispatcher instead, so they can run
 * while other calls hold that slot. Each coroutine is named after its protocol method.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.asCompletableFuture
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageClient

/**
 * @param unlimitedDispatcher the dispatcher for calls which don't need to run one at a time
 */
open class LanguageClientAdapter<T : SuspendingLanguageClient>(
    val delegate: T,
    private val cs: CoroutineScope,
    private val unlimitedDispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    LanguageClient {
    // runs the calls one at a time
    private val limitedDispatcher = unlimitedDispatcher.limitedParallelism(1)

    /**
     * Starts the block with async on the chosen dispatcher plus the given context. The returned
     * future completes with the block's value, or completes exceptionally if the block throws or
     * the scope is cancelled.
     */
    private inline fun <R> get(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        dispatcher: CoroutineDispatcher = limitedDispatcher,
        crossinline block: suspend (SuspendingLanguageClient) -> R
    ): CompletableFuture<R> =
        cs.async(dispatcher + coroutineContext) { block(delegate) }.asCompletableFuture()

    /**
     * Works like get for Unit-returning calls. The unchecked cast only changes the generic type,
     * which is erased at runtime, so that the future fits lsp4j's CompletableFuture<Void>
     * signatures.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun execute(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        dispatcher: CoroutineDispatcher = limitedDispatcher,
        crossinline block: suspend (SuspendingLanguageClient) -> Unit
    ): CompletableFuture<Void> =
        cs.async(dispatcher + coroutineContext) { block(delegate) }.asCompletableFuture() as CompletableFuture<Void>

    /**
     * Used for lsp4j methods that return nothing: the block's completion and failure are not
     * reported back to the lsp4j caller.
     */
    private inline fun notify(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        dispatcher: CoroutineDispatcher = limitedDispatcher,
        crossinline block: suspend (SuspendingLanguageClient) -> Unit
    ) {
        // launch returns at once, so the calling lsp4j thread is not held up. The Job is dropped,
        // so any exception goes to the scope's own handling.
        cs.launch(dispatcher + coroutineContext) { block(delegate) }
    }

    /**
     * This runs on the single-slot dispatcher. A block that suspends gives up the slot, so another
     * queued call may run before this one resumes.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> =
        get(CoroutineName("applyEdit")) { it.applyEdit(params) }

    /**
     * This uses the unlimited dispatcher, so registration does not wait for the single slot.
     */
    override fun registerCapability(params: RegistrationParams) =
        execute(CoroutineName("registerCapability"), unlimitedDispatcher) { it.registerCapability(params) }

    /**
     * This uses the unlimited dispatcher, like registerCapability.
     */
    override fun unregisterCapability(params: UnregistrationParams) =
        execute(CoroutineName("unregisterCapability"), unlimitedDispatcher) { it.unregisterCapability(params) }

    override fun telemetryEvent(event: Any) {
        notify(CoroutineName("telemetryEvent")) { it.telemetryEvent(event) }
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        notify(CoroutineName("publishDiagnostics")) { it.publishDiagnostics(diagnostics) }
    }

    override fun showMessage(messageParams: MessageParams) {
        notify(CoroutineName("showMessage")) { it.showMessage(messageParams) }
    }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
        get(CoroutineName("showMessageRequest")) { it.showMessageRequest(requestParams) }

    override fun showDocument(params: ShowDocumentParams): CompletableFuture<ShowDocumentResult> =
        get(CoroutineName("showDocument")) { it.showDocument(params) }

    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
        get(CoroutineName("workspaceFolders")) { it.workspaceFolders() }

    override fun configuration(configurationParams: ConfigurationParams) =
        get(CoroutineName("configuration")) { it.configuration(configurationParams) }

    /**
     * This bypasses the single slot, so the progress token can be created while another call is
     * running.
     */
    override fun createProgress(params: WorkDoneProgressCreateParams) =
        execute(CoroutineName("createProgress"), unlimitedDispatcher) { it.createProgress(params) }

    override fun notifyProgress(params: ProgressParams) {
        // Progress reports also bypass the single slot and may run at the same time as serialized
        // calls.
        notify(CoroutineName("notifyProgress"), unlimitedDispatcher) { it.notifyProgress(params) }
    }

    override fun logMessage(message: MessageParams) {
        notify(CoroutineName("logMessage")) { it.logMessage(message) }
    }

    override fun logTrace(params: LogTraceParams) {
        notify(CoroutineName("logTrace")) { it.logTrace(params) }
    }

    /**
     * These refresh requests carry no data back and complete once the delegate returns.
     */
    override fun refreshSemanticTokens() =
        execute(CoroutineName("refreshSemanticTokens")) { it.refreshSemanticTokens() }

    override fun refreshCodeLenses() =
        execute(CoroutineName("refreshCodeLenses")) { it.refreshCodeLenses() }

    override fun refreshInlayHints() =
        execute(CoroutineName("refreshInlayHints")) { it.refreshInlayHints() }

    override fun refreshInlineValues() =
        execute(CoroutineName("refreshInlineValues")) { it.refreshInlineValues() }

    override fun refreshDiagnostics() =
        execute(CoroutineName("refreshDiagnostics")) { it.refreshDiagnostics() }

}
