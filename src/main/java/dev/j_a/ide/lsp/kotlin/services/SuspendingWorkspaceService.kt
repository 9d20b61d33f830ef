/*
 * The suspending counterpart of lsp4j's WorkspaceService: the same workspace notifications and
 * requests, with suspend functions in place of void methods and CompletableFuture results.
 * WorkspaceServiceAdapter implements it over a blocking lsp4j service.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceDiagnosticParams
import org.eclipse.lsp4j.WorkspaceDiagnosticReport
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Workspace notifications and requests of the Language Server Protocol, as suspend functions.
 */
interface SuspendingWorkspaceService {
    /**
     * Notifications: they return once the server has been told.
     */
    suspend fun didChangeConfiguration(params: DidChangeConfigurationParams)
    suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams)
    suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams)
    suspend fun didCreateFiles(params: CreateFilesParams)
    suspend fun didRenameFiles(params: RenameFilesParams)
    suspend fun didDeleteFiles(params: DeleteFilesParams)

    /**
     * Requests: each returns the server's answer.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any
    suspend fun symbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>
    suspend fun resolveWorkspaceSymbol(workspaceSymbol: WorkspaceSymbol): WorkspaceSymbol
    suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit
    suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit
    suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit
    suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport
}
