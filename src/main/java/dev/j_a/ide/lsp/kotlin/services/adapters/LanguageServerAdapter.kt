/*
 * Wraps a blocking lsp4j LanguageServer in suspending calls. Requests that return a value go
 * through get, and one-way messages go through notify, each labelled with a CoroutineName that
 * matches the method. The three sub-service adapters are built at construction from the delegate's
 * own services. They are given the same scope, cancellation listener and dispatcher that this
 * adapter received.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingNotebookDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Adapts an [LanguageServer] interface delegating all remote calls to a suspending version.
 *
 * The returned services implements [SuspendingLanguageServer] interface that proposes the same
 * methods that [LanguageServer] with suspending instead of blocking semantic
 *
 * It forward all calls to the delegate
 */
open class LanguageServerAdapter<out T: LanguageServer>(
    delegate: T,
    serverScope: CoroutineScope,
    cancellationListener: CancellationListener = NoOpCancellationListener,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AbstractSuspendingService<T>(delegate, serverScope, cancellationListener, dispatcher), SuspendingLanguageServer<T> {

  /**
   * Final, so this always returns the scope held by the base class.
   */
  final override val serverScope: CoroutineScope
    get() = scope

  /**
   * The delegate's workspaceService and textDocumentService are read once here; a service the
   * delegate returns later is not picked up.
   */
  override val workspaceService: SuspendingWorkspaceService = WorkspaceServiceAdapter(delegate.workspaceService, serverScope, cancellationListener, dispatcher)
  override val textDocumentService: SuspendingTextDocumentService = TextDocumentServiceAdapter(delegate.textDocumentService, serverScope, cancellationListener, dispatcher)
  /**
   * Notebook support is optional: when the delegate returns null, no adapter is built and this
   * property stays null.
   */
  override val notebookDocumentService: SuspendingNotebookDocumentService? = delegate.notebookDocumentService?.let { NotebookDocumentServiceAdapter(it, serverScope, cancellationListener, dispatcher) }

  /**
   * initialize and shutdown carry a response and so go through get; the CoroutineName label names
   * the call, e.g. "initialize".
   */
  override suspend fun initialize(params: InitializeParams): InitializeResult = get(params, CoroutineName("initialize")) { delegate.initialize(params) }

  override suspend fun initialized(params: InitializedParams) = notify(params, CoroutineName("initialized")) { delegate.initialized(params) }

  /**
   * shutdown takes no params, so null is passed in their place.
   */
  override suspend fun shutdown(): Any? = get(null, CoroutineName("shutdown")) { delegate.shutdown() }

  /**
   * exit goes through notify with null params because it sends no arguments and expects no
   * response.
   */
  override suspend fun exit() = notify(null, CoroutineName("exit")) { delegate.exit() }

  override suspend fun cancelProgress(params: WorkDoneProgressCancelParams) = notify(params, CoroutineName("cancelProgress")) { delegate.cancelProgress(params) }

  override suspend fun setTrace(params: SetTraceParams) = notify(params, CoroutineName("setTrace")) { delegate.setTrace(params) }
}
