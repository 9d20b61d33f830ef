/*
 * Bridges LSP4J workspace-service calls into suspending Kotlin functions by routing each one
 * through helpers inherited from AbstractSuspendingService. Notifications, which return nothing to
 * the caller, go through notify, and calls that return a value go through get. Every call passes
 * its parameters plus a CoroutineName equal to the method name. The constructor's scope,
 * cancellation listener and dispatcher are handed unchanged to the base class.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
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
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * None of the constructor values are stored here; all four go straight to the superclass
 * constructor, so the methods below reach the wrapped service through the inherited delegate.
 */
internal class WorkspaceServiceAdapter(
    delegate: WorkspaceService,
    scope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : AbstractSuspendingService<WorkspaceService>(delegate, scope, cancellationListener, dispatcher),
    SuspendingWorkspaceService {

    /**
     * Notification pattern: the block names delegate explicitly, and with no declared return type
     * the method returns whatever notify returns.
     */
    override suspend fun didChangeConfiguration(params: DidChangeConfigurationParams) =
        notify(params, CoroutineName("didChangeConfiguration")) {
            delegate.didChangeConfiguration(params)
        }

    override suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        notify(params, CoroutineName("didChangeWatchedFiles")) {
            delegate.didChangeWatchedFiles(params)
        }

    /**
     * Request pattern: the block calls through this rather than naming delegate, so which object
     * answers depends on how get declares its lambda; the declared return type Any fixes what get
     * must yield.
     */
    override suspend fun executeCommand(params: ExecuteCommandParams): Any =
        get(params, CoroutineName("executeCommand")) {
            this.executeCommand(params)
        }

    /**
     * The result is an Either, either a list of SymbolInformation on the left or a list of
     * WorkspaceSymbol on the right.
     */
    override suspend fun symbol(params: WorkspaceSymbolParams):
        Either<List<SymbolInformation>, List<WorkspaceSymbol>> =
        get(params, CoroutineName("symbol")) {
            this.symbol(params)
        }

    /**
     * The symbol itself is the parameters object passed to get.
     */
    override suspend fun resolveWorkspaceSymbol(workspaceSymbol: WorkspaceSymbol): WorkspaceSymbol =
        get(workspaceSymbol, CoroutineName("resolveWorkspaceSymbol")) {
            this.resolveWorkspaceSymbol(workspaceSymbol)
        }

    override suspend fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) =
        notify(params, CoroutineName("didChangeWorkspaceFolders")) {
            delegate.didChangeWorkspaceFolders(params)
        }

    /**
     * Each will* request returns a WorkspaceEdit, and the matching did* notification takes the
     * same params type.
     */
    override suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit =
        get(params, CoroutineName("willCreateFiles")) {
            this.willCreateFiles(params)
        }

    override suspend fun didCreateFiles(params: CreateFilesParams) =
        notify(params, CoroutineName("didCreateFiles")) {
            delegate.didCreateFiles(params)
        }

    override suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit =
        get(params, CoroutineName("willRenameFiles")) {
            this.willRenameFiles(params)
        }

    override suspend fun didRenameFiles(params: RenameFilesParams) =
        notify(params, CoroutineName("didRenameFiles")) {
            delegate.didRenameFiles(params)
        }

    override suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit =
        get(params, CoroutineName("willDeleteFiles")) {
            this.willDeleteFiles(params)
        }

    /**
     * Unlike the other notifications, this one has a block body, so it returns Unit whatever
     * notify returns.
     */
    override suspend fun didDeleteFiles(params: DeleteFilesParams) {
        notify(params, CoroutineName("didDeleteFiles")) {
            delegate.didDeleteFiles(params)
        }
    }

    /**
     * Workspace-wide diagnostics follow the request pattern and return the report that get yields.
     */
    override suspend fun diagnostic(params: WorkspaceDiagnosticParams):
        WorkspaceDiagnosticReport =
        get(params, CoroutineName("diagnostic")) {
            this.diagnostic(params)
        }
}
