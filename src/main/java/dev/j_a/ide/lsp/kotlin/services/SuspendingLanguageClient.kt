/*
 * The suspending counterpart of lsp4j's LanguageClient: what a server may ask or tell the client,
 * as suspend functions. The library's caller implements it; LanguageClientAdapter turns it into an
 * lsp4j LanguageClient.
 */
package dev.j_a.ide.lsp.kotlin.services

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

/**
 * A language client with suspending calls.
 */
interface SuspendingLanguageClient {
    /**
     * Requests: each returns the client's answer.
     */
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    suspend fun showMessageRequest(requestParams: ShowMessageRequestParams): MessageActionItem
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    suspend fun configuration(configurationParams: ConfigurationParams): List<Any?>

    /**
     * Requests with no answer: they return once the client has done them.
     */
    suspend fun registerCapability(params: RegistrationParams)
    suspend fun unregisterCapability(params: UnregistrationParams)
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlineValues()
    suspend fun refreshDiagnostics()

    /**
     * Notifications from the server.
     */
    suspend fun telemetryEvent(event: Any)
    suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams)
    suspend fun showMessage(messageParams: MessageParams)
    suspend fun notifyProgress(params: ProgressParams)
    suspend fun logMessage(message: MessageParams)
    suspend fun logTrace(params: LogTraceParams)
}
