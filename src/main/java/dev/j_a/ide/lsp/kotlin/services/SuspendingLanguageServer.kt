/*
 * The suspending counterpart of lsp4j's LanguageServer: the lifecycle calls as suspend functions,
 * the three sub-services in their suspending form, and the scope the server's work runs in.
 * LanguageServerAdapter implements it over a blocking lsp4j LanguageServer.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams

/**
 * A language server with suspending calls.
 *
 * @param T the type of the server this one stands for, e.g. the lsp4j server an adapter wraps
 */
interface SuspendingLanguageServer<out T> {
    /**
     * The scope the server's calls belong to.
     */
    val serverScope: CoroutineScope

    val workspaceService: SuspendingWorkspaceService
    val textDocumentService: SuspendingTextDocumentService

    /**
     * Null when the server has no notebook support.
     */
    val notebookDocumentService: SuspendingNotebookDocumentService?

    /**
     * Requests: initialize returns the server's capabilities; shutdown returns its answer.
     */
    suspend fun initialize(params: InitializeParams): InitializeResult
    suspend fun shutdown(): Any?

    /**
     * Notifications: they return once the server has been told.
     */
    suspend fun initialized(params: InitializedParams)
    suspend fun exit()
    suspend fun cancelProgress(params: WorkDoneProgressCancelParams)
    suspend fun setTrace(params: SetTraceParams)
}
